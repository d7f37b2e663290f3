/*
 * A coroutine dispatcher that runs every dispatched block on one shared single-thread executor.
 * Blocks therefore run one at a time, in the order they were submitted, on a thread named by
 * WorkerThreadFactory.
 */
package com.syrenor.process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;

public final class LogicScheduler extends ExecutorCoroutineDispatcher {

    public static final LogicScheduler INSTANCE = new LogicScheduler();
    private static final ExecutorService executor;

    private LogicScheduler() {
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        try {
            getExecutor().execute(block);
        } catch (RejectedExecutionException e) {
            // A block the executor rejects is dropped without being run and without any error
            // reaching the coroutine.
            return;
        }
    }

    @Override
    public void close() {
        // The dispatcher is a shared singleton, so closing is refused rather than shutting down
        // the executor for every other user.
        throw new IllegalStateException("Close cannot be invoked on LogicScheduler");
    }

    static {
        // One thread, so code dispatched here never runs concurrently with other code dispatched
        // here.
        executor = Executors.newFixedThreadPool(1, WorkerThreadFactory.INSTANCE);
    }
}
