package com.sysatro.bitmap;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import com.sysatro.busy.ScheduledTask;
import com.sysatro.lifecycle.StateTracker;

public final class RequestExtensionsKt {
    public static final <T extends BaseRequest> T asLight(T receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        // Creates the builder if needed, so this call alone makes the request schedulable.
        receiver.getOrCreateBuilder().setTaskType(ScheduledTask.ThreadType.LIGHT);
        return receiver;
    }

    public static final <T extends BaseRequest> T asMain(T receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        receiver.getOrCreateBuilder().setTaskType(ScheduledTask.ThreadType.MAIN);
        return receiver;
    }

    /**
     * The builder returned by block replaces the stored one; returning null leaves no builder, and
     * run then dispatches inline.
     */
    public static final <T extends BaseRequest> T configure(T receiver, final Function1<? super ScheduledTask.Builder, ScheduledTask.Builder> block) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        Intrinsics.checkParameterIsNotNull(block, "block");
        receiver.setBuilder(block.invoke(receiver.getOrCreateBuilder()));
        return receiver;
    }


    /**
     * The builder that bindLifecycle returns becomes the stored builder, through configure.
     */
    public static final <T extends BaseRequest> T withLifecycle(T receiver, final StateTracker lifecycle) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        Intrinsics.checkParameterIsNotNull(lifecycle, "lifecycle");
        return configure(receiver, new Function1<ScheduledTask.Builder, ScheduledTask.Builder>() {
            @Override
            public ScheduledTask.Builder invoke(ScheduledTask.Builder builder) {
                return applyLifecycle(builder);
            }

            public final ScheduledTask.Builder applyLifecycle(ScheduledTask.Builder builder) {
                Intrinsics.checkParameterIsNotNull(builder, "builder");
                return builder.bindLifecycle(lifecycle);
            }
        });
    }

    /**
     * Only sets the flag; without a builder the request still dispatches inline, because the flag
     * is read only once a builder exists.
     */
    public static final <T extends BaseRequest> T asPaused(T receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        receiver.setPaused(true);
        return receiver;
    }
}
