/*
 * Creates one StateTracker per provider, and groupFor returns the result of binding that same
 * tracker to each non-null Context it is given.
 */
package com.sysatro.busy;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.sysatro.lifecycle.StateTracker;

public final class TaskManagerProvider {

    public TaskManagerProvider() {
        this.group = new StateTracker();
    }

    public final StateTracker groupFor(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return this.group.bindContext(context);
   }

    private final StateTracker group;

}
