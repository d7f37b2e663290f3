/*
 * Follows activity and fragment lifecycles and passes each event to StateTracker objects. As
 * Application.ActivityLifecycleCallbacks it records each activity's latest ActivityEvent by
 * identity hash and installs the support or framework fragment callbacks on created activities;
 * those callbacks return fragment signals through forwardFragmentEvent. Trackers are grouped in
 * one SparseArray of sets keyed by activity hash, fragment hash, or 0 for trackers with neither;
 * track adds a tracker to each matching set and untrack removes it, dropping emptied sets. The
 * shared maps are guarded by mLock, while notification runs outside the lock on a copied list. No
 * activity events arrive until register hooks INSTANCE into the Application.
 */
package com.sysatro.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import com.sysatro.task.TaskRunner;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Set by the first register call so later calls add nothing; register is a synchronized
     * instance method, so it locks the tracker object, not mLock.
     */
    private static boolean initialized;
    public static final LifecycleTracker INSTANCE;
    /**
     * Guards activityStates, fragmentEvents and lifecycleSets; the set factories write
     * lifecycleSets only while track holds this lock.
     */
    private static final Object mLock;
    /**
     * Latest event per activity identity hash; DestroyEvent removes the entry, so getActivityState
     * returns null for destroyed or never-seen activities.
     */
    private static final SparseArray<StateTracker.ActivityEvent> activityStates;
    /**
     * Latest signal per fragment identity hash; DetachSignal removes the entry.
     */
    private static final SparseArray<StateTracker.SignalEvent> fragmentEvents;
    /**
     * A single key space for activity hashes, fragment hashes and 0; a tracker with both hashes
     * sits in two sets at once.
     */
    private static final SparseArray<Set<StateTracker>> lifecycleSets;
    private static final SupportFragmentCallbacks supportCallbacks;
    /**
     * Null below SDK 26, which is why both framework branches test it before use.
     */
    private static final FrameworkFragmentCallbacks frameworkCallbacks;

    private LifecycleTracker() {
    }

    /**
     * Static accessors that let the set factories, unregister actions and fragment callbacks reach
     * private static state; each returns the shared field whatever tracker is passed.
     */
    public static final SparseArray<Set<StateTracker>> getLifecycleSets(LifecycleTracker tracker) {
        return lifecycleSets;
    }

    public static final void forwardFragmentEvent(LifecycleTracker tracker, int identity, StateTracker.SignalEvent event) {
        tracker.updateFragmentEvent(identity, event);
    }

    public static final SupportFragmentCallbacks getSupportCallbacks(LifecycleTracker tracker) {
        return supportCallbacks;
    }

    public static final FrameworkFragmentCallbacks getFrameworkCallbacks(LifecycleTracker tracker) {
        return frameworkCallbacks;
    }

    /**
     * Only the first call registers; later calls, even with another Application, do nothing.
     */
    public final synchronized void register(Application application) {
        if (!initialized) {
            initialized = true;
            application.registerActivityLifecycleCallbacks(this);
        }

    }

    /**
     * Returns false and stores nothing for an unbound tracker; otherwise it adds the tracker under
     * each nonzero hash, or under 0 when both are zero, and returns true.
     */
    public final boolean track(StateTracker lifecycle) {
        if (lifecycle.isBound()) {
            synchronized (mLock) {
                // Trackers bound to neither an activity nor a fragment share key 0.
                if (lifecycle.getActivityHash() == 0 && lifecycle.getFragmentHash() == 0) {
                    Set<StateTracker> set = lifecycleSets.get(0);
                    if (set == null) {
                        // The factory puts the new set into lifecycleSets itself, so the add below
                        // lands in the stored set.
                        set = (Set<StateTracker>) InitialSetFactory.INSTANCE.invoke();
                    }

                    set.add(lifecycle);
                } else {
                    // Example: activity hash 1234 and fragment hash 0 put the tracker only in the
                    // set under 1234; hashes 1234 and 5678 put it in both sets.
                    int activityHash = lifecycle.getActivityHash();
                    if (activityHash != 0) {
                        Set<StateTracker> set = lifecycleSets.get(activityHash);
                        if (set == null) {
                            set = (Set<StateTracker>) (new PrimaryKeySetFactory(activityHash)).invoke();
                        }

                        set.add(lifecycle);
                    }

                    int fragmentHash = lifecycle.getFragmentHash();
                    if (fragmentHash != 0) {
                        Set<StateTracker> set = lifecycleSets.get(fragmentHash);
                        if (set == null) {
                            set = (Set<StateTracker>) (new SecondaryKeySetFactory(fragmentHash)).invoke();
                        }

                        set.add(lifecycle);
                    }
                }
            }

            // Called after the synchronized block, so startObserving runs without mLock held.
            lifecycle.startObserving();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirrors track: removes the tracker from each set its hashes select and deletes a set once
     * empty, so lifecycleSets keeps no empty sets; a tracker absent from a set is simply not
     * found.
     */
    public final void untrack(StateTracker lifecycle) {
        synchronized (mLock) {
            if (lifecycle.getActivityHash() == 0 && lifecycle.getFragmentHash() == 0) {
                Set<StateTracker> set = lifecycleSets.get(0);
                if (set != null) {
                    set.remove(lifecycle);
                    if (set.isEmpty()) {
                        lifecycleSets.remove(0);
                    }
                }
            } else {
                int activityHash = lifecycle.getActivityHash();
                if (activityHash != 0) {
                    Set<StateTracker> set = lifecycleSets.get(activityHash);
                    if (set != null) {
                        set.remove(lifecycle);
                        if (set.isEmpty()) {
                            lifecycleSets.remove(activityHash);
                        }
                    }
                }

                int fragmentHash = lifecycle.getFragmentHash();
                if (fragmentHash != 0) {
                    Set<StateTracker> set = lifecycleSets.get(fragmentHash);
                    if (set != null) {
                        set.remove(lifecycle);
                        if (set.isEmpty()) {
                            lifecycleSets.remove(fragmentHash);
                        }
                    }
                }

                // Runs inside the synchronized block, for trackers keyed by an activity or
                // fragment hash.
                lifecycle.release();
            }
        }

    }

    /**
     * Copies the set under mLock, or returns null when no tracker uses this key, so callers
     * iterate without the lock and a tracker untracked during notification does not disturb the
     * loop.
     */
    private final List<StateTracker> snapshotLifecycles(int identity) {
        List<StateTracker> list;
        synchronized (mLock) {
            Set<StateTracker> set = lifecycleSets.get(identity);
            list = set != null ? new ArrayList<>(set) : null;
        }
        return list;
    }

    /**
     * Stores the new state, or removes it on DestroyEvent, before notifying, so a tracker calling
     * getActivityState while notified already sees the new value.
     */
    private final void updateActivityState(int identity, StateTracker.ActivityEvent event) {
        synchronized (mLock) {
            if (Intrinsics.areEqual(event, StateTracker.ActivityEvent.DestroyEvent.INSTANCE)) {
                activityStates.remove(identity);
            } else {
                activityStates.put(identity, event);
            }
        }

        List<StateTracker> trackers = this.snapshotLifecycles(identity);
        if (trackers != null) {
            for (StateTracker tracker : trackers) {
                // Every tracker in the copy receives the same event through
                // setActivityEvent$default.
                StateTracker.setActivityEvent$default(tracker, event, false, 2, null);
            }
        }

    }

    public final StateTracker.ActivityEvent getActivityState(int identity) {
        StateTracker.ActivityEvent event;
        synchronized (mLock) {
            event = activityStates.get(identity);
        }
        return event;
    }

    /**
     * Same order as updateActivityState: the stored signal changes first, DetachSignal clearing
     * it, then trackers under the fragment's key are notified.
     */
    private final void updateFragmentEvent(int identity, StateTracker.SignalEvent event) {
        synchronized (mLock) {
            if (Intrinsics.areEqual(event, StateTracker.SignalEvent.DetachSignal.INSTANCE)) {
                fragmentEvents.remove(identity);
            } else {
                fragmentEvents.put(identity, event);
            }
        }

        List<StateTracker> trackers = this.snapshotLifecycles(identity);
        if (trackers != null) {
            for (StateTracker tracker : trackers) {
                StateTracker.setSignalEvent$default(tracker, event, false, 2, null);
            }
        }

    }

    public final StateTracker.SignalEvent getFragmentEvent(int identity) {
        StateTracker.SignalEvent event;
        synchronized (mLock) {
            event = fragmentEvents.get(identity);
        }
        return event;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Identity hash keys the activity, so a recreated activity is a new object with a new key
        // and starts with no stored state.
        int identity = System.identityHashCode(activity);
        this.updateActivityState(identity, StateTracker.ActivityEvent.CreateEvent.INSTANCE);
        // FragmentActivity gets the androidx callbacks; other activities get the platform ones
        // only on SDK 26 or higher. The true argument extends callbacks to nested child fragments.
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(supportCallbacks, true);
        } else if (frameworkCallbacks != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                activity.getFragmentManager().registerFragmentLifecycleCallbacks(frameworkCallbacks, true);
            }
        }

    }

    @Override
    public void onActivityStarted(Activity activity) {
        int identity = System.identityHashCode(activity);
        this.updateActivityState(identity, StateTracker.ActivityEvent.StartEvent.INSTANCE);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        int identity = System.identityHashCode(activity);
        this.updateActivityState(identity, StateTracker.ActivityEvent.ResumeEvent.INSTANCE);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        int identity = System.identityHashCode(activity);
        this.updateActivityState(identity, StateTracker.ActivityEvent.PauseEvent.INSTANCE);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        int identity = System.identityHashCode(activity);
        this.updateActivityState(identity, StateTracker.ActivityEvent.StopEvent.INSTANCE);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        int identity = System.identityHashCode(activity);
        this.updateActivityState(identity, StateTracker.ActivityEvent.DestroyEvent.INSTANCE);
        // Removal is posted to TaskRunner instead of running inside the destroy callback; the
        // checks match onActivityCreated, so each activity loses the callbacks it received.
        if (activity instanceof FragmentActivity) {
            TaskRunner.INSTANCE.execute(new SupportUnregisterAction(activity));
        } else if (frameworkCallbacks != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                TaskRunner.INSTANCE.execute(new FrameworkUnregisterAction(activity));
            }
        }

    }

    /**
     * Saving state produces no event, so the activity keeps its last stored state.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    static {
        INSTANCE = new LifecycleTracker();
        mLock = new Object();
        activityStates = new SparseArray<>();
        fragmentEvents = new SparseArray<>();
        lifecycleSets = new SparseArray<>();
        supportCallbacks = new SupportFragmentCallbacks();
        // Built only on SDK 26 or higher; below that the field stays null and the platform
        // fragment path is skipped.
        frameworkCallbacks = Build.VERSION.SDK_INT >= 26 ? new FrameworkFragmentCallbacks() : null;
    }

}
