/*
 * Helpers that change a LoadRequest.Builder's cache settings builder and return the same builder.
 * Because they return type T, calls can be chained without losing the builder's subtype. Each
 * helper rejects null arguments before changing anything.
 */
package com.sysatro.cache;

import kotlin.jvm.internal.Intrinsics;

import com.sysatro.busy.ScheduledTask;
import com.sysatro.lifecycle.StateTracker;

public final class RequestOptionsKt {
    public static final <T extends LoadRequest.Builder> T applyDefaults(T receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        receiver.getCacheSettingsBuilder().applyDefaults();
        return receiver;
    }

    public static final <T extends LoadRequest.Builder> T bindLifecycle(T receiver, StateTracker lifecycle) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        Intrinsics.checkParameterIsNotNull(lifecycle, "lifecycle");
        receiver.getCacheSettingsBuilder().setLifecycle(lifecycle);
        return receiver;
    }

    /**
     * Forwards to the settings builder's setThreadType.
     */
    public static final <T extends LoadRequest.Builder> T setTaskType(T receiver, ScheduledTask.ThreadType taskType) {
        Intrinsics.checkParameterIsNotNull(receiver, "receiver$0");
        Intrinsics.checkParameterIsNotNull(taskType, "taskType");
        receiver.getCacheSettingsBuilder().setThreadType(taskType);
        return receiver;
    }
}
