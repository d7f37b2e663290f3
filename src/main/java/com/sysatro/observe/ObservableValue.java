/*
 * Holds the latest value and pushes each new value to registered FlowObservers. The value is
 * created lazily by createInitialValue on the first observe or dispatch. observe() ties the
 * observer to a lifecycle through ObserverSetup and, when sticky, replays the latest value unless
 * the observer already holds it. dispatchValue stores the value and runs every observer with a
 * FlowSetup that tracks the flows it starts. removeObserver cancels those flows and untracks the
 * job.
 */
package com.sysatro.observe;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import com.sysatro.bitmap.BaseRequest;
import com.sysatro.bitmap.RequestExtensionsKt;
import com.sysatro.chain.ChainData;
import com.sysatro.lifecycle.LifecycleTracker;
import com.sysatro.lifecycle.StateTracker;

import java.util.Vector;

public class ObservableValue<T> {
    private volatile boolean initialized;
    private CacheData<T> latestValue;
    private final Vector<FlowObserver<T, ?>> observers = new Vector<>();
    private boolean sticky = true;

    protected final Vector<FlowObserver<T, ?>> getObservers() {
        return this.observers;
    }

    public final CacheData<T> getLatestValue() {
        return this.latestValue;
    }

    public final void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    /**
     * Double-checked locking on a volatile flag makes createInitialValue run once even when
     * several threads observe or dispatch at the same time.
     */
    private final void ensureInitialized() {
        if (!this.initialized) {
            synchronized(this) {
                if (!this.initialized) {
                    this.latestValue = this.createInitialValue();
                    this.initialized = true;
                }
            }
        }

    }

    public void observe(FlowObserver<T, ?> observer) {
        Intrinsics.checkParameterIsNotNull(observer, "observer");
        this.observe(observer, null);
    }

    public void observe(FlowObserver<T, ?> observer, Function1<? super ChainData, Unit> onInit) {
        Intrinsics.checkParameterIsNotNull(observer, "observer");
        this.ensureInitialized();
        // Registering an observer that is already present does nothing.
        if (!this.observers.contains(observer)) {
            // becomes true once the observer's lifecycle has removed it again
            Ref.BooleanRef invalid = new Ref.BooleanRef();
            invalid.element = false;
            if (!observer.hasNoBuilder()) {
                RequestExtensionsKt.configure((BaseRequest)observer, (Function1)(new ObserverSetup(this, observer, invalid)));
            }

            // The flag can only be set here if the observer's job reached the watched phase while
            // configure was running; such an observer has already been removed and is not added.
            if (invalid.element) {
                return;
            }

            this.observers.add(observer);
            // The observer keeps its latest value only when this value replays, which is what the
            // duplicate check below relies on.
            observer.setAllowReplay(this.sticky);
            if (this.sticky) {
                CacheData<T> latest = this.latestValue;
                CacheData<T> replay = null;
                // If the observer already holds CacheData("A") and "A" is the latest value,
                // nothing is replayed; any other value is sent to it once.
                if (observer.isSticky() && latest != null) {
                    if (!Intrinsics.areEqual(latest, observer.getLatestValue()))
                        replay = latest;
                }
                if (replay != null) {
                    this.notifyObserver(observer, replay.getData(), onInit);
                }
            } else {
                // When not sticky, the value is forgotten so later observers receive nothing on
                // registration.
                this.latestValue = null;
            }
        }

    }

    public void removeObserver(FlowObserver<T, ?> observer) {
        // Also cancels every flow the observer started and stops tracking its lifecycle job.
        Intrinsics.checkParameterIsNotNull(observer, "observer");
        this.observers.remove(observer);
        FlowObserver.clearFlow$default(observer, null, 1, null);
        StateTracker job = observer.getJob();
        if (job != null) {
            LifecycleTracker.INSTANCE.untrack(job);
        }
    }

    public int getObserverCount() {
        return this.observers.size();
    }

    public void notifyObservers(final T value) {
        dispatchValue(value, null);
    }

    public void dispatchValue(T value, Function1<? super ChainData, Unit> onInit) {
        this.ensureInitialized();
        // Stored even with no observers, so a later sticky observer receives it.
        this.latestValue = new CacheData<>(value);
        // iterate over a copy so observers may be removed while dispatching
        Iterable snapshot = (Iterable)CollectionsKt.toList((Iterable)this.observers);

        for (Object element : snapshot) {
            FlowObserver it = (FlowObserver)element;
            Intrinsics.checkExpressionValueIsNotNull(it, "it");
            this.notifyObserver(it, value, onInit);
        }

    }

    private final void notifyObserver(FlowObserver<T, ?> observer, T value, Function1<? super ChainData, Unit> onInit) {
        observer.run(value, (Function1)(new FlowSetup(onInit, observer)));
    }

    /**
     * Subclasses override this to provide a starting value; null means no value.
     */
    public CacheData<T> createInitialValue() {
        return null;
    }
}
