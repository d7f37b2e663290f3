/*
 * Runs doInBackground on a copy of the constructor arguments inside a PriorityFutureTask, then
 * passes the outcome to BusyManager.postFunction, where onPostExecute or onCancelled is called.
 * start only sets RUNNING and calls onPreExecute, so the future from getFuture has to be run
 * separately. The worker and the posted function both read the cancelled flag. resultDelivered is
 * set as soon as the callable begins, so the future's done hook posts a cancellation only for a
 * job that was cancelled before it ever ran.
 */
package com.sysatro.busy;

import android.os.Binder;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AsyncJob<Params, Progress, Result> {

    public static final Companion COMPANION = new Companion();

    private static String LOG_TAG = "BusyAsync";

    private final WorkCallable<Params, Result> worker;
    private final PriorityFutureTask<Result> future;
    /**
     * PENDING until start, RUNNING after it, and FINISHED only once onPostExecute has run, so a
     * cancelled job never reaches FINISHED.
     */
    private volatile JobState state;
    private final AtomicBoolean cancelled;
    private final AtomicBoolean resultDelivered;

    public static final class Companion {
        private Companion() {}
    }

    protected void onPreExecute() {}
    protected void onPostExecute(Result result) {}
    protected void onCancelled() {}

    protected abstract Result doInBackground(Params... params);

    public static enum JobState {
        PENDING,
        RUNNING,
        FINISHED;

        private JobState() {}
    }

    private static abstract class WorkCallable<Params, Result> implements Callable<Result> {
        abstract Params[] getParams();
    }

    public final PriorityFutureTask<?> getFuture() {
        return future;
    }

    private final void deliver(Result result) {
        if (resultDelivered.get()) {
            return;
        }
        postResult(result);
    }

    private final void notifyCancelled() {
        if (resultDelivered.get()) {
            return;
        }
        postCancelled();
    }

    private final Result postResult(Result result) {
        BusyManager.INSTANCE.postFunction(() -> {
            // Cancellation is checked when the posted function runs, so a cancel that arrives
            // after the work finished still turns onPostExecute into onCancelled.
            if (isCancelled()) {
                onCancelled();
            } else {
                onPostExecute(result);
                state = JobState.FINISHED;
            }
            return Unit.INSTANCE; });
        return result;
    }

    private final void postCancelled() {
        BusyManager.INSTANCE.postFunction(() -> {
            onCancelled();
            return Unit.INSTANCE; });
    }

    public final void start() {
        state = JobState.RUNNING;
        onPreExecute();
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * The flag is set before the future is cancelled, so it still holds when future.cancel returns
     * false because the task already completed.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        return getFuture().cancel(mayInterruptIfRunning);
    }

    /**
     * Creates a new asynchronous task.
     */
    public AsyncJob(Params... params) {
        Intrinsics.checkParameterIsNotNull(params, "params");
        state = JobState.PENDING;
        cancelled = new AtomicBoolean();
        resultDelivered = new AtomicBoolean();

        worker = new WorkCallable<Params, Result>() {
            @Override
            Params[] getParams() {
                return params;
            }

            @Override
            public Result call() {
                // This is set before any work so that done() never posts a second callback for a
                // job that started.
                resultDelivered.set(true);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Result result;
                try {
                    // A copy is passed so doInBackground cannot change the stored argument array.
                    result = doInBackground(Arrays.copyOf(getParams(), getParams().length));
                } catch (RuntimeException | Error e) {
                    // done() skips cancellation once the callable has started, so a failure after
                    // a cancel posts onCancelled here before the error propagates.
                    if (isCancelled()) {
                        postCancelled();
                    }
                    throw e;
                }
                Binder.flushPendingCommands();
                // The same result is returned so the future still holds it after posting.
                return postResult(result);
            }
        };

        final PriorityFutureTask<Result> mFuture = new PriorityFutureTask<Result>(worker) {
            @Override
            protected void done() {
                try {
                    deliver(get());
                } catch (InterruptedException e) {
                    // An interrupted get only logs, and no callback is posted.
                    Log.w(LOG_TAG, e);
                } catch (ExecutionException e) {
                    // A failure in doInBackground is rethrown unchecked from done, carrying its
                    // original cause.
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                } catch(CancellationException e) {
                    notifyCancelled();
                }
            }
        };
        future = mFuture;
    }
}
