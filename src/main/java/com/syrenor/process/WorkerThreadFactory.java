/*
 * Creates the worker threads for LogicScheduler's pool and names them "LogicScheduler-worker-"
 * followed by a number starting at 1.
 */
package com.syrenor.process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class WorkerThreadFactory implements ThreadFactory {

    public static final WorkerThreadFactory INSTANCE = new WorkerThreadFactory();

    /**
     * Atomic, so threads created at the same time still get distinct numbers.
     */
    private final AtomicInteger threadCounter = new AtomicInteger();

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "LogicScheduler-worker-" + threadCounter.incrementAndGet());
    }
}
