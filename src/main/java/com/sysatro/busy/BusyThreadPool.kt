package com.sysatro.busy

import java.util.concurrent.BlockingQueue
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Pool behind BusyExecutor: before a worker runs a task it asks [shouldSkip]; a task that is to be
 * skipped is cancelled there, so its FutureTask.run returns without running the work.
 */
abstract class BusyThreadPool(
    corePoolSize: Int,
    maximumPoolSize: Int,
    keepAliveTime: Long,
    unit: TimeUnit,
    workQueue: BlockingQueue<Runnable>,
    threadFactory: ThreadFactory
) : ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory) {

    abstract fun shouldSkip(t: Thread, r: Runnable): Boolean

    override fun beforeExecute(t: Thread, r: Runnable) {
        super.beforeExecute(t, r)
        if (shouldSkip(t, r) && r is FutureTask<*>) {
            r.cancel(false)
        }
    }
}
