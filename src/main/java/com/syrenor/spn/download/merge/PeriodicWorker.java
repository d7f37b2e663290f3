/*
 * Runs a settable task again and again on its own HandlerThread, waiting intervalMs after each run
 * before the next one. start() must come before pause, getHandler, getLooper or setIntervalMs, or
 * checkState throws. After quit() the thread is null, so start() does nothing and the worker
 * cannot be revived. State changes are synchronized on the instance.
 */
package com.syrenor.spn.download.merge;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Summary: run Runnable periodically and safely <br/>
 */
public class PeriodicWorker {
    private HandlerThread thread;
    private Handler handler;
    /**
     * 3100 >> 1 = 1550 ms by default. The first run also waits this long after start().
     */
    private volatile long intervalMs = 3100 >> 1;

    /**
     * Starts true so that the first start() schedules right away without a compareAndSet.
     */
    private AtomicBoolean running = new AtomicBoolean(true);
    private volatile Runnable task;

    /**
     * Any other exception is printed and swallowed, so one failing run does not stop the schedule.
     * When "KILL" is rethrown, loop() is not reached and nothing is scheduled again.
     */
    Runnable loopRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (task != null) {
                    task.run();
                }
            } catch (Exception e) {
                /* the KILL signal is passed on and ends the thread */
                if ("KILL".equals(e.getMessage())) {
                    throw e;
                }
                e.printStackTrace();
            }
            // The next run is scheduled only after the task returns, so the real period is run
            // time plus intervalMs.
            loop();
        }
    };

    private synchronized void loop() {
        if (running.get()) {
            checkState();
            // Removing pending posts first keeps at most one loopRunnable queued, even when
            // start() and a finished run both call loop().
            handler.removeCallbacks(loopRunnable);
            handler.postDelayed(loopRunnable, intervalMs);
        }
    }

    private final String name;

    public PeriodicWorker(String name) {
        this.name = name;
        thread = new HandlerThread(name);
    }

    public synchronized void pause() {
        checkState();
        // compareAndSet makes a second pause() a no-op.
        if (running.compareAndSet(true, false)) {
            handler.removeCallbacks(loopRunnable);
        }
    }

    public synchronized void start() {
        if (thread != null) {
            // The first start() launches the thread and creates the handler. A later start() only
            // resumes a paused worker.
            if (handler == null) {
                thread.start();
                handler = new Handler(thread.getLooper());
                loop();
            } else if (running.compareAndSet(false, true)) {
                loop();
            }
        }
    }

    private synchronized void checkState() {
        if (thread == null) {
            throw new IllegalStateException(" it had quit before");
        }
        if (handler == null) {
            throw new IllegalStateException("pls call start first.");
        }
    }

    public synchronized void quit() {
        if (null != thread) {
            // Pausing first stops rescheduling before the looper is asked to finish its queued
            // messages.
            pause();
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    public synchronized void setTask(Runnable task) {
        this.task = task;
    }

    public Handler getHandler() {
        checkState();
        return handler;
    }

    public synchronized Looper getLooper() {
        checkState();
        return thread.getLooper();
    }

    public synchronized void setIntervalMs(long intervalMs) {
        checkState();
        // The new value is read at the next loop(), so a run that is already queued keeps its old
        // delay.
        this.intervalMs = intervalMs;
    }
}
