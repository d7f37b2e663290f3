package com.sysatro.cache;

import b.f.b.k;

import com.sysatro.busy.ScheduledTask;
import com.sysatro.lifecycle.StateTracker;

/**
 * Each helper changes only the cache settings builder and returns the same receiver, so calls can
 * be chained.
 */
public final class RequestOptionsKt {
    public static final <T extends Request2.Builder> T applyDefaults(T receiver) {
        k.j(receiver, "receiver$0");
        receiver.getCacheSettingsBuilder().applyDefaults();
        return receiver;
    }

    public static final <T extends Request2.Builder> T bindLifecycle(T receiver, StateTracker lifecycle) {
        k.j(receiver, "receiver$0");
        k.j(lifecycle, "lifecycle");
        receiver.getCacheSettingsBuilder().setLifecycle(lifecycle);
        return receiver;
    }

    public static final <T extends Request2.Builder> T setTaskType(T receiver, ScheduledTask.ThreadType taskType) {
        k.j(receiver, "receiver$0");
        k.j(taskType, "taskType");
        receiver.getCacheSettingsBuilder().setThreadType(taskType);
        return receiver;
    }
}
