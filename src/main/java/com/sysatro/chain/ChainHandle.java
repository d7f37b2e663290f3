/*
 * The view of a run's shared ChainData that chain step functions receive; stop, cancel and store
 * calls are forwarded to it. Steps registered here are filed in the data under the id that the
 * data's supplier currently returns, so runSteps can later link them in front of that chain.
 */
package com.sysatro.chain;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public class ChainHandle<R> {
    private final ChainData data;

    public ChainHandle(ChainData data) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        this.data = data;
    }

    public final ChainData getData() {
        return data;
    }

    public final void cancel() {
        data.cancel();
    }

    public final boolean isCanceled() {
        return data.isCanceled();
    }

    public final <V> void put(int key, V v) {
        data.put(key, v);
    }

    public final void stop() {
        data.setStopped(true);
    }

    public final void resume() {
        data.setStopped(false);
    }

    public final boolean isStopped() {
        return data.isStopped();
    }

    public final <V> V get(int key) {
        return data.get(key);
    }

    public final Object remove(int key) {
        return data.remove(key);
    }

    /**
     * Same as register, but returns the handle so calls can be chained.
     */
    public final ChainHandle<R> then(Chain<? super R,R> i) {
        Intrinsics.checkParameterIsNotNull(i, "i");
        register(i);
        return this;
    }

    /**
     * With no id supplier set, the step is not filed anywhere but is still returned; a null id
     * from the supplier falls back to defaultId.
     */
    public final Chain<R,R> register(Chain<? super R,R> i) {
        Intrinsics.checkParameterIsNotNull(i, "i");
        ChainData data = this.data;
        Function0<Integer> idSupplier = data.getIdSupplier();
        if(idSupplier != null) {
            Integer id = idSupplier.invoke();
            int key = id != null ? id : data.getDefaultId();
            ArrayList<Chain<?,?>> steps = data.getSteps().get(key);
            if(steps == null) {
                steps = new ArrayList<>();
                data.getSteps().put(key, steps);
            }
            steps.add(i);
        }
        return (Chain<R,R>) i;
    }
}
