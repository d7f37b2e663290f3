/*
 * Extends FutureTask with an ordering for priority queues and names the running thread for each
 * run. Tasks sort by stage id (urgent -1, default 0, delayed 1), then by sequence, then by the
 * order in which they were created. markUrgent hands out sequences -1, -2, -3, so each newer
 * urgent task sorts ahead of older ones, while markDelayed hands out 1, 2, 3, so delayed tasks
 * keep their arrival order. setException records a failure and, unless rethrowOnError is true,
 * also throws it out of run.
 */
package com.sysatro.busy;

import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

public class PriorityFutureTask<V> extends FutureTask<V> implements Comparable<PriorityFutureTask<?>> {

    public static final Companion COMPANION = new Companion();
    /**
     * These counters are shared by all instances: the urgent counter counts down from -1, the
     * delayed counter counts up from 1, and idSeq numbers every task from 0 as the final
     * tie-breaker.
     */
    private static final AtomicLong delayedSeq = new AtomicLong(1L);
    private static final AtomicLong urgentSeq = new AtomicLong(-1L);
    private static final AtomicLong idSeq = new AtomicLong(0L);

    private TaskStage stage = TaskStage.DefaultStage.INSTANCE;
    /**
     * Zero by default, so default-stage tasks that never get a sequence fall back to creation
     * order.
     */
    private long sequence;

    private final long insertionSeq = idSeq.getAndIncrement();

    private boolean rethrowOnError;

    private ScheduledTask.ThreadType taskType;
    private String name;
    /**
     * Backs taskId, so reading it before setTaskId throws IllegalStateException.
     */
    private final ReadWriteProperty taskIdDelegate = Delegates.INSTANCE.notNull();

    public abstract static class TaskStage {
        private final int id;

        public final int getId() {
            return this.id;
        }

        private TaskStage(int id) {
            this.id = id;
        }

        public static final class DefaultStage extends TaskStage {
            public static final DefaultStage INSTANCE = new DefaultStage();

            private DefaultStage() {
                super(0);
            }
        }

        public static final class UrgentStage extends TaskStage {
            public static final UrgentStage INSTANCE = new UrgentStage();

            private UrgentStage() {
                super(-1);
            }
        }

        public static final class DelayedStage extends TaskStage {
            public static final DelayedStage INSTANCE = new DelayedStage();

            private DelayedStage() {
                super(1);
            }
        }
    }

    public static final class Companion {
        private Companion() {}
    }

    public final void setRethrowOnError(boolean rethrowOnError) {
        this.rethrowOnError = rethrowOnError;
    }

    public final ScheduledTask.ThreadType getTaskType() {
        return taskType;
    }

    public final void setTaskType(ScheduledTask.ThreadType taskType) {
        Intrinsics.checkParameterIsNotNull(taskType, "<set-?>");
        this.taskType = taskType;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setSequence(long sequence) {
        // Zero is ignored; any other value moves the task back to the default stage, even if it
        // was urgent or delayed.
        if (sequence != 0L) {
            this.stage = TaskStage.DefaultStage.INSTANCE;
            this.sequence = sequence;
        }

    }

    public final void markUrgent() {
        this.stage = TaskStage.UrgentStage.INSTANCE;
        this.sequence = urgentSeq.getAndDecrement();
    }

    public final void markDelayed() {
        this.stage = TaskStage.DelayedStage.INSTANCE;
        this.sequence = delayedSeq.getAndIncrement();
    }

    public final boolean isLogic() {
        return this.taskType == ScheduledTask.ThreadType.LOGIC;
    }

    public final boolean isMain() {
        return this.taskType == ScheduledTask.ThreadType.MAIN;
    }

    /** Orders by stage, then sequence, then insertion order. */
    public int compare(PriorityFutureTask<?> other) {
        Intrinsics.checkParameterIsNotNull(other, "other");
        // For example, an urgent task (stage -1) compared with a default one (stage 0) returns -1,
        // so it sorts first. With equal stages and sequences 3 and 5, the first task returns -1.
        // Only equal insertionSeq values, meaning the same task, give 0.
        if (this.stage.getId() >= other.stage.getId()) {
            if (this.stage.getId() > other.stage.getId()) {
                return 1;
            }

            if (this.sequence >= other.sequence) {
                if (this.sequence > other.sequence) {
                    return 1;
                }

                if (this.insertionSeq >= other.insertionSeq) {
                    return this.insertionSeq > other.insertionSeq ? 1 : 0;
                }
            }
        }

        return -1;
    }

    public void run() {
        String previousName = null;
        // The thread is renamed only when a name is set, and the old name is restored in finally,
        // even when setException throws out of super.run.
        if (!TextUtils.isEmpty(this.name)) {
            Thread thread = Thread.currentThread();
            Intrinsics.checkExpressionValueIsNotNull(thread, "Thread.currentThread()");
            previousName = thread.getName();
            thread = Thread.currentThread();
            Intrinsics.checkExpressionValueIsNotNull(thread, "Thread.currentThread()");
            thread.setName(this.name);
        }

        try {
            super.run();
        } finally {
            if (!TextUtils.isEmpty(previousName)) {
                Thread current = Thread.currentThread();
                Intrinsics.checkExpressionValueIsNotNull(current, "Thread.currentThread()");
                current.setName(previousName);
            }
        }

    }

    protected void setException(Throwable t) {
        Intrinsics.checkParameterIsNotNull(t, "t");
        super.setException(t);
        // When rethrowOnError is false, which is the default, the failure escapes run to the
        // executing thread after get() has been given it.
        if (!this.rethrowOnError) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Property metadata passed to the delegate, which names taskId in its error for a read before
     * initialization.
     */
    static final KProperty[] delegatedProperties = new KProperty[]{(KProperty)Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(PriorityFutureTask.class), "taskId", "getTaskId()I"))};

    public final void setTaskId(int taskId) {
        this.taskIdDelegate.setValue(this, delegatedProperties[0], taskId);
    }

    public final int getTaskId() {
        return ((Number)this.taskIdDelegate.getValue(this, delegatedProperties[0])).intValue();
    }

    /**
     * Both constructors default the thread type to LIGHT.
     */
    public PriorityFutureTask(Runnable runnable, V result) {
        super(runnable, result);
        this.taskType = ScheduledTask.ThreadType.LIGHT;
    }

    public PriorityFutureTask(Callable<V> callable) {
        super(callable);
        this.taskType = ScheduledTask.ThreadType.LIGHT;
    }

    public int compareTo(PriorityFutureTask<?> other) {
        return compare(other);
    }
}
