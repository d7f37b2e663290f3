/*
 * A chain step that remembers the last value it processed, drops repeats of it, and tracks the
 * ChainData flows started for it so they can be cancelled together. ObservableValue sets
 * allowReplay, reads latestValue to decide whether to replay, and cancels every flow through
 * clearFlow on removal. FlowSetup adds each new flow and removes it again when that flow is
 * cancelled. The flows list is guarded by its own monitor.
 */
package com.sysatro.observe;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import com.sysatro.chain.Chain;
import com.sysatro.chain.ChainHandle;
import com.sysatro.chain.ChainData;
import com.sysatro.lifecycle.StateTracker;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class FlowObserver<T, R> extends Chain<T, R> {
   private CacheData<T> latestValue;
   private boolean retainLatest;
   private boolean sticky;
   private boolean allowReplay;
   /**
    * Lifecycle job attached by ObserverSetup on first registration and untracked by
    * removeObserver.
    */
   private StateTracker job;
   private final ArrayList<ChainData> flows;

   public final StateTracker getJob() {
      return this.job;
   }

   public final void setJob(StateTracker job) {
      this.job = job;
   }

   public final CacheData<T> getLatestValue() {
      return this.latestValue;
   }

   public final void setRetainLatest(boolean retainLatest) {
      this.retainLatest = retainLatest;
   }

   public final boolean isSticky() {
      return this.sticky;
   }

   public final void setSticky(boolean sticky) {
      this.sticky = sticky;
   }

   public final void setAllowReplay(boolean allowReplay) {
      this.allowReplay = allowReplay;
   }

   /**
    * Default-argument bridge: when bit 0 of mask is set, flow is replaced with null so every flow
    * is cancelled, and a non-null marker throws.
    */
   public static void clearFlow$default(FlowObserver observer, ChainData flow, int mask, Object marker) {
      if (marker != null) {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: clearFlow");
      }
      if ((mask & 1) != 0) {
         flow = null;
      }
      observer.clearFlow(flow);

   }

   // cancels the given flow, or every tracked flow when it is null
   public final void clearFlow(ChainData flow) {

      if (flow != null) {
         synchronized (this.flows) {
            this.flows.remove(flow);
         }

         flow.cancel();

      } else {
         // Copying and clearing under the lock, then cancelling outside it, means cancel listeners
         // never run while the lock is held. FlowSetup's listener calls clearFlow again; its
         // removal then finds nothing, and the list is not changed during the loop.
         ArrayList<ChainData> copy = new ArrayList<>(this.flows.size());
         synchronized (this.flows) {
            copy.addAll(this.flows);
            this.flows.clear();
         }

         for (ChainData element : copy) {
                element.cancel();
         }

      }
   }

   public final void addFlow(ChainData data) {
      Intrinsics.checkParameterIsNotNull(data, "data");
      synchronized (this.flows) {
         this.flows.add(data);
      }

   }

   // walks the generic interfaces of the block down to the type argument that follows ChainHandle
   public final Type resolveValueType() {
      // Descends only through the first type argument at each level. For a block implementing
      // Function2<ChainHandle<R>, String, R>, the first argument's raw type is ChainHandle, so
      // String is returned.
      Type [] dataTypeArray = this.getBlock().getClass().getGenericInterfaces();
      if (dataTypeArray == null || dataTypeArray.length == 0) {
         return null;
      }

      boolean done;
      do {
         done = true;
         if (dataTypeArray.length == 0) {
            return null;
         }
         Type firstType = dataTypeArray[0];
         if (!(firstType instanceof ParameterizedType)) {
            // A first type that is not parameterized leaves done true and ends the search with
            // null.
            firstType = null;
         }
         ParameterizedType firstParamType = (ParameterizedType) firstType;
         if (firstParamType != null) {
            Type rawType = firstParamType.getRawType();
            if (Intrinsics.areEqual(rawType, ChainHandle.class) && dataTypeArray.length > 1) {
               return dataTypeArray[1];
            }
            Type[] typeArguments = firstParamType.getActualTypeArguments();
            if (typeArguments != null && typeArguments.length != 0) {
               done = false;
               dataTypeArray = typeArguments;
            }
         }
      } while (!done);
    return null;
   }

   @Override
   protected Chain<?, ?> process(ChainData data) {
      Intrinsics.checkParameterIsNotNull(data, "data");
      if (this.retainLatest) {
         CacheData<T> latest = this.latestValue;
         if (latest != null && latest.equals(new CacheData(data.getValue()))) {
            data.cancel();
            return null;
         }
      }

      if (!this.retainLatest && (!this.sticky || !this.allowReplay)) {
         this.latestValue = null;
      } else {
         this.latestValue = new CacheData(data.getValue());
      }

      return super.process(data);
   }

   public FlowObserver(Function2<? super ChainHandle<R>, ? super T, ? extends R> block) {
      super(block);
      this.retainLatest = true;
      this.sticky = true;
      // allowReplay starts equal to sticky; ObservableValue overwrites it on observe.
      this.allowReplay = this.sticky;
      this.flows = new ArrayList<>();
   }
}
