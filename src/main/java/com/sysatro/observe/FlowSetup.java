/*
 * The callback that ObservableValue passes to an observer's run() for each dispatched value. For
 * each ChainData flow the run produces, it runs the optional init, registers the flow with the
 * observer, and wraps the flow's cancel listener so that a cancelled flow is dropped from the
 * observer's list.
 */
package com.sysatro.observe;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.sysatro.chain.ChainData;

final class FlowSetup extends Lambda implements Function1 {
   final FlowObserver $observer;
   final Function1 $flowInit;

   @Override
   public Object invoke(Object iData) {
      setup((ChainData) iData);
      return Unit.INSTANCE;
   }

   public final void setup(ChainData flow) {
      Intrinsics.checkParameterIsNotNull(flow, "flow");
      Function1 init = $flowInit;
      // Init runs before registration, so it sees the flow before the observer tracks it.
      if (init != null) {
         init.invoke(flow);
      }

      this.$observer.addFlow(flow);
      // The previous listener is kept and called after the removal, so wrapping does not replace
      // behaviour already attached to the flow.
      Function1 old = flow.getCancelListener();

      // drops the flow from the observer when it is cancelled, then forwards to the previous listener
      class FlowCancelListener extends Lambda implements Function1 {
         final ChainData $flow;
         final Function1 $oldListener;

         @Override
         public Object invoke(Object result) {
            onResult((Boolean) result);
            return Unit.INSTANCE;
         }

         public final void onResult(boolean result) {
            FlowSetup.this.$observer.clearFlow($flow);
            Function1 listener = $oldListener;
            if (listener != null) {
               listener.invoke(result);
            }
         }

         FlowCancelListener(ChainData $flow, Function1 $oldListener) {
            super(1);
            this.$flow = $flow;
            this.$oldListener = $oldListener;
         }
      }

      flow.setCancelListener((Function1) new FlowCancelListener(flow, old));

   }

   FlowSetup(Function1 $flowInit, FlowObserver $observer) {
      super(1);
      this.$flowInit = $flowInit;
      this.$observer = $observer;
   }
}
