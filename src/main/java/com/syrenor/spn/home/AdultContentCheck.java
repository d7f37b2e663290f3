package com.syrenor.spn.home;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.syrenor.spn.event.AppPreferences;

/**
 * Returns the gesture-swipe preference, which decides whether swipe navigation may start.
 */
final class AdultContentCheck extends Lambda implements Function0 {
    public static final AdultContentCheck INSTANCE = new AdultContentCheck();

    @Override
    public Object invoke() {
        return this.isAdultContentAllowed();
    }

    public final boolean isAdultContentAllowed() {
        return AppPreferences.INSTANCE.getGestureSwipeSwitch();
    }

    AdultContentCheck() {
        super(0);
    }
}
