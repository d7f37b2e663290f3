package com.sysatro.bitmap

import com.sysatro.busy.ScheduledTask
import com.sysatro.lifecycle.StateTracker

// Extension functions on requests; Java callers reach them as static methods of RequestExtensionsKt.

fun <T : BaseRequest> T.asLight(): T {
    // Creates the builder if needed, so this call alone makes the request schedulable.
    getOrCreateBuilder().setTaskType(ScheduledTask.ThreadType.LIGHT)
    return this
}

fun <T : BaseRequest> T.asMain(): T {
    getOrCreateBuilder().setTaskType(ScheduledTask.ThreadType.MAIN)
    return this
}

/**
 * The builder returned by block replaces the stored one; returning null leaves no builder, and
 * run then dispatches inline.
 */
fun <T : BaseRequest> T.configure(block: (ScheduledTask.Builder) -> ScheduledTask.Builder?): T {
    builder = block(getOrCreateBuilder())
    return this
}

/**
 * The builder that bindLifecycle returns becomes the stored builder, through configure.
 */
fun <T : BaseRequest> T.withLifecycle(lifecycle: StateTracker): T {
    return configure { builder -> builder.setGroup(lifecycle) }
}

/**
 * Only sets the flag; without a builder the request still dispatches inline, because the flag
 * is read only once a builder exists.
 */
fun <T : BaseRequest> T.asPaused(): T {
    isPaused = true
    return this
}
