/*
 * Routes prioritized future tasks to one of three places: a serial queue drained on a background
 * HandlerThread, a serial queue drained on the main looper, or a thread pool fed by a three-lane
 * priority task queue with per-type concurrency limits. On the two handler paths, enqueue adds the
 * task to a PriorityBlockingQueue and posts one message. Each message polls a single task, and
 * after that task runs, an after-task hook reports completion and keeps a message pending while
 * tasks remain. The pool's shouldSkip and afterExecute hooks use the same listener queries by task
 * id as the handler paths.
 */
package com.sysatro.busy

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import com.sysatro.busy.ScheduledTask.ThreadType as TaskType
import com.sysatro.busy.PriorityTaskQueue.QueueAdapter
import java.util.concurrent.BlockingQueue
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class BusyExecutor(
    processorCount: Int,
    private val lightLimit: Int,
    keepAliveTime: Long,
    unit: TimeUnit,
    threadFactory: ThreadFactory
) {

    /**
     * Truncated half of lightLimit, e.g. lightLimit 5 gives 2.
     */
    private val mediumLimit = (lightLimit * 0.5).toInt()
    /**
     * Leaves two processors free but never drops below 2: 8 processors give 6, and 3 give 2.
     */
    private val heavyLimit = max(2, processorCount - 2)

    private val executor: BusyThreadPool

    /**
     * Each lock guards lazy creation of its handler and also serializes adding to its queue with
     * posting or pruning its messages, so the queue contents and pending messages stay in step.
     */
    private val mainLock = Any()
    private val logicLock = Any()
    /**
     * Set true for the span of a handler message, from the poll until the task's after-hook
     * finishes.
     */
    private val mainBusy = AtomicBoolean()
    private val logicBusy = AtomicBoolean()
    private val mainQueue = PriorityBlockingQueue<Runnable>()
    private val logicQueue = PriorityBlockingQueue<Runnable>()
    private val mLogicHandler: Handler by lazy(logicLock) {
        val handlerThread = HandlerThread("Busy-Logic", Process.THREAD_PRIORITY_BACKGROUND)
        handlerThread.start()

        object : Handler(handlerThread.looper) {
            override fun handleMessage(msg: Message) {
                logicBusy.set(true)

                // One task per message. Extra messages beyond the queued tasks find the queue
                // empty and only clear the busy flag.
                val runnable = logicQueue.poll()
                if (runnable != null && !checkLogicCancelled(runnable)) {
                    var thrown: Throwable? = null
                    try {
                        // Clears any interrupt status left on the looper thread before the task,
                        // and again in finally after it, so one task's interrupt does not carry
                        // into the next.
                        Thread.interrupted()
                        runnable.run()
                    } catch (e: RuntimeException) {
                        thrown = e
                        throw e
                    } catch (e: Error) {
                        thrown = e
                        throw e
                    } catch (t: Throwable) {
                        // Checked throwables are wrapped in Error so they can be rethrown from
                        // handleMessage. They propagate out of the looper only after the finally
                        // block has run.
                        thrown = t
                        throw Error(t)
                    } finally {
                        Thread.interrupted()
                        // Reports completion and re-arms or prunes the message queue before the
                        // busy flag is cleared.
                        afterLogicTask(runnable, thrown)
                        logicBusy.set(false)
                    }
                } else {
                    logicBusy.set(false)
                }
            }
        }
    }

    private val mMainHandler: Handler by lazy(mainLock) {
        // Uses the same one-task-per-message protocol as the logic handler, but runs on the main
        // looper.
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                mainBusy.set(true)

                val runnable = mainQueue.poll()
                if (runnable != null && !checkMainCancelled(runnable)) {
                    var thrown: Throwable? = null
                    try {
                        Thread.interrupted()
                        runnable.run()
                    } catch (e: RuntimeException) {
                        thrown = e
                        throw e
                    } catch (e: Error) {
                        thrown = e
                        throw e
                    } catch (t: Throwable) {
                        thrown = t
                        throw Error(t)
                    } finally {
                        Thread.interrupted()
                        afterMainTask(runnable, thrown)
                        mainBusy.set(false)
                    }
                } else {
                    mainBusy.set(false)
                }
            }
        }
    }

    /**
     * Optional. While it is null, no task is skipped and completions go unreported.
     */
    private var listener: StageListener? = null

    /**
     * Three lanes: heavy tasks use index 2, medium tasks use 1, and every other type uses 0.
     * Limits per type come from the fields above, and unlisted types use lightLimit.
     */
    private val taskQueue = PriorityTaskQueue<PriorityFutureTask<*>>(object : QueueAdapter() {
        override fun queueIndexFor(taskType: TaskType): Int {
            return when (taskType) {
                TaskType.HEAVY -> 2
                TaskType.MEDIUM -> 1
                else -> 0
            }
        }

        override fun concurrencyLimit(taskType: TaskType): Int {
            return when (taskType) {
                TaskType.HEAVY -> heavyLimit
                TaskType.MEDIUM -> mediumLimit
                TaskType.LIGHT -> lightLimit
                else -> lightLimit
            }
        }

        override fun queueCount(): Int {
            return 3
        }
    })

    init {
        // Core size is a quarter of the processor count but at least 2, e.g. 16 processors give 4
        // and 4 give 2. The maximum size is unbounded.
        executor = object : BusyThreadPool(
            max(2, processorCount / 4),
            Int.MAX_VALUE,
            keepAliveTime,
            unit,
            taskQueue as BlockingQueue<Runnable>,
            threadFactory
        ) {
            override fun shouldSkip(t: Thread, r: Runnable): Boolean {
                return checkLogicCancelled(r as PriorityFutureTask<*>)
            }

            override fun afterExecute(r: Runnable, t: Throwable?) {
                // Reports each finished pool task to the listener, whether or not it threw.
                signalTaskDone((r as PriorityFutureTask<*>).taskId)
            }
        }
    }

    fun setListener(listener: StageListener?) {
        this.listener = listener
    }

    fun enqueue(command: PriorityFutureTask<*>): Boolean {
        // Logic takes precedence over main if a task reports both, and everything else goes to the
        // pool. Every branch returns true.
        return if (command.isLogic()) {
            synchronized(logicLock) {
                logicQueue.add(command)
                mLogicHandler.sendMessage(mLogicHandler.obtainMessage(0, null))
            }
            true
        } else if (command.isMain()) {
            synchronized(mainLock) {
                mainQueue.add(command)
                mMainHandler.sendMessage(mMainHandler.obtainMessage(0, null))
            }
            true
        } else {
            executor.execute(command)
            true
        }
    }

    fun dispatch(command: AsyncJob<*, *, *>) {
        // Jobs are started and enqueued on the main thread; from other threads the call is posted there
        if (BusyManager.isMainThread()) {
            // The job is started before its future is queued, so start runs before any executor
            // sees the task.
            command.start()
            enqueue(command.getFuture())
        } else {
            BusyManager.postFunction {
                dispatch(command)
            }
        }
    }

    fun remove(task: Runnable): Boolean {
        if ((task as PriorityFutureTask<*>).isLogic()) {
            // A task its handler has already polled is no longer in the queue, so the lookup falls
            // through to the pool's remove.
            if (logicQueue.remove(task)) {
                return true
            }
        } else if (task.isMain()) {
            if (mainQueue.remove(task)) {
                return true
            }
        }
        return executor.remove(task)
    }

    private fun checkLogicCancelled(runnable: Runnable): Boolean {
        return queryCancelled((runnable as PriorityFutureTask<*>).taskId)
    }

    private fun afterLogicTask(runnable: Runnable, thrown: Throwable?) {
        signalTaskDone((runnable as PriorityFutureTask<*>).taskId)
        synchronized(logicLock) {
            // When the queue is empty, leftover messages are dropped so no handler pass runs for
            // nothing. Otherwise at least one message is kept pending to pick up the next task.
            if (logicQueue.isEmpty()) {
                mLogicHandler.removeMessages(0)
            } else if (!mLogicHandler.hasMessages(0)) {
                mLogicHandler.sendMessage(mLogicHandler.obtainMessage(0, null))
            }
        }
    }

    private fun checkMainCancelled(runnable: Runnable): Boolean {
        return queryCancelled((runnable as PriorityFutureTask<*>).taskId)
    }

    private fun afterMainTask(runnable: Runnable, thrown: Throwable?) {
        signalTaskDone((runnable as PriorityFutureTask<*>).taskId)
        synchronized(mainLock) {
            if (mainQueue.isEmpty()) {
                mMainHandler.removeMessages(0)
            } else if (!mMainHandler.hasMessages(0)) {
                mMainHandler.sendMessage(mMainHandler.obtainMessage(0, null))
            }
        }
    }

    private fun signalTaskDone(id: Int) {
        listener?.onAccepted(id)
    }

    private fun queryCancelled(id: Int): Boolean {
        // Returns the listener's canAccept answer for the id, or false when there is no listener.
        return listener?.canAccept(id) ?: false
    }

    companion object
}
