/*
 * Function applied to a ScheduledTask.Builder so that its group is bound to the target View. The
 * existing StateTracker is used when bindView returns non-null; otherwise a new tracker bound to
 * the view becomes the group. ViewLoader.loadInto applies it when attachOnLoad is set.
 */
package com.sysatro.imageload;

import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.sysatro.busy.ScheduledTask;
import com.sysatro.lifecycle.StateTracker;

final class TargetTagSetter extends Lambda<ScheduledTask.Builder> implements Function1<ScheduledTask.Builder, ScheduledTask.Builder> {

    final View target;

    @Override
    public ScheduledTask.Builder invoke(ScheduledTask.Builder builder) {
        return addTargetTag(builder);
    }

    public final ScheduledTask.Builder addTargetTag(ScheduledTask.Builder builder) {
        final StateTracker group = builder.getGroup();
        // A null group, or a null result from binding, is the case that installs the fresh
        // tracker.
        if (group == null || group.bindView(target) == null) {
            builder.setGroup(new StateTracker().bindView(target));
        }
        return builder;
    }

    TargetTagSetter(View view) {
        super(1);
        this.target = view;
    }
}
