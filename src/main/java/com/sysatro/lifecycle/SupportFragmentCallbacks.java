package com.sysatro.lifecycle;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * androidx counterpart of FrameworkFragmentCallbacks, registered on every FragmentActivity.
 * Overloads of b, c and d differ only in their parameter lists, so each signature must stay as it
 * is to map to the right event.
 */
public final class SupportFragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
    SupportFragmentCallbacks() {
    }

    /**
     * With a Context argument b forwards AttachEvent. With a Bundle it forwards CreateEvent. With
     * only the manager and fragment it forwards ResumeEvent.
     */
    @Override
    public void b(FragmentManager fragmentManager, Fragment fragment, Context context) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.AttachEvent.INSTANCE);
    }

    @Override
    public void b(FragmentManager fragmentManager, Fragment fragment, Bundle savedInstanceState) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.CreateEvent.INSTANCE);
    }

    /**
     * With a Bundle c forwards ActivityCreatedEvent; the two-argument c forwards PauseEvent.
     */
    @Override
    public void c(FragmentManager fragmentManager, Fragment fragment, Bundle savedInstanceState) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.ActivityCreatedEvent.INSTANCE);
    }

    @Override
    public void onFragmentViewCreated(FragmentManager fragmentManager, Fragment fragment, View v, Bundle savedInstanceState) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.ViewCreatedEvent.INSTANCE);
    }

    @Override
    public void a(FragmentManager fragmentManager, Fragment fragment) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.StartEvent.INSTANCE);
    }

    @Override
    public void b(FragmentManager fragmentManager, Fragment fragment) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.ResumeEvent.INSTANCE);
    }

    @Override
    public void c(FragmentManager fragmentManager, Fragment fragment) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.PauseEvent.INSTANCE);
    }

    @Override
    public void d(FragmentManager fragmentManager, Fragment fragment) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.StopEvent.INSTANCE);
    }

    /**
     * This overload of d only calls the superclass and produces no event, unlike the two-argument
     * d, which forwards StopEvent.
     */
    @Override
    public void d(FragmentManager fragmentManager, Fragment fragment, Bundle outState) {
        super.d(fragmentManager, fragment, outState);
    }

    @Override
    public void e(FragmentManager fragmentManager, Fragment fragment) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.ViewDestroyEvent.INSTANCE);
    }

    @Override
    public void f(FragmentManager fragmentManager, Fragment fragment) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.DestroyEvent.INSTANCE);
    }

    /**
     * g forwards DetachEvent, which clears the fragment's stored event in LifecycleTracker.
     */
    @Override
    public void g(FragmentManager fragmentManager, Fragment fragment) {
        LifecycleTracker.forwardFragmentEvent(LifecycleTracker.INSTANCE, System.identityHashCode(fragment), StateTracker.SignalEvent.DetachEvent.INSTANCE);
    }
}
