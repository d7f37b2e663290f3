package com.syrenor.base.util;

import android.os.SystemClock;

/**
 * Guards buttons against repeated taps.
 */
public final class AppUtil {
    private static final long BLOCK_INTERVAL_MS = 500;
    private static long lastPass;

    private AppUtil() {
    }

    /**
     * True while a tap that passed less than half a second ago blocks the next one.
     */
    public static synchronized boolean isBlocked() {
        long now = SystemClock.elapsedRealtime();
        if (lastPass != 0 && now - lastPass < BLOCK_INTERVAL_MS) {
            return true;
        }
        lastPass = now;
        return false;
    }
}
