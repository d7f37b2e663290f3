/*
 * Deferred task that LifecycleTracker.onActivityDestroyed gives to TaskRunner for a
 * non-FragmentActivity on SDK 26 or higher; running it unregisters the shared
 * FrameworkFragmentCallbacks from that activity's platform fragment manager and returns Unit.
 */
package com.sysatro.lifecycle;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FrameworkUnregisterAction extends Lambda implements Function0 {
    final Activity activity;

    public final void unregisterFromFramework() {
        this.activity.getFragmentManager().unregisterFragmentLifecycleCallbacks(LifecycleTracker.getFrameworkCallbacks(LifecycleTracker.INSTANCE));
    }

    @Override
    public Object invoke() {
        unregisterFromFramework();
        return Unit.INSTANCE;
    }

    FrameworkUnregisterAction(Activity activity) {
        super(0);
        this.activity = activity;
    }
}
