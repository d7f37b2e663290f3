/*
 * Process-wide throttle, created lazily through a holder class, that lets an action pass only once
 * the given interval has elapsed since the last time it passed.
 */
package com.common.unit;

import android.os.SystemClock;

public class ActionThrottle {


    private static class InstanceHolder {
        static ActionThrottle instance = new ActionThrottle();
    }

    public static ActionThrottle getInstance() {
        return InstanceHolder.instance;
    }

    private long lastActionTime;

    public synchronized boolean isReady() {
        return isIntervalElapsed(1500);
    }

    public synchronized boolean isIntervalElapsed(long interval) {
        long now = SystemClock.elapsedRealtime();
        // The time is recorded only on success, so rejected calls don't extend the wait. Example:
        // last pass at 1000 ms and now 2600 ms gives 1600 > 1500, so isReady returns true.
        if ((now - lastActionTime) > interval) {
            lastActionTime = now;
            return true;
        }
        return false;
    }
}
