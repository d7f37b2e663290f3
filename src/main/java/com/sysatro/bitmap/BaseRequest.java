/*
 * Decides for each run call whether a request's arguments go straight to dispatch on the calling
 * thread or are wrapped in a ScheduledTask and handed to BusyManager. execute first attaches a
 * DispatchAction holding the arguments to the builder. It then checks the builder's group phase,
 * the paused flag, the delay, the task type against the current thread, and the message code
 * against any ChainData's earlier request. Any reason to defer yields a built task, which run
 * enqueues and whose action later calls dispatch. Otherwise execute returns null and run
 * dispatches inline.
 */
package com.sysatro.bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import com.sysatro.busy.BusyManager;
import com.sysatro.busy.ScheduledTask;
import com.sysatro.chain.ChainData;
import com.sysatro.lifecycle.StateTracker;

import java.util.Arrays;

public abstract class BaseRequest {

    /**
     * When null, execute returns null, so run always dispatches immediately on the caller's
     * thread.
     */
    private ScheduledTask.Builder builder;
    /**
     * While true, execute builds a task whenever a builder is set, even on the right thread with
     * no delay.
     */
    private boolean paused;

    public final ScheduledTask.Builder getBuilder() {
        return builder;
    }

    public final void setBuilder(ScheduledTask.Builder builder) {
        this.builder = builder;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final boolean hasNoBuilder() {
        return (builder == null);
    }

    /**
     * Creates the builder lazily and stores it, so later run calls use it and repeated calls
     * return the same instance.
     */
    public final ScheduledTask.Builder getOrCreateBuilder() {
        ScheduledTask.Builder b = builder;
        if (b == null) {
            b = new ScheduledTask.Builder();
            builder = b;
        }
        return b;
    }


    /**
     * Called either inline by run or later by DispatchAction; each call receives its own copy of
     * the argument array.
     */
    public abstract void dispatch(Object...obj);

    // Returns the task to schedule, or null when the request can be dispatched right away.
    final public ScheduledTask execute(ScheduledTask.Builder builder, Object...obj) {
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        if (builder != null) {
            // The action is attached before any decision, so the builder always carries the latest
            // arguments even when dispatch happens inline.
            builder.setAction(new DispatchAction(obj));
            // Stays true, forcing a scheduled task, unless every condition below allows inline
            // dispatch.
            boolean treat = true;
            ChainData data = obj.length == 0?null:(obj[0] instanceof ChainData ? (ChainData) obj[0]:null);
            StateTracker group = builder.getGroup();
            boolean job;
            // refresh runs before the phase is read so the check sees the current phase; with
            // no group the phase never forces scheduling.
            if (group != null) {
                group.refresh();
                job = !Intrinsics.areEqual(group.getPhase(), StateTracker.Phase.InitialPhase.INITIAL);
            } else {
                job = false;
            }

            // Inline dispatch is possible only with no group or an INITIAL phase, not paused, and
            // no positive delay.
            if (!job && !paused && builder.getDelayMillis() <= 0L) {
                // true when the current thread does not fit the task type
                boolean wrongThread;
                switch (builder.getTaskType()) {
                    case MAIN:{
                        wrongThread = !BusyManager.INSTANCE.isMainThread();
                        break;
                    }
                    case LOGIC:{
                        wrongThread = !BusyManager.INSTANCE.isBusyThread();
                        break;
                    }
                    default:{
                        wrongThread = BusyManager.INSTANCE.isMainThread();
                        break;
                    }
                }

                if (!wrongThread) {
                    boolean post;
                    // Posting is needed only for a non-zero message code while not already on the
                    // task type's own thread; with message code 0, post is always false.
                    if (builder.getMsgCode() != 0 && !(builder.getTaskType() == ScheduledTask.ThreadType.MAIN && BusyManager.INSTANCE.isMainThread()) && !(builder.getTaskType() == ScheduledTask.ThreadType.LOGIC && BusyManager.INSTANCE.isBusyThread())) {
                        post = true;
                    }else {
                        post = false;
                    }

                    if (data != null) {
                        ScheduledTask request = data.getRequest();
                        if (request != null && post) {
                            // A chain whose earlier request has the same code and type, and
                            // concurrency not above this builder's, runs inline. Example: earlier
                            // code 5, concurrency 1, builder code 5, concurrency 2, same type
                            // gives post false.
                            post = !(builder.getMsgCode() == request.getMsgCode() && request.getMaxConcurrency() <= builder.getMaxConcurrency() && request.getMsgType() == builder.getMsgType());
                        }
                    }

                    if (!post) {
                        treat = false;
                    }
                }
            }

            if (treat) {
                // The task is recorded on the chain so later execute calls in the same chain
                // compare against it.
                ScheduledTask bulid = builder.build();
                if (data != null) {
                    data.setRequest(bulid);
                }
                if (data != null) {
                    data.logCallStack();
                }
                return bulid;
            }
        }
        return null;
    }

    /**
     * Returns the enqueue result when a task was scheduled and 0 when dispatched inline.
     */
    public final int run(Object... obj) {
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        ScheduledTask build = execute(builder, Arrays.copyOf(obj, obj.length));
        if (build != null) {
            return BusyManager.INSTANCE.enqueue(build);
        } else {
            dispatch(Arrays.copyOf(obj, obj.length));
            return 0;
        }
    }

    /**
     * Keeps the array given to execute and passes dispatch a fresh copy on every invoke.
     */
    private final class DispatchAction extends Lambda implements Function0{
        final Object[] args;
        @Override
        public Unit invoke() {
            dispatch(Arrays.copyOf(args, args.length));
            return Unit.INSTANCE;
        }
        DispatchAction(Object[] obj) {
            super(0);
            this.args = obj;
        }
    }

}
