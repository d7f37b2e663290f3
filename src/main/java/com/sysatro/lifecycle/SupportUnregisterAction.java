/*
 * Deferred task posted by LifecycleTracker.onActivityDestroyed for a FragmentActivity; when
 * TaskRunner runs it, it casts the stored activity back to FragmentActivity and unregisters the
 * shared SupportFragmentCallbacks from its support fragment manager, returning Unit.
 */
package com.sysatro.lifecycle;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SupportUnregisterAction extends Lambda implements Function0 {
    final Activity activity;

    public final void unregisterFromSupport() {
        ((FragmentActivity) this.activity).getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(LifecycleTracker.getSupportCallbacks(LifecycleTracker.INSTANCE));
    }

    @Override
    public Object invoke() {
        unregisterFromSupport();
        return Unit.INSTANCE;
    }

    SupportUnregisterAction(Activity activity) {
        super(0);
        this.activity = activity;
    }
}
