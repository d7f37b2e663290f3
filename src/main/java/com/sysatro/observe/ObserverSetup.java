/*
 * Configures an observer's request builder when it is registered. If no message code is set yet,
 * it assigns a new one and the ALONE_QUEUE_NEW mode. On first registration it gives the observer a
 * job copied from the builder's group, wrapping that job's phase callback so that reaching RESUMED
 * removes the observer from the ObservableValue and marks the pending registration invalid. The
 * job is then tracked by LifecycleTracker, and removeObserver untracks it.
 */
package com.sysatro.observe;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import com.sysatro.busy.ScheduledTask;
import com.sysatro.lifecycle.LifecycleTracker;
import com.sysatro.lifecycle.StateTracker;

final class ObserverSetup extends Lambda implements Function1 {
   final FlowObserver $observer;
   final ObservableValue $receiver;
   final Ref.BooleanRef $invalid;

   @Override
   public Object invoke(Object arg) {
      return this.setup((ScheduledTask.Builder)arg);
   }

   public final ScheduledTask.Builder setup(ScheduledTask.Builder it) {
      Intrinsics.checkParameterIsNotNull(it, "it");
      // A code of 0 means none was set, so a caller-supplied code is kept.
      if (it.getMsgCode() == 0) {
         it.setMsgCode(ScheduledTask.COMPANION.nextId());
         it.setMsgType(ScheduledTask.ExecutionMode.ALONE_QUEUE_NEW);
      }

      StateTracker job = this.$observer.getJob();
      // An observer that already has a job keeps it; only the tracking call below runs again.
      if (job == null) {
         StateTracker group = it.getGroup();
         if (group != null) {
            job = group.copy();
            if (job != null) {

               // removes the observer once its job reaches the watched phase, then forwards to the previous callback
               class OldStateListener extends Lambda implements Function3 {
                  private final Function3 $oldStateChanged;

                  public final void onStateChanged(StateTracker.EventMask event, StateTracker.Phase oldState, StateTracker.Phase newState) {
                     Intrinsics.checkParameterIsNotNull(event, "event");
                     Intrinsics.checkParameterIsNotNull(oldState, "oldState");
                     Intrinsics.checkParameterIsNotNull(newState, "newState");
                     // Removal and the invalid flag apply only on entering RESUMED. If this
                     // happens during observe(), the flag stops the observer from being added.
                     if (Intrinsics.areEqual(newState, StateTracker.Phase.ResumedPhase.RESUMED)) {
                        ObserverSetup.this.$receiver.removeObserver(ObserverSetup.this.$observer);
                        ObserverSetup.this.$invalid.element = true;
                     }

                     // Forwarding keeps whatever callback the job already had.
                     Function3 listener = this.$oldStateChanged;
                     if (listener != null) {
                        listener.invoke(event, oldState, newState);
                     }
                  }

                  @Override
                  public Object invoke(Object p1, Object p2, Object p3) {
                     this.onStateChanged((StateTracker.EventMask) p1, (StateTracker.Phase) p2, (StateTracker.Phase) p3);
                     return Unit.INSTANCE;
                  }

                  OldStateListener(Function3 oldStateChanged) {
                     super(3);
                     this.$oldStateChanged = oldStateChanged;
                  }
               }

               this.$observer.setJob(job);
               Function3<StateTracker.EventMask, StateTracker.Phase, StateTracker.Phase, Unit> oldStateChanged = job.getPhaseCallback();
               job.setPhaseCallback((Function3) new OldStateListener(oldStateChanged));
            }
         }
      }

      if (job != null) {
         LifecycleTracker.INSTANCE.track(job);
      }
      // Returns the same builder it was given, so configure can continue with it.
      return it;
   }

   ObserverSetup(ObservableValue receiver, FlowObserver observer, Ref.BooleanRef invalid) {
      super(1);
      this.$receiver = receiver;
      this.$observer = observer;
      this.$invalid = invalid;
   }
}
