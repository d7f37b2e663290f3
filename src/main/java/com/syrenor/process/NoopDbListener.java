/*
 * Two-argument Kotlin function that ignores its chain handle and value and returns Unit.
 * BrowserDataCleaner passes it as the listener for the history delete, so that result is
 * discarded.
 */
package com.syrenor.process;

import com.sysatro.chain.ChainHandle;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class NoopDbListener extends Lambda<Unit> implements Function2<ChainHandle<Unit>, Unit, Unit> {

    public static final NoopDbListener INSTANCE = new NoopDbListener();

    NoopDbListener() {
        super(2);
    }

    @Override
    public Unit invoke(ChainHandle<Unit> chainHandle, Unit unit) {
        handleNoop(chainHandle, unit);
        return Unit.INSTANCE;
    }

    public final void handleNoop(@SuppressWarnings("unused") ChainHandle<Unit> chainHandle,
                                 @SuppressWarnings("unused") Unit unit) {
    }
}
