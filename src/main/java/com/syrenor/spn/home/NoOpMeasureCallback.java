/*
 * A stateless two-argument callback that unboxes both arguments as ints, does nothing with them
 * and returns Unit; the home page installs it as its layout's measure hook.
 */
package com.syrenor.spn.home;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class NoOpMeasureCallback extends Lambda implements Function2 {
    public static final NoOpMeasureCallback INSTANCE = new NoOpMeasureCallback();

    NoOpMeasureCallback() {
        super(2);
    }

    public final void onOffsetChanged(int x, int y) {
    }

    @Override
    public Object invoke(Object first, Object second) {
        this.onOffsetChanged(((Number)first).intValue(), ((Number)second).intValue());
        return Unit.INSTANCE;
    }
}
