/*
 * A singleton no-argument function whose invoke boxes the preference read from AppPreferences. The
 * value is read on every call, so a holder of this Function0 sees the current setting.
 */
package com.syrenor.spn.home;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.syrenor.spn.event.AppPreferences;

/**
 * Returns the gesture-swipe preference, which decides whether swipe navigation may start.
 */
final class GestureSwipeCheck extends Lambda implements Function0 {
    public static final GestureSwipeCheck INSTANCE = new GestureSwipeCheck();

    @Override
    public Object invoke() {
        return this.isGestureSwipeOn();
    }

    public final boolean isGestureSwipeOn() {
        return AppPreferences.INSTANCE.getGestureSwipeSwitch();
    }

    GestureSwipeCheck() {
        super(0);
    }
}
