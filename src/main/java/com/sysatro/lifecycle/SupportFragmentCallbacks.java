/*
 * Turns androidx fragment lifecycle callbacks into StateTracker.SignalEvent values forwarded to
 * LifecycleTracker.INSTANCE under the fragment's System.identityHashCode. LifecycleTracker builds
 * one instance statically and registers it recursively on each FragmentActivity's support fragment
 * manager at creation, so child fragments report too. After the activity is destroyed,
 * SupportUnregisterAction removes it. Each callback only forwards; the tracker records the latest
 * signal per fragment and passes it to every StateTracker stored under that identity.
 */
package com.sysatro.lifecycle;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * androidx counterpart of FrameworkFragmentCallbacks, registered on every FragmentActivity.
 */
public final class SupportFragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
    /**
     * Package-private; LifecycleTracker holds the instance it builds, and SupportUnregisterAction
     * removes that same object, so registration and removal match by reference.
     */
    SupportFragmentCallbacks() {
    }

    @Override
    public void onFragmentAttached(FragmentManager fragmentManager, Fragment fragment, Context context) {
        // Attach is the first signal and creates the fragment's entry in fragmentEvents; it stays
        // readable through getFragmentEvent until detach removes it.
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.AttachSignal.INSTANCE);
    }

    @Override
    public void onFragmentCreated(FragmentManager fragmentManager, Fragment fragment, Bundle savedInstanceState) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.CreateSignal.INSTANCE);
    }

    @Override
    public void onFragmentActivityCreated(FragmentManager fragmentManager, Fragment fragment, Bundle savedInstanceState) {
        // Each signal replaces the previous one stored under the fragment's key, so only the
        // latest value per fragment is kept.
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.ActivityCreatedSignal.INSTANCE);
    }

    @Override
    public void onFragmentViewCreated(FragmentManager fragmentManager, Fragment fragment, View v, Bundle savedInstanceState) {
        // The View and saved Bundle are dropped; trackers receive only the signal.
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.CreateViewSignal.INSTANCE);
    }

    @Override
    public void onFragmentStarted(FragmentManager fragmentManager, Fragment fragment) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.StartSignal.INSTANCE);
    }

    @Override
    public void onFragmentResumed(FragmentManager fragmentManager, Fragment fragment) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.ResumeSignal.INSTANCE);
    }

    @Override
    public void onFragmentPaused(FragmentManager fragmentManager, Fragment fragment) {
        // After onFragmentPaused, getFragmentEvent returns PauseSignal for this fragment until the
        // next callback overwrites it.
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.PauseSignal.INSTANCE);
    }

    @Override
    public void onFragmentStopped(FragmentManager fragmentManager, Fragment fragment) {
        // Stopping overwrites PauseSignal with StopSignal; a later restart sends StartSignal
        // again.
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.StopSignal.INSTANCE);
    }

    /**
     * Saving instance state only calls the superclass and produces no event.
     */
    @Override
    public void onFragmentSaveInstanceState(FragmentManager fragmentManager, Fragment fragment, Bundle outState) {
        super.onFragmentSaveInstanceState(fragmentManager, fragment, outState);
    }

    @Override
    public void onFragmentViewDestroyed(FragmentManager fragmentManager, Fragment fragment) {
        // A fragment whose view is destroyed and rebuilt sends DestroyViewSignal then
        // CreateViewSignal without a DestroySignal between them.
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.DestroyViewSignal.INSTANCE);
    }

    @Override
    public void onFragmentDestroyed(FragmentManager fragmentManager, Fragment fragment) {
        // DestroySignal is stored like any other signal; the entry is removed only when detach
        // follows.
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.DestroySignal.INSTANCE);
    }

    /**
     * Detach forwards DetachSignal, which clears the fragment's stored event in LifecycleTracker.
     */
    @Override
    public void onFragmentDetached(FragmentManager fragmentManager, Fragment fragment) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.DetachSignal.INSTANCE);
    }
}
