/*
 * Sends work to threads: Runnables go to a guarded handler, and suspend blocks run on the logic
 * scheduler or the IO dispatcher. releaseHandler blocks the handler and clears what it holds;
 * after that, postTask drops new tasks until isBlocked is cleared elsewhere. Each launch returns
 * its Job, which is the only handle for cancelling it because no scope is kept.
 */
package com.syrenor.process

import com.common.unit.GuardedHandler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

//协程分发器
/**
 * The app's coroutine and main-thread task helpers.
 */
object CoroutineHelper {
    private val ioDispatcher: MainCoroutineDispatcher = Dispatchers.Main
    private val logicDispatcher: LogicScheduler = LogicScheduler.INSTANCE
    val asyncDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Default
    /** Blocked by releaseHandler when MainActivity ends; a MainActivity started again in the process unblocks it. */
    val uiHandler: GuardedHandler = GuardedHandler()

    /**
     * The block is set before clearing, so nothing posted afterwards is kept; any exception is
     * swallowed.
     */
    fun releaseHandler() {
        try {
            if (uiHandler != null) {
                uiHandler.isBlocked = true
                uiHandler.removeCallbacksAndMessages(null)
            }
        } catch (ignore: Exception) {
        }
    }

    /**
     * A blocked handler drops the task without queuing it. A delay of 0 or less posts at once,
     * while 300 posts after 300 ms. A null task posts a no-op, and exceptions from the task are
     * printed instead of thrown on the handler's thread.
     */
    fun postTask(delayMillis: Long, task: Runnable?) {
        if (uiHandler != null && !uiHandler.isBlocked) {
            if (delayMillis <= 0) {
                uiHandler.post {
                    try {
                        task?.run()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                uiHandler.postDelayed({
                    try {
                        task?.run()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, delayMillis)
            }
        }
    }

    /**
     * Each call makes a fresh scope on logicDispatcher. The job gets the launched coroutine's
     * context, and its result is discarded.
     */
    fun <T> workOnLogic(job: suspend (CoroutineContext) -> T): Job {
        return CoroutineScope(logicDispatcher).launch {
            job(coroutineContext)
        }
    }

    /**
     * Launched in GlobalScope, so the work is not tied to the caller. The delay runs inside the IO
     * context, and a delayTime of 0 resumes at once.
     */
    fun <T> workAsync(delayTime: Long = 0, job: suspend (CoroutineContext) -> T): Job {
        return GlobalScope.launch {
            withContext(asyncDispatcher) {
                delay(delayTime)
                job(coroutineContext)
            }
        }
    }
}
