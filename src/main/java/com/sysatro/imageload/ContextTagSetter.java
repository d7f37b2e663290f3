/*
 * Function applied to a ScheduledTask.Builder so that its group is bound to a Context. The
 * builder's existing StateTracker is used when binding it returns non-null. Otherwise the group is
 * replaced by a new StateTracker bound to the context. ViewLoader.bindContext applies it through
 * RequestExtensionsKt.configure.
 */
package com.sysatro.imageload;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.sysatro.busy.ScheduledTask;
import com.sysatro.lifecycle.StateTracker;

final class ContextTagSetter extends Lambda<ScheduledTask.Builder> implements Function1<ScheduledTask.Builder, ScheduledTask.Builder> {

    final Context context;

    @Override
    public ScheduledTask.Builder invoke(ScheduledTask.Builder builder) {
        return addContextTag(builder);
    }

    public final ScheduledTask.Builder addContextTag(ScheduledTask.Builder builder) {
        final StateTracker group = builder.getGroup();
        // Calling bindContext on the existing group is itself the binding attempt; a null result,
        // or no group at all, leads to the fresh tracker.
        if (group == null || group.bindContext(context) == null) {
            builder.setGroup(new StateTracker().bindContext(context));
        }
        return builder;
    }

    ContextTagSetter(Context context) {
        super(1);
        this.context = context;
    }
}
