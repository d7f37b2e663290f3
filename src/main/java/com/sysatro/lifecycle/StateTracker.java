/*
 * Folds lifecycle events from several sources into one bit word and maps that word onto a
 * three-level Phase. The sources are an Activity found through its Context, a View's window
 * attachment, and a signal group keyed by fragmentHash. bindContext and bindView seed the activity
 * and view bits, and the start, stop and resume masks decide which bits lead to INITIAL, STARTED
 * or RESUMED. Every event setter goes through applyState and dispatchPhase, which store the new
 * phase; callbacks fire only after startObserving, which also installs the View listener and
 * forces a full re-read. Reaching RESUMED while observing passes the tracker to
 * LifecycleTracker.untrack, and release detaches the View side.
 */
package com.sysatro.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;

public final class StateTracker {

    /**
     * Activity events occupy bits 0–5 (CreateEvent 1 up to DestroyEvent 32); each set*Event
     * replaces only its own group in eventCode, so the groups never overwrite each other.
     */
    private static final int BITS_ACTIVITY = 0x3F;
    /**
     * View events use bits 8 and 9 (AttachEvent 256, DetachEvent 512).
     */
    private static final int BITS_VIEW = 0x0300;
    /**
     * Signal events span bits 12–22, from AttachSignal 4096 to DetachSignal 4194304.
     */
    private static final int BITS_SIGNAL = 0x7FF000;
    /**
     * Every mask setter ANDs with this union, so bits outside the three groups are dropped.
     */
    private static final int BITS_ALL = BITS_ACTIVITY | BITS_VIEW | BITS_SIGNAL;
    /**
     * Shared resolver handed to Companion.resolve when bindContext looks up the Activity.
     */
    public static final Companion RESOLVER = new Companion();
    /**
     * System.identityHashCode of the resolved Activity; 0 means no Activity is bound, and then the
     * activity group is ignored by the match checks and by updateState.
     */
    private int activityHash;

    /**
     * Weak so the tracker does not keep the View alive; null means no View is bound. A cleared
     * reference still counts as bound for matching, but updateState and isBound skip it.
     */
    private WeakReference<View> viewRef;
    /**
     * Key passed to LifecycleTracker.getFragmentEvent; when 0 the signal group is left out of
     * matching and of updateState.
     */
    private int fragmentHash;
    private Phase phase = Phase.InitialPhase.INITIAL;
    /**
     * Latest event of every source packed together; the constructor starts it at
     * ResumeEvent|AttachEvent|ResumeSignal = 4 + 256 + 131072 = 131332.
     */
    private int eventCode;
    /**
     * The three masks are kept pairwise disjoint by setStart, setStop and setResume; computePhase
     * tests them against eventCode.
     */
    private int startMask;
    private int stopMask;
    private int resumeMask;
    /**
     * Set by startObserving and cleared by release; while false, eventCode and phase still update,
     * but no callback or untrack happens.
     */
    private boolean observing;
    /**
     * Kept so release can remove the listener that startObserving added.
     */
    private View.OnAttachStateChangeListener attachListener;
    /**
     * Receives the event whenever applyState accepts a change, but only while observing.
     */
    private Function1<? super EventMask, Unit> eventCallback;
    public final Phase getPhase() {
        return phase;
    }
    public final int getActivityHash() {
        return activityHash;
    }
    public final int getFragmentHash() {
        return fragmentHash;
    }
    public final void setEventCallback(Function1<? super StateTracker.EventMask, Unit> callback) {
        this.eventCallback = callback;
    }

    /**
     * Receives (event, oldPhase, newPhase) from dispatchPhase while observing.
     */
    private Function3<? super EventMask, ? super Phase, ? super Phase, Unit> phaseCallback;
    @SuppressWarnings("unchecked")
    public final Function3<EventMask, Phase, Phase, Unit> getPhaseCallback() {
        return (Function3<EventMask, Phase, Phase, Unit>) this.phaseCallback;
    }
    public final void setPhaseCallback(Function3<? super EventMask, ? super Phase, ? super Phase, Unit> callback) {
        this.phaseCallback = callback;
    }
    /**
     * Binds once: later calls are ignored while activityHash is nonzero, and nothing changes if no
     * Activity is found. The current state comes from LifecycleTracker, and an unknown Activity
     * counts as destroyed, which gives RESUMED with the default masks. Example: a stored StopEvent
     * (16) replaces the activity bits, stop mask bit 16 matches, and the phase moves from INITIAL
     * to STARTED.
     */
    public final StateTracker bindContext(Context context) {
        if (this.activityHash == 0) {
            Activity activity = Companion.resolve(RESOLVER, context);
            if (activity != null) {
                this.activityHash = System.identityHashCode(activity);
                ActivityEvent activityEvent = LifecycleTracker.INSTANCE.getActivityState(this.activityHash);
                if (activityEvent != null) {
                    // applyState drops the call when the new bits equal the ones already held, as
                    // with ResumeEvent, the constructor's default.
                    setActivityEvent$default(this, activityEvent, false, 2, null);
                } else {
                    setActivityEvent$default(this, StateTracker.ActivityEvent.DestroyEvent.INSTANCE, false, 2, null);
                }
            }
        }
        return this;
    }
    /**
     * Only the first non-null View is bound; a later View is nulled here, so the earlier weak
     * reference stays. The View's attach state at bind time becomes the view event.
     */
    public final StateTracker bindView(View view) {

        if (view != null) {
            boolean unbound = this.viewRef == null;
            if (!unbound) {
                view = null;
            }

            View target = view;
            if (target != null) {
                this.viewRef = new WeakReference<>(target);
                if (this.isViewAttached(target)) {
                    this.setViewEvent(StateTracker.ViewEvent.AttachEvent.INSTANCE, false);
                } else {
                    this.setViewEvent(StateTracker.ViewEvent.DetachEvent.INSTANCE, false);
                }
            }
        }

        return this;
    }
    /**
     * A View counts only while its weak reference still holds it; release does not clear the
     * activity or signal keys, so this can stay true after release.
     */
    public final boolean isBound() {
        return this.activityHash != 0 || this.viewRef != null && this.viewRef.get() != null || this.fragmentHash != 0;
    }
    /**
     * Bind sources before calling this: only a View bound by now gets the attach listener.
     */
    public final void startObserving() {
        this.observing = true;
        if (this.viewRef != null) {
            View view = this.viewRef.get();
            if (view != null) {
                // Listener events go through setViewEvent with hook false, so only real changes
                // are reported.
                view.addOnAttachStateChangeListener(this.attachListener = new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        setViewEvent(StateTracker.ViewEvent.AttachEvent.INSTANCE, false);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        setViewEvent(StateTracker.ViewEvent.DetachEvent.INSTANCE, false);
                    }
                });
            }
        }

        // hook true forces each bound source's event and the final phase to be reported even when
        // unchanged, so observers get the current state at once.
        this.updateState(true);
    }
    private boolean isViewAttached(View view) {
        // isAttachedToWindow exists from API 19; older releases fall back to the presence of a
        // window token.
        return Build.VERSION.SDK_INT >= 19 ? view.isAttachedToWindow() : view.getWindowToken() != null;
    }
    /**
     * The new start bits are removed from the stop and resume masks, which keeps the three masks
     * disjoint; the latest setter wins a shared bit.
     */
    private void setStart(int mask) {
        this.startMask = mask & this.getAllMask();
        this.stopMask &= this.getAllMask() & ~this.startMask;
        this.resumeMask &= this.getAllMask() & ~this.startMask;
    }
    /**
     * Replaces the start mask instead of adding to it; combine events with EventMask.or to set
     * several bits. The phase is not recomputed until the next event or refresh.
     */
    public final StateTracker startOn(EventMask event) {
        this.setStart(event.getCode());
        return this;
    }
    /**
     * Example: after construction, setStop(4) takes ResumeEvent out of the start mask, leaving
     * start = 256 | 131072.
     */
    private void setStop(int mask) {
        this.stopMask = mask & this.getAllMask();
        this.startMask &= this.getAllMask() & ~this.stopMask;
        this.resumeMask &= this.getAllMask() & ~this.stopMask;
    }
    public final StateTracker stopOn(EventMask event) {
        this.setStop(event.getCode());
        return this;
    }
    private void setResume(int nStatus) {
        this.resumeMask = nStatus & this.getAllMask();
        // 清除重复bit位
        this.startMask &= this.getAllMask() & ~this.resumeMask;
        this.stopMask &= this.getAllMask() & ~this.resumeMask;
    }
    public final StateTracker resumeOn(EventMask event) {
        this.setResume(event.getCode());
        return this;
    }
    /**
     * Adds to the resume mask instead of replacing it. Example: resumeOnAlso(StopEvent) on the
     * default masks gives resume = 32 | 2097152 | 4194304 | 16 and takes 16 out of the stop mask,
     * so an Activity stop then yields RESUMED.
     */
    public final StateTracker resumeOnAlso(EventMask event) {
        this.setResume(event.getCode() | this.resumeMask);
        return this;
    }

    // $FF: synthetic method
    public static void setActivityEvent$default (StateTracker tracker, ActivityEvent event, boolean hook, int defaults, Object marker) {
        // Bit 2 of defaults selects the default hook value, false; marker is not read.
        if ((defaults & 2) != 0) {
            hook = false;
        }

        tracker.setActivityEvent(event, hook);
    }
    /**
     * Replaces only the activity bits. Example: eventCode 131332 with StopEvent gives (131332 &
     * ~63) | 16 = 131344.
     */
    public final void setActivityEvent (ActivityEvent event, boolean hook) {
        this.applyState((this.eventCode & ~BITS_ACTIVITY) | (event.getCode() & BITS_ACTIVITY), event, hook);
    }

    // $FF: synthetic method
    static void setViewEvent$default (StateTracker tracker, ViewEvent event, boolean hook, int defaults, Object marker) {
        // Same default handling as setActivityEvent$default.
        if ((defaults & 2) != 0) {
            hook = false;
        }

        tracker.setViewEvent(event, hook);
    }
    private void setViewEvent (ViewEvent event, boolean hook) {
        // Same replacement for the view bits 256 and 512 only.
        this.applyState((this.eventCode & ~BITS_VIEW) | (event.getCode() & BITS_VIEW), event, hook);
    }

    // $FF: synthetic method
    public static void setSignalEvent$default (StateTracker tracker, SignalEvent event, boolean hook, int defaults, Object marker) {
        // Same default handling: bit 2 means hook false.
        if ((defaults & 2) != 0) {
            hook = false;
        }

        tracker.setSignalEvent(event, hook);
    }
    public final void setSignalEvent (SignalEvent event, boolean hook) {
        // Same replacement for the signal bits 4096–4194304 only.
        this.applyState((this.eventCode & ~BITS_SIGNAL) | (event.getCode() & BITS_SIGNAL), event, hook);
    }

    /**
     * With hook false, an event that leaves eventCode unchanged is dropped, and neither callback
     * fires. The phase is recomputed with hook false, so the phase callback fires here only on a
     * real phase change.
     */
    private void applyState(int code, EventMask event, boolean hook) {
        if (code != this.eventCode || hook) {
            this.eventCode = code;

            if (this.observing) {
                Function1<? super EventMask, Unit> callback = this.eventCallback;
                if (callback != null) {
                    callback.invoke(event);
                }
            }

            this.dispatchPhase(event, false);
        }
    }

    /**
     * True only when every bound source sits on a start bit, and unbound sources pass; with
     * nothing bound this is true, so computePhase yields INITIAL.
     */
    private boolean matchesStart() {
        return (this.activityHash == 0 || this.checkStart(BITS_ACTIVITY)) & (this.fragmentHash == 0 || this.checkStart(BITS_SIGNAL)) & (this.viewRef == null || this.checkStart(BITS_VIEW));
    }

    /**
     * A single bound source on a stop bit is enough.
     */
    private boolean matchesStop() {
        return (this.activityHash != 0 && this.checkStop(BITS_ACTIVITY)) | (this.fragmentHash != 0 && this.checkStop(BITS_SIGNAL)) | (this.viewRef != null && this.checkStop(BITS_VIEW));
    }

    /**
     * A single bound source on a resume bit is enough; computePhase checks this before the others.
     */
    private boolean matchesResume() {
        return (this.activityHash != 0 && this.checkResume(BITS_ACTIVITY)) | (this.fragmentHash != 0 && this.checkResume(BITS_SIGNAL)) | (this.viewRef != null && this.checkResume(BITS_VIEW));
    }

    private boolean checkStart (int mask) {
        // Non-zero when the group's current event bit is also in the mask.
        return (mask & this.eventCode & this.startMask) != 0;
    }
    private boolean checkStop (int mask) {
        return (mask & this.eventCode & this.stopMask) != 0;
    }
    private boolean checkResume (int mask) {
        return (mask & this.eventCode & this.resumeMask) != 0;
    }
    public final void refresh() {
        // Re-reads the bound sources without forcing, so callbacks fire only for actual changes.
        this.updateState(false);
    }

    // Re-reads every bound source; the reported event is the one of the source that yields the highest phase.
    private void updateState(boolean hook) {
        // Used as the trigger when no source is bound or readable.
        EventMask trigger = ViewEvent.DetachEvent.INSTANCE;
        Phase best = Phase.InitialPhase.INITIAL;
        if (this.viewRef != null) {
            View view = this.viewRef.get();
            if (view != null) {
                ViewEvent viewEvent;
                if (this.isViewAttached(view)) {
                    this.setViewEvent(StateTracker.ViewEvent.AttachEvent.INSTANCE, hook);
                    viewEvent = StateTracker.ViewEvent.AttachEvent.INSTANCE;
                } else {
                    this.setViewEvent(StateTracker.ViewEvent.DetachEvent.INSTANCE, hook);
                    viewEvent = StateTracker.ViewEvent.DetachEvent.INSTANCE;
                }

                // The phase comes from the whole eventCode, so groups not yet re-read still carry
                // their earlier bits here.
                Phase viewPhase = this.computePhase();
                // >= lets a later source win ties, so for equal phases the event read last is
                // reported.
                if (viewPhase.getCode() >= best.getCode()) {
                    trigger = viewEvent;
                    best = viewPhase;
                }
            }
        }

        if (this.fragmentHash != 0) {
            SignalEvent signalEvent = LifecycleTracker.INSTANCE.getFragmentEvent(this.fragmentHash);
            if (signalEvent != null) {
                this.setSignalEvent(signalEvent, hook);
            } else {
                // A fragment unknown to LifecycleTracker is treated as detached, which is in the
                // default resume mask.
                this.setSignalEvent(StateTracker.SignalEvent.DetachSignal.INSTANCE, hook);
                signalEvent = SignalEvent.DetachSignal.INSTANCE;
            }

            Phase signalPhase = this.computePhase();
            if (signalPhase.getCode() >= best.getCode()) {
                trigger = signalEvent;
                best = signalPhase;
            }
        }

        if (this.activityHash != 0) {
            ActivityEvent activityEvent = LifecycleTracker.INSTANCE.getActivityState(this.activityHash);
            if (activityEvent != null) {
                this.setActivityEvent(activityEvent, hook);
            } else {
                // An Activity no longer known to LifecycleTracker counts as destroyed.
                this.setActivityEvent(StateTracker.ActivityEvent.DestroyEvent.INSTANCE, hook);
                activityEvent = ActivityEvent.DestroyEvent.INSTANCE;
            }

            Phase activityPhase = this.computePhase();
            // best is not updated here because no source is read after this one.
            if (activityPhase.getCode() >= best.getCode()) {
                trigger = activityEvent;
            }
        }

        // With hook true the final phase is reported even if unchanged; the set*Event calls above
        // may already have moved the phase and fired the callback.
        this.dispatchPhase(trigger, hook);
    }

    // $FF: synthetic method
    static void dispatchPhase$default (StateTracker tracker, EventMask event, boolean hook, int defaults, Object marker) {
        if ((defaults & 2) != 0) {
            hook = false;
        }

        tracker.dispatchPhase(event, hook);
    }

    /**
     * The phase is stored even when not observing, so getPhase stays current; the callback and
     * untrack need observing.
     */
    private void dispatchPhase(EventMask event, boolean hook) {
        Phase newPhase = this.computePhase();
        Phase oldPhase = this.phase;
        if (!Intrinsics.areEqual(newPhase, oldPhase) || hook) {
            this.phase = newPhase;
            if (this.observing) {
                Function3<? super EventMask, ? super Phase, ? super Phase, Unit> callback = this.phaseCallback;
                if (callback != null) {
                    callback.invoke(event, oldPhase, newPhase);
                }

                // The phase callback runs before the tracker is handed to
                // LifecycleTracker.untrack.
                if (Intrinsics.areEqual(newPhase, Phase.ResumedPhase.RESUMED)) {
                    LifecycleTracker.INSTANCE.untrack(this);
                }
            }
        }

    }

    private Phase computePhase() {
        // Resume wins over stop, and stop over start; if none match, the previous phase is kept.
        // Example with the default masks and only an Activity bound: DestroyEvent 32 gives
        // RESUMED, StopEvent 16 gives STARTED, ResumeEvent 4 gives INITIAL, and PauseEvent 8
        // leaves the phase as it was.
        return this.matchesResume() ? (Phase) Phase.ResumedPhase.RESUMED : (this.matchesStop() ? (Phase) Phase.StartedPhase.STARTED : (this.matchesStart() ? (Phase) Phase.InitialPhase.INITIAL : this.phase));
    }

    /**
     * activityHash, fragmentHash, the masks and eventCode are kept, so refresh still updates the
     * phase afterwards, but no callback fires.
     */
    public final void release() {
        if (this.viewRef != null) {
            View view = this.viewRef.get();
            if (view != null) {
                view.removeOnAttachStateChangeListener(this.attachListener);
            }
        }

        this.viewRef = null;
        this.attachListener = null;
        this.observing = false;
    }

    /**
     * The copy takes the keys, event bits and masks but not the callbacks, the observing flag or
     * the phase. bindView and refresh then rebuild the phase from the copied state without firing
     * callbacks. A View already collected is not carried over.
     */
    public final StateTracker copy() {
        StateTracker copy = new StateTracker();
        copy.activityHash = this.activityHash;
        copy.fragmentHash = this.fragmentHash;
        copy.eventCode = this.eventCode;
        copy.startMask = this.startMask;
        copy.stopMask = this.stopMask;
        copy.resumeMask = this.resumeMask;
        if (this.viewRef != null) {
            View view = this.viewRef.get();
            if (view != null) {
                copy.bindView(view);
            }
        }

        copy.refresh();
        return copy;
    }
    private int getAllMask() {
        return BITS_ALL;
    }
    /**
     * Defaults: Activity resume, View attach and ResumeSignal are start events, their stop
     * counterparts give STARTED, and Activity destroy plus the destroy and detach signals give
     * RESUMED.
     */
    public StateTracker() {
        this.startOn(ActivityEvent.ResumeEvent.INSTANCE.or(ViewEvent.AttachEvent.INSTANCE).or(SignalEvent.ResumeSignal.INSTANCE));
        this.stopOn(ActivityEvent.StopEvent.INSTANCE.or(ViewEvent.DetachEvent.INSTANCE).or(SignalEvent.StopSignal.INSTANCE));
        this.resumeOn(ActivityEvent.DestroyEvent.INSTANCE.or(SignalEvent.DestroySignal.INSTANCE).or(SignalEvent.DetachSignal.INSTANCE));
        // Set after the mask calls, which never touch eventCode; the tracker starts on its start
        // events.
        this.eventCode = ActivityEvent.ResumeEvent.INSTANCE.or(ViewEvent.AttachEvent.INSTANCE).or(SignalEvent.ResumeSignal.INSTANCE).getCode();
        this.phase = Phase.InitialPhase.INITIAL;
    }


    /**
     * A bit set built from event codes; groups are told apart only by bit position.
     */
    public static class EventMask {
        private final int code;

        public final int getCode() {
            return code;
        }

        /**
         * Returns a plain EventMask rather than a singleton subtype, so the result fits the mask
         * setters but not the typed set*Event methods.
         */
        public final EventMask or (EventMask other) {
            return new EventMask(this.code | other.code);
        }

        public EventMask(int code) {
            this.code = code;
        }
    }

    /**
     * The private constructor limits activity events to the one-bit singletons below.
     */
    public static abstract class ActivityEvent extends EventMask {


        private ActivityEvent (int code) {
            super(code);
        }


        public static final class DestroyEvent extends ActivityEvent {
            public static final DestroyEvent INSTANCE = new DestroyEvent();

            private DestroyEvent() { super(32); }
        }
        public static final class StopEvent extends ActivityEvent {
            public static final StopEvent INSTANCE = new StopEvent();

            private StopEvent() { super(16); }
        }
        public static final class PauseEvent extends ActivityEvent {
            public static final PauseEvent INSTANCE = new PauseEvent();

            private PauseEvent() { super(8); }
        }

        public static final class ResumeEvent extends ActivityEvent {
            public static final ResumeEvent INSTANCE = new ResumeEvent();

            private ResumeEvent() { super(4); }
        }
        public static final class StartEvent extends ActivityEvent {
            public static final StartEvent INSTANCE = new StartEvent();

            private StartEvent() { super(2); }

        }
        public static final class CreateEvent extends ActivityEvent {
            public static final CreateEvent INSTANCE = new CreateEvent();

            private CreateEvent() { super(1); }

        }
    }
    public static abstract class ViewEvent extends EventMask {

        private ViewEvent(int code) {
            super(code);
        }


        public static final class DetachEvent extends ViewEvent {
            public static final DetachEvent INSTANCE = new DetachEvent();

            private DetachEvent() { super(512); }
        }
        public static final class AttachEvent extends ViewEvent  {
            public static final AttachEvent INSTANCE = new AttachEvent();

            private AttachEvent() { super(256); }
        }

    }
    public static  abstract class SignalEvent extends EventMask {


        private SignalEvent(int code) {
            super(code);
        }

        /**
         * 1048576 is 1 << 20, between StopSignal and DestroySignal; it is in none of the default
         * masks.
         */
        public static final class DestroyViewSignal extends SignalEvent {
            public static final DestroyViewSignal INSTANCE = new DestroyViewSignal();

            private DestroyViewSignal() {
                super(1048576);
            }
        }

        public static final class DetachSignal extends SignalEvent {
            public static final DetachSignal INSTANCE = new DetachSignal();

            private DetachSignal() {
                super(1 << 22);
            }
        }

        public static final class DestroySignal extends SignalEvent {
            public static final DestroySignal INSTANCE = new DestroySignal();

            private DestroySignal() {
                super(1 << 21);
            }
        }

        public static final class StopSignal extends SignalEvent {
            public static final StopSignal INSTANCE = new StopSignal();

            private StopSignal() {
                super(1 << 19);
            }
        }

        public static final class PauseSignal extends SignalEvent {
            public static final PauseSignal INSTANCE = new PauseSignal();

            private PauseSignal() {
                super(1 << 18);
            }
        }

        public static final class ResumeSignal extends SignalEvent {
            public static final ResumeSignal INSTANCE = new ResumeSignal();

            private ResumeSignal() {
                super(1 << 17);
            }
        }

        public static final class StartSignal extends SignalEvent {
            public static final StartSignal INSTANCE = new StartSignal();

            private StartSignal() {
                super(1 << 16);
            }
        }
        public static final class ActivityCreatedSignal extends SignalEvent {
            public static final ActivityCreatedSignal INSTANCE = new ActivityCreatedSignal();

            private ActivityCreatedSignal() {
                super(1 << 15);
            }
        }
        public static final class CreateViewSignal extends SignalEvent {
            public static final CreateViewSignal INSTANCE = new CreateViewSignal();

            private CreateViewSignal() {
                super(1 << 14);
            }
        }
        public static final class CreateSignal extends SignalEvent {
            public static final CreateSignal INSTANCE = new CreateSignal();

            private CreateSignal() {
                super(1 << 13);
            }
        }
        public static final class AttachSignal extends SignalEvent {
            public static final AttachSignal INSTANCE = new AttachSignal();

            private AttachSignal() { super(1 << 12); }

        }
    }

    /**
     * Codes order the phases, INITIAL 1 < STARTED 2 < RESUMED 4; updateState compares codes, while
     * dispatchPhase compares instances.
     */
    public static abstract class Phase {
        private final int code;

        private Phase(int code) {
            this.code = code;
        }

        public static final class ResumedPhase extends Phase {
            public static final ResumedPhase RESUMED = new ResumedPhase();

            private ResumedPhase() { super(4); }
        }
        public static final class StartedPhase extends Phase {
            public static final StartedPhase STARTED = new StartedPhase();

            private StartedPhase() { super(2); }
        }
        public static final class InitialPhase extends Phase {
            public static final InitialPhase INITIAL = new InitialPhase();

            private InitialPhase() { super(1); }
        }

        public final int getCode() { return code; }
    }
    public static final class Companion {
        private Companion() {}

        /**
         * Static entry that takes the companion explicitly; bindContext passes RESOLVER.
         */
        public static final Activity resolve (Companion companion, Context context) {
            return companion.findActivity(context);
        }

        /**
         * Walks ContextWrapper base contexts until an Activity appears; a null context or one that
         * is not a wrapper gives null.
         */
        private Activity findActivity(Context context) {
            Activity direct = context instanceof Activity ? (Activity) context : null;
            Activity result;
            if (direct != null) {
                result = direct;
            } else if (context instanceof ContextWrapper) {
                Context baseContext = ((ContextWrapper) context).getBaseContext();
                result = findActivity(baseContext);
            } else {
                result = null;
            }

            return result;
        }
    }
}
