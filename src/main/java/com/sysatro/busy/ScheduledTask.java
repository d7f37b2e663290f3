/*
 * Describes one unit of work (a Runnable, an AsyncJob or a collection of Callables) together with
 * its scheduling options, and is built only through Builder. Apart from the replaceable runnable,
 * the only mutable state is stage. advanceStage moves it strictly forward under the instance lock,
 * registers the optional StateTracker with LifecycleTracker at stage 2 and removes it at stage 7.
 * Each task gets a nonzero id, taken from the builder or from a shared counter. toBuilder copies
 * the options but not the work or the id, so the copy must be given new work.
 */
package com.sysatro.busy;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import com.sysatro.lifecycle.LifecycleTracker;
import com.sysatro.lifecycle.StateTracker;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScheduledTask {

    public static final IdGenerator COMPANION = new IdGenerator();
    /**
     * taskIds fills in ids for tasks built without one, and fallbackIds serves only
     * IdGenerator.nextId.
     */
    private static final AtomicInteger taskIds = new AtomicInteger(0);
    private static final AtomicInteger fallbackIds = new AtomicInteger(0);

    /**
     * Starts at 1 and is changed only by advanceStage, always upward; reads and writes take the
     * instance lock.
     */
    private int stage = 1;
    private final int priority;
    private Runnable runnable;
    private final AsyncJob<?, ?, ?> asyncTask;
    private final Collection<Callable<?>> callables;
    private final long delayMillis;
    private final boolean atFront;
    private final boolean exclusive;
    private final boolean sequential;
    private final ScheduledTask.ThreadType taskType;
    /**
     * True until setTaskType is called on the builder, which separates an explicit LIGHT from the
     * default LIGHT.
     */
    private final boolean typeUnset;
    private final int msgCode;
    private final ScheduledTask.ExecutionMode msgType;
    /**
     * Integer.MAX_VALUE unless limited; any limit that is set is at least 1.
     */
    private final int maxConcurrency;
    private int taskId;
    private final StateTracker group;
    private final String name;
    private final Function1<Integer, Unit> callback;

    /**
     * The thread kinds a task can request; the builder defaults to LIGHT.
     */
    public static enum ThreadType {
        LIGHT,
        MEDIUM,
        HEAVY,
        LOGIC,
        MAIN;

        private ThreadType() {}
    }

    /**
     * The builder defaults to GROUP, and setMsgType never stores ALONE_EXECUTE.
     */
    public static enum ExecutionMode {
        GROUP,
        ALONE_EXECUTE,
        ALONE_QUEUE,
        ALONE_QUEUE_NEW,
        ALONE_LIFE;

        private ExecutionMode() {}
    }

    public final int getPriority() {
        return this.priority;
    }

    public final Runnable getRunnable() {
        return this.runnable;
    }

    public final void setRunnable(Runnable mRunnable) {
        this.runnable = mRunnable;
    }

    public final AsyncJob<?, ?, ?> getAsyncTask() {
        return this.asyncTask;
    }

    public final long getDelayMillis() {
        return this.delayMillis;
    }

    public final boolean isAtFront() {
        return this.atFront;
    }

    public final boolean isExclusive() {
        return this.exclusive;
    }

    public final boolean isSequential() {
        return this.sequential;
    }

    public final ScheduledTask.ThreadType getTaskType() {
        return this.taskType;
    }

    public final boolean isTypeUnset() {
        return this.typeUnset;
    }

    public final int getMsgCode() {
        return this.msgCode;
    }

    public final ScheduledTask.ExecutionMode getMsgType() {
        return this.msgType;
    }

    public final int getMaxConcurrency() {
        return this.maxConcurrency;
    }

    public final int getTaskId() {
        return this.taskId;
    }

    public final StateTracker getGroup() {
        return this.group;
    }

    public final String getName() {
        return this.name;
    }

    public final Function1<Integer, Unit> getCallback() {
        return this.callback;
    }

    /**
     * Moves the task forward to the given stage; returns false if it is already at or past it.
     */
    public final boolean advanceStage(int stage) {
        synchronized(this) {
            // The check and the update happen together under the lock, so for each stage value at
            // most one call gets past here. Example: from stage 1, advanceStage(2) proceeds, a
            // second advanceStage(2) returns false, advanceStage(7) proceeds, and a later
            // advanceStage(3) returns false.
            if (stage <= this.stage) {
                return false;
            }

            this.stage = stage;
        }

        // Group handling runs after the lock is released, and stages other than 2 and 7 only reach
        // the callback.
        StateTracker group = this.group;
        if (group != null) {
            if (stage == 2) {
                // The previous phase callback is kept and called after the dispatch, so listeners
                // that were already set still fire.
                final Function3<StateTracker.EventMask, StateTracker.Phase, StateTracker.Phase, Unit> oldStateChanged = group.getPhaseCallback();
                group.setPhaseCallback(new Function3<StateTracker.EventMask, StateTracker.Phase, StateTracker.Phase, Unit>() {
                    @Override
                    public Unit invoke(StateTracker.EventMask event, StateTracker.Phase oldState, StateTracker.Phase newState) {
                        Intrinsics.checkParameterIsNotNull(event, "event");
                        Intrinsics.checkParameterIsNotNull(oldState, "oldState");
                        Intrinsics.checkParameterIsNotNull(newState, "newState");
                        // Every phase change of the group calls BusyManager.dispatchById with this
                        // task's id.
                        BusyManager.INSTANCE.dispatchById(getTaskId());
                        if (oldStateChanged != null) {
                            oldStateChanged.invoke(event, oldState, newState);
                        }
                        return Unit.INSTANCE;
                    }
                });
                LifecycleTracker.INSTANCE.track(group);
                // track reports the phase to the callback above, so it runs outside the lock; a
                // stage 7 reached meanwhile may have untracked first, so it is undone here.
                if (this.getStage() == 7) {
                    LifecycleTracker.INSTANCE.untrack(group);
                }
            } else if (stage == 7) {
                LifecycleTracker.INSTANCE.untrack(group);
            }
        }

        // If another thread moved the stage further while the group was being handled, this call
        // returns false and skips the callback. Example: advanceStage(2) passes the lock, another
        // call then reaches 7, so getStage returns 7 rather than 2 and this call returns false.
        if (stage != this.getStage()) {
            return false;
        } else {
            Function1<Integer, Unit> callback = this.callback;
            if (callback != null) {
                callback.invoke(stage);
            }
            return true;
        }
    }

    public final int getStage() {
        synchronized(this) {
            return this.stage;
        }
    }

    /**
     * Zero means there is no message code, and the builder rejects 0 as an explicit value.
     */
    public final boolean hasMsgCode() {
        return this.msgCode != 0;
    }

    /**
     * The returned builder has no runnable, async job, callables or task id, so build() needs new
     * work and assigns a fresh id.
     */
    public final ScheduledTask.Builder toBuilder() {
        return new ScheduledTask.Builder(this);
    }

    private ScheduledTask(Builder builder) {
        this.priority = builder.getPriority();
        this.runnable = builder.getRunnable();
        this.asyncTask = builder.getAsyncTask();
        // The builder's wildcard collection type is cast to the field's type, and no copy is made.
        this.callables = (Collection<Callable<?>>) (Collection) builder.getCallables();
        this.delayMillis = builder.getDelayMillis();
        this.atFront = builder.isAtFront();
        this.exclusive = builder.isExclusive();
        this.sequential = builder.isSequential();
        this.taskType = builder.getTaskType();
        this.typeUnset = builder.isTypeUnset();
        this.msgCode = builder.getMsgCode();
        this.msgType = builder.getMsgType();
        this.maxConcurrency = builder.getMaxConcurrency();
        this.group = builder.getGroup();
        this.name = builder.getName();
        this.callback = builder.getCallback();
        this.taskId = builder.getTaskId();
        // Zero from the builder means no id was chosen, so one is taken from the shared counter.
        if (this.taskId == 0) {
            this.taskId = taskIds.incrementAndGet();
        }

        // The counter may wrap around to 0.
        if (this.taskId == 0) {
            this.taskId = taskIds.incrementAndGet();
        }

    }

    public static final class IdGenerator {
        /**
         * Returns the next counter value but skips 0: if the counter wraps from -1 to 0, a second
         * increment yields 1.
         */
        public final int nextId() {
            int id = fallbackIds.incrementAndGet();
            if (id == 0) {
                id = fallbackIds.incrementAndGet();
            }

            return id;
        }

        private IdGenerator() {}
    }

    public static final class Builder {
        private int priority;
        private Runnable runnable;
        private AsyncJob<?, ?, ?> asyncTask;
        private Collection<? extends Callable<?>> callables;
        private long delayMillis;
        private boolean atFront;
        private boolean exclusive;
        private boolean sequential;
        private ThreadType taskType;
        private boolean typeUnset;
        private int msgCode;
        private ExecutionMode msgType;
        private int maxConcurrency;
        private int taskId;
        private StateTracker group;
        private String name;
        private Function1<? super Integer, Unit> callback;

        public final int getPriority() {
            return this.priority;
        }

        public final Runnable getRunnable() {
            return this.runnable;
        }

        public final AsyncJob<?, ?, ?> getAsyncTask() {
            return this.asyncTask;
        }

        public final Collection<Callable<?>> getCallables() {
            return (Collection<Callable<?>>) this.callables;
        }

        public final long getDelayMillis() {
            return this.delayMillis;
        }

        public final boolean isAtFront() {
            return this.atFront;
        }

        public final boolean isExclusive() {
            return this.exclusive;
        }

        public final boolean isSequential() {
            return this.sequential;
        }

        public final ScheduledTask.ThreadType getTaskType() {
            return this.taskType;
        }

        public final boolean isTypeUnset() {
            return this.typeUnset;
        }

        public final int getMsgCode() {
            return this.msgCode;
        }

        public final ScheduledTask.ExecutionMode getMsgType() {
            return this.msgType;
        }

        public final int getMaxConcurrency() {
            return this.maxConcurrency;
        }

        public final int getTaskId() {
            return this.taskId;
        }

        public final StateTracker getGroup() {
            return this.group;
        }

        public final String getName() {
            return this.name;
        }

        public final Function1<Integer, Unit> getCallback() {
            return (Function1<Integer, Unit>) this.callback;
        }

        /**
         * Negative times throw, and zero keeps whatever delay was set before instead of clearing
         * it. A positive time is converted to milliseconds, so 2 SECONDS becomes 2000.
         */
        public final Builder setDelay(long time, TimeUnit timeUnit) {
            Intrinsics.checkParameterIsNotNull(timeUnit, "timeUnit");
            if (time < 0L) {
                throw new IllegalArgumentException("time < 0: " + time);
            } else {
                if (time > 0L) {
                    this.delayMillis = timeUnit.toMillis(time);
                }

                return this;
            }
        }

        public final Builder setAtFront(boolean atFront) {
            this.atFront = atFront;
            return this;
        }

        public final Builder markAtFront() {
            return this.setAtFront(true);
        }

        /**
         * Setting a runnable clears the async job and the callables, so the task carries only this
         * one kind of work; setAsyncTask does the same in the other direction.
         */
        public final Builder setRunnable(Runnable runnable) {
            Intrinsics.checkParameterIsNotNull(runnable, "runnable");
            this.runnable = runnable;
            this.asyncTask = (AsyncJob<?, ?, ?>)null;
            this.callables = (Collection)null;
            return this;
        }

        /**
         * Adapts a Kotlin function to a Runnable and stores it the same way setRunnable does.
         */
        public final Builder setAction(Function0<Unit> r) {
            Intrinsics.checkParameterIsNotNull(r, "r");
            return this.setRunnable((Runnable)(new Runnable() {
                public final void run() {
                    r.invoke();
                    }
                }));
        }

        public final Builder setAsyncTask(AsyncJob<?, ?, ?> asyncTask) {
            Intrinsics.checkParameterIsNotNull(asyncTask, "asyncTask");
            this.asyncTask = asyncTask;
            this.runnable = (Runnable)null;
            this.callables = (Collection)null;
            return this;
        }

        public final Builder setMainThread() {
            return this.setTaskType(ScheduledTask.ThreadType.MAIN);
        }

        public final Builder setLight() {
            return this.setTaskType(ScheduledTask.ThreadType.LIGHT);
        }

        public final Builder setMedium() {
            return this.setTaskType(ScheduledTask.ThreadType.MEDIUM);
        }

        /**
         * Every thread-type setter goes through here and clears typeUnset.
         */
        public final Builder setTaskType(ScheduledTask.ThreadType taskType) {
            Intrinsics.checkParameterIsNotNull(taskType, "taskType");
            this.typeUnset = false;
            this.taskType = taskType;
            return this;
        }

        /**
         * The value is stored before the check, so a call with 0 sets msgCode to 0 and then
         * throws.
         */
        public final Builder setMsgCode(int msgCode) {
            this.msgCode = msgCode;
            if (msgCode == 0) {
                throw new IllegalArgumentException("msgCode can't be set to 0");
            } else {
                return this;
            }
        }

        /**
         * ALONE_EXECUTE is never stored and becomes GROUP with a concurrency of 1. Other modes are
         * stored and leave maxConcurrency unchanged.
         */
        public final Builder setMsgType(ScheduledTask.ExecutionMode msgType) {
            Intrinsics.checkParameterIsNotNull(msgType, "msgType");
            switch(msgType) {
                case ALONE_EXECUTE:
                    this.setMaxConcurrency(1);
                    break;
                default:
                    this.msgType = msgType;
                    break;
            }
            return this;
        }

        /**
         * Always switches the mode to GROUP and raises limits below 1 to 1, so 0 or -5 both become
         * 1.
         */
        public final Builder setMaxConcurrency(int maxConcurrency) {
            this.msgType = ScheduledTask.ExecutionMode.GROUP;
            this.maxConcurrency = Math.max(1, maxConcurrency);
            return this;
        }

        public final Builder setTaskId(int taskId) {
            this.taskId = taskId;
            return this;
        }

        public final Builder setGroup(StateTracker group) {
            this.group = group;
            return this;
        }

        public final Builder setCallback(Function1<? super Integer, Unit> callback) {
            this.callback = callback;
            return this;
        }

        public final ScheduledTask build() {
            return new ScheduledTask(this);
        }

        /**
         * The defaults are a LIGHT type that was not explicitly chosen, GROUP mode, no concurrency
         * limit, a delay of 0 and no message code.
         */
        public Builder() {
            this.taskType = ScheduledTask.ThreadType.LIGHT;
            this.typeUnset = true;
            this.msgType = ScheduledTask.ExecutionMode.GROUP;
            this.maxConcurrency = Integer.MAX_VALUE;
        }

        /**
         * Copies the options of an existing task but leaves runnable, async job, callables and
         * taskId unset, so the built copy needs new work and gets a fresh id. The group is passed
         * through copy() instead of being assigned directly.
         */
        public Builder(final ScheduledTask task) {
            this();
            Intrinsics.checkParameterIsNotNull(task, "task");
            this.priority = task.getPriority();
            this.delayMillis = task.getDelayMillis();
            this.atFront = task.isAtFront();
            this.exclusive = task.isExclusive();
            this.sequential = task.isSequential();
            this.taskType = task.getTaskType();
            this.typeUnset = task.isTypeUnset();
            this.msgCode = task.getMsgCode();
            this.msgType = task.getMsgType();
            this.maxConcurrency = task.getMaxConcurrency();
            this.name = task.getName();
            this.callback = task.getCallback();
            // A null group stays null in the copy.
            if (task.getGroup() != null) {
                this.group = task.getGroup().copy();
            }
        }
    }
}
