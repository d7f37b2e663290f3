/*
 * Turns platform android.app fragment lifecycle callbacks into StateTracker.SignalEvent values and
 * forwards each one to LifecycleTracker.INSTANCE, keyed by the fragment's System.identityHashCode.
 * LifecycleTracker builds an instance in its static initializer only when SDK_INT is 26 or higher.
 * It registers that instance recursively on the platform fragment manager of each created activity
 * that is not a FragmentActivity. Every StateTracker stored under the fragment's identity hash
 * receives the signal, and LifecycleTracker keeps the latest signal per fragment until detach.
 */
package com.sysatro.lifecycle;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public final class FrameworkFragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
    /**
     * Package-private, so LifecycleTracker holds the instance it builds; FrameworkUnregisterAction
     * removes that same object, so registration and removal match by reference.
     */
    FrameworkFragmentCallbacks() {
    }

    @Override
    public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
        // The key is the identity hash rather than equals or hashCode, so each fragment object
        // gets its own entry in LifecycleTracker's fragmentEvents.
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(f), StateTracker.SignalEvent.AttachSignal.INSTANCE);
    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(f), StateTracker.SignalEvent.CreateSignal.INSTANCE);
    }

    @Override
    public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(f), StateTracker.SignalEvent.ActivityCreatedSignal.INSTANCE);
    }

    @Override
    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(f), StateTracker.SignalEvent.CreateViewSignal.INSTANCE);
    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(f), StateTracker.SignalEvent.StartSignal.INSTANCE);
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(f), StateTracker.SignalEvent.ResumeSignal.INSTANCE);
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(f), StateTracker.SignalEvent.PauseSignal.INSTANCE);
    }

    @Override
    public void onFragmentStopped(FragmentManager fm, Fragment f) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(f), StateTracker.SignalEvent.StopSignal.INSTANCE);
    }

    @Override
    public void onFragmentSaveInstanceState(FragmentManager fm, Fragment f, Bundle outState) {
        // Saving state sends no signal, so the fragment's stored event stays whatever the last
        // forwarded callback set.
        super.onFragmentSaveInstanceState(fm, f, outState);
    }

    @Override
    public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
        // View teardown and fragment destruction are distinct signals; a fragment whose view is
        // destroyed and rebuilt sends DestroyViewSignal then CreateViewSignal with no
        // DestroySignal between them.
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(f), StateTracker.SignalEvent.DestroyViewSignal.INSTANCE);
    }

    @Override
    public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(f), StateTracker.SignalEvent.DestroySignal.INSTANCE);
    }

    @Override
    public void onFragmentDetached(FragmentManager fm, Fragment f) {
        // DetachSignal makes updateFragmentEvent remove the fragment's stored entry before
        // notifying trackers, so getFragmentEvent then returns null for this identity.
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(f), StateTracker.SignalEvent.DetachSignal.INSTANCE);
    }
}
