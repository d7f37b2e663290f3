package com.common.unit.task;

import android.os.Handler;
import android.os.Looper;

import us.zaltemex.common.cache.ThreadPools;

/**
 * Runs work on the main thread, now or after a delay, or on the shared background pool.
 */
public class TaskScheduler {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void post(Runnable task) {
        MAIN.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        MAIN.postDelayed(task, delayMillis);
    }

    public static void postBackground(Runnable task) {
        ThreadPools.execute(task);
    }
}
