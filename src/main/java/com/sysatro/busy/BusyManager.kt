/*
 * Schedules app work onto a shared thread pool: each submit or post helper builds a ScheduledTask,
 * and enqueue records it in the task table, applies the ALONE_* rules for tasks that carry a
 * message code, and either dispatches it at once or parks it on a background Handler thread until
 * its delay passes. runTask wraps the work in a PriorityFutureTask and copies priority and
 * metadata into it. submitNext then hands it to BusyExecutor, unless a GROUP-mode code already has
 * maxConcurrency tasks running, in which case the task waits in that code's priority queue.
 * taskCallback is registered as the executor's listener. Its onAccepted, also called directly when
 * a task is dropped or cancelled, clears every table entry for the task and starts the next queued
 * task of the same code. Tasks bound to a Context carry a StateTracker whose phase decides whether
 * runTask proceeds, and four SparseArrays, each behind its own ReentrantLock, hold the shared
 * state.
 */
package com.sysatro.busy

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.SparseArray
import com.sysatro.lifecycle.LifecycleTracker
import com.sysatro.lifecycle.StateTracker
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** 调度器单例：负责任务的入队、分组调度与取消。 */
object BusyManager {

    private const val TAG = "Busy"
    /**
     * Used as the name of the ThreadGroup that every BusyThreadFactory creates.
     */
    private var busyTag = TAG

    /**
     * Makes the STARTED-phase removal in handleTaskState run one call at a time.
     */
    private val mLock = Any()

    /** 延迟调度线程：独立线程在到点后投递任务。 */
    private val delayHandler: Handler by lazy {
        // Because the handler is lazy, this thread starts on the first delayed enqueue or the
        // first cancelTask, whichever comes first.
        val handlerThread = HandlerThread("Busy-Delay")
        handlerThread.start()
        object : Handler(handlerThread.looper) {
            override fun handleMessage(msg: Message) {
                // 消息体即任务本身，任务已被移除时不再分发。
                val task = msg.obj as ScheduledTask
                // A task that cancelTask or onAccepted removed from the table while its delay was
                // pending is ignored here.
                getTask(task.taskId) ?: return
                // Dispatch continues only if the task can still move to stage 3, the same step
                // enqueue takes for tasks with no delay.
                if (!task.advanceStage(3)) {
                    return
                }
                runTask(task)
            }
        }
    }

    /** 任务表：按任务 ID 存放全部已入队任务。 */
    private val tasks = SparseArray<ScheduledTask>()
    private val tasksLock = ReentrantLock()

    /**
     * For each message code, holds the IDs of registered tasks; an empty set is deleted, so a
     * non-null entry always has at least one ID.
     */
    private val groupTaskIds = SparseArray<MutableSet<Int>>()
    private val groupTaskIdsLock = ReentrantLock()

    /** 组内运行槽位：用 Set 记录正在运行的任务 ID。 */
    private val runningGroupIds = SparseArray<MutableSet<Int>>()
    private val runningGroupIdsLock = ReentrantLock()

    /**
     * For each GROUP-mode message code, holds the futures that wait for a free concurrency slot,
     * in PriorityBlockingQueue order.
     */
    private val groupQueues = SparseArray<PriorityBlockingQueue<PriorityFutureTask<*>>>()
    private val groupQueuesLock = ReentrantLock()

    /**
     * 任务完成回调：回收任务并释放组内占用。
     *
     * 1、移除任务表与组内登记。
     * 2、有组时释放运行槽位，并从等待队列拉起下一个任务。
     * 3、从组等待队列移除该任务。
     */
    private val taskCallback = object : StageListener {
        // Returns true when the task's tracker has left INITIAL or when the task cannot move to
        // stage 5; it returns false only when the task is in the table, is in INITIAL or unbound,
        // and reached stage 5 here. Unknown IDs give false.
        override fun canAccept(taskId: Int): Boolean {
            val task = getTask(taskId) ?: return false
            val tracker = task.group
            if (tracker != null && tracker.getPhase() != StateTracker.Phase.InitialPhase.INITIAL) {
                return true
            }
            if (!task.advanceStage(5)) {
                return true
            }
            return false
        }

        override fun onAccepted(taskId: Int) {
            // removeTaskById returns null on a second call for the same ID, so a task that is both
            // cancelled and reported again releases its group slot and starts a successor only
            // once.
            val task = removeTaskById(taskId) ?: return
            task.advanceStage(7)

            // 1、先按 taskId 清理组内登记。
            removeGroupTaskIdEntry(task.msgCode, task.taskId)

            if (!task.hasMsgCode()) {
                return
            }

            // 2、解除组内并发占用，再从等待队列拉起下一个任务。
            removeRunningGroupEntry(task.msgCode, task.taskId)
            // The running slot is freed before the poll, so resolveGroupTask can see a count below
            // maxConcurrency when it runs the polled task.
            startNextGroupTask(task)

            // 3、从组等待队列移除该任务。
            removeGroupQueued(task)
        }
    }

    /**
     * Passes the processor count and the larger of 8 and four times that count; for example, 4
     * processors give 4 and 16, and 1 processor gives 1 and 8.
     */
    private val executor: BusyExecutor = run {
        val availableProcessors = Runtime.getRuntime().availableProcessors()
        val maxThreadNum = Math.max(8, availableProcessors * 4)
        BusyExecutor(availableProcessors, maxThreadNum,
            40L, TimeUnit.SECONDS, BusyThreadFactory()).apply {
            setListener(taskCallback)
        }
    }

    /** 初始化入口：注册生命周期监听。 */
    fun init(application: Application) {
        LifecycleTracker.INSTANCE.register(application)
    }

    /** Java 侧发送 Runnable。 */
    fun post(r: Runnable): Int {
        // Delay 0 makes enqueue skip the delay handler and dispatch on the calling thread's path.
        return postDelayed(r, 0)
    }

    /** Java 侧延迟发送 Runnable。 */
    fun postDelayed(r: Runnable, delay: Long): Int {
        return submitRunnable(delay) {
            r.run()
        }
    }

    /**
     * 使用 Kotlin lambda 发送任务。
     *
     * 说明：
     * 1、仅在传入 context 时才绑定生命周期。
     * 2、延迟单位为毫秒。
     */
    fun submitRunnable(
        delay: Long = 0,
        context: Context? = null,
        r: () -> Unit,
    ): Int {
        // The tracker is created only when a Context is given; without it, runTask and canAccept
        // never check a lifecycle phase for this task.
        val builder = ScheduledTask.Builder()
        builder.setAction(r)
        builder.setDelay(delay, TimeUnit.MILLISECONDS)
            .setGroup(
                if (context != null) StateTracker().bindContext(context) else null
            )
        builder.setLight()
        return enqueue(builder.build())
    }

    /**
     * 提交异步任务，可带延迟与上下文。
     *
     * 形式：submitTask(任务对象) -> 任务标识。
     */
    fun submitTask(
        r: AsyncJob<*, *, *>,
        delay: Long = 0,
        context: Context? = null,
    ): Int {
        val builder = ScheduledTask.Builder()
        // The async job is stored instead of a runnable, so runTask, cancelTask and the
        // group-queue helpers use job.future rather than wrapping a Runnable.
        builder.setAsyncTask(r)
            .setDelay(delay, TimeUnit.MILLISECONDS)
            .setGroup(
                if (context != null) StateTracker().bindContext(context) else null
            )
        builder.setMedium()
        return enqueue(builder.build())
    }

    /**
     * 立即提交任务（无上下文）。
     *
     * 形式：submitTaskNow(任务对象) -> 任务标识。
     */
    fun submitTaskNow(r: AsyncJob<*, *, *>): Int {
        // Same as submitTask with no delay and no Context.
        return submitTask(r, 0)
    }

    /** Kotlin 侧发送函数，走 submitRunnableAlt。 */
    fun postFunction(r: () -> Unit): Int {
        // Unlike post, this goes through the setMainThread builder path.
        return submitRunnableAlt(0, null, r)
    }

    /** Java 侧发送 Runnable，走 submitRunnableAlt。 */
    fun postLowPriority(r: Runnable): Int {
        return postDelayedAlt(r, 0)
    }

    /** Java 侧延迟发送 Runnable，走 submitRunnableAlt。 */
    fun postDelayedAlt(r: Runnable, delay: Long): Int {
        return submitRunnableAlt(delay) {
            r.run()
        }
    }

    /** 以 setMainThread 方式提交 lambda。 */
    fun submitRunnableAlt(
        delay: Long = 0,
        context: Context? = null,
        r: () -> Unit,
    ): Int {
        val builder = ScheduledTask.Builder()
        builder.setAction(r)
        builder.setDelay(delay, TimeUnit.MILLISECONDS)
            .setGroup(
                if (context != null) StateTracker().bindContext(context) else null
            )
        // This is the only builder flag that differs from submitRunnable.
        builder.setMainThread()
        return enqueue(builder.build())
    }

    /** 主线程执行函数，若当前已在主线程则直接执行。 */
    fun runFunctionOnMain(r: () -> Unit): Int {
        return runOrPost(Runnable { r() })
    }

    /** 已在主线程直接跑并返回 0，否则交给 postLowPriority。 */
    fun runOrPost(r: Runnable): Int {
        // Runs inline on the main looper's thread and returns 0 with no task table entry. Any
        // other thread gets a real task ID from postLowPriority.
        return if (isMainThread()) {
            r.run()
            0
        } else {
            postLowPriority(r)
        }
    }

    /**
     * 入队调度任务：校验、登记并按延迟分发。
     *
     * 缺少可执行体时抛出异常。
     */
    fun enqueue(task: ScheduledTask): Int {
        // Throws when the task has neither a runnable nor an async job; returns early when the
        // task's stage is not 1.
        if (isTaskDone(task)) {
            return task.taskId
        }

        // 记录任务映射，便于取消与去重。
        putTask(task.taskId, task)

        // A task dropped by an ALONE rule still returns its ID, but it has already been removed
        // from the table by onAccepted.
        if (handleAloneTask(task)) {
            return task.taskId
        }

        if (!task.advanceStage(2)) {
            return task.taskId
        }

        // Zero or negative delays take the immediate branch. A positive delay makes the message
        // object the task itself, which lets cancelTask remove it by token.
        if (task.delayMillis > 0) {
            // 延迟任务交给延迟线程，到点后再分发。
            val message = getDelayHandler().obtainMessage(0, task)
            getDelayHandler().sendMessageDelayed(message, task.delayMillis)
        } else {
            // 立即任务直接进入分发流程。
            if (!task.advanceStage(3)) {
                return task.taskId
            }
            runTask(task)
        }
        return task.taskId
    }

    private fun isTaskDone(task: ScheduledTask): Boolean {
        val runnable = task.runnable
        val taskRunnable = task.asyncTask
        if (runnable == null && taskRunnable == null) {
            // Both stage steps are taken before the throw, so the task is left at stage 7 even
            // though enqueue never records it.
            task.advanceStage(6)
            task.advanceStage(7)
            throw NullPointerException(
                "task.runnable() == null && task.taskRunnable() == null"
            )
        }
        // Any stage other than 1 means the task is not fresh. Enqueuing an already submitted task
        // returns its ID and moves it to stages 6 and 7.
        if (task.stage != 1) {
            task.advanceStage(6)
            task.advanceStage(7)
            return true
        }
        return false
    }

    /**
     * Returns true when an ALONE rule drops the new task, which then skips dispatch; tasks without
     * a message code always pass.
     */
    private fun handleAloneTask(task: ScheduledTask): Boolean {
        if (task.hasMsgCode()) {
            when (task.msgType) {
                ScheduledTask.ExecutionMode.ALONE_LIFE -> {
                    // The check and the first registration share one lock hold, so of two
                    // concurrent ALONE_LIFE tasks with the same code, only one can register. For
                    // example, if code 7 has task 12 registered, a new code-7 task is dropped
                    // until onAccepted removes 12.
                    val groupTaskIds = groupTaskIdsLock.withLock {
                        copyGroupTaskIds(task.msgCode).also {
                            if (it == null) addGroupTask(task.msgCode, task.taskId)
                        }
                    }
                    if (groupTaskIds != null) {
                        task.advanceStage(6)
                        taskCallback.onAccepted(task.taskId)
                        return true
                    }
                }

                ScheduledTask.ExecutionMode.ALONE_QUEUE -> {
                    val groupTaskIds = copyGroupTaskIds(task.msgCode)
                    // A new task is dropped when any registered task of the same code has stage
                    // below 5; tasks missing from the table are skipped.
                    if (groupTaskIds != null && groupTaskIds.isNotEmpty()) {
                        for (taskId in groupTaskIds) {
                            val taskInGroup = getTask(taskId)
                            if (taskInGroup != null) {
                                // 组内已有 stage 小于 5 的任务时，丢弃新任务。
                                if (taskInGroup.stage < 5) {
                                    task.advanceStage(6)
                                    taskCallback.onAccepted(task.taskId)
                                    return true
                                }
                            }
                        }
                    }
                }

                ScheduledTask.ExecutionMode.ALONE_QUEUE_NEW -> {
                    // This is the reverse of ALONE_QUEUE: older tasks with stage below 5 are moved
                    // to stage 6 and released through onAccepted, and the new task continues.
                    val groupTaskIds = copyGroupTaskIds(task.msgCode)
                    if (groupTaskIds != null && groupTaskIds.isNotEmpty()) {
                        for (taskId in groupTaskIds) {
                            val taskInGroup = getTask(taskId)
                            if (taskInGroup != null) {
                                // 回收组内 stage 小于 5 的旧任务，保留最新任务。
                                if (taskInGroup.stage < 5) {
                                    taskInGroup.advanceStage(6)
                                    taskCallback.onAccepted(taskInGroup.taskId)
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
            // 未被拦截时登记组内任务。
            addGroupTask(task.msgCode, task.taskId)
        }
        return false
    }

    /** Java 侧取消接口：默认允许中断。 */
    fun cancel(taskId: Int) {
        cancelTask(taskId, true)
    }

    /**
     * 取消任务实现：从执行器移除并推进任务状态。
     *
     * stage 小于 5 时立即回收任务。
     */
    fun cancelTask(taskId: Int, mayInterrupt: Boolean) {
        val task = getTask(taskId) ?: return
        // Removes the pending delayed message whose obj is this task, so a cancelled delayed task
        // does not reach runTask.
        getDelayHandler().removeCallbacksAndMessages(task)

        val job = task.asyncTask
        if (job != null) {
            job.cancel(mayInterrupt)
            executor.remove(job.future)
        } else {
            val r = task.runnable
            // A plain runnable is a PriorityFutureTask only after runTask has wrapped it; before
            // that, only the stage change below applies.
            if (r is PriorityFutureTask<*>) {
                r.cancel(mayInterrupt)
                executor.remove(r)
            }
        }
        var snapshot: Int
        // The stage is read just before it is moved to 6. Only a task whose earlier stage was
        // below 5 is released through onAccepted here.
        synchronized(task) {
            snapshot = task.stage
            task.advanceStage(6)
        }
        if (snapshot < 5) {
            taskCallback.onAccepted(taskId)
        }
    }

    private fun runTask(task: ScheduledTask) {
        // 生命周期不在初始阶段时交给 handleTaskState 处理。
        val tracker = task.group
        // When the tracker is not INITIAL, the task keeps stage 3 and waits; dispatchById in
        // INITIAL later reenters runTask through handleTaskState.
        if (tracker != null) {
            val phase = tracker.getPhase()
            if (phase != StateTracker.Phase.InitialPhase.INITIAL) {
                handleTaskState(task)
                return
            }
        }

        // 取得已有的 future，普通 Runnable 则包装后写回任务。
        var future: PriorityFutureTask<*>? = null
        val job = task.asyncTask
        // An async job whose future is still null falls through to the runnable branch.
        val existingFuture = job?.future
        if (job != null && existingFuture != null) {
            future = existingFuture
        } else {
            val r = task.runnable
            if (r != null) {
                future = r as? PriorityFutureTask<*>
                if (future == null) {
                    future = PriorityFutureTask<Any?>(r, null)
                    // The wrapper is written back so that cancelTask, enqueueGroup and
                    // removeGroupQueued later find the same PriorityFutureTask through task.runnable.
                    // Without it, removing the task from the executor or queue would miss.
                    task.runnable = future
                }
            }
        }
        if (future == null) {
            throw NullPointerException(
                "task.runnable() == null && task.taskRunnable() == null"
            )
        }
        // Priority and ID must be on the future before it is queued, because pollGroup maps
        // futures back to tasks by taskId.
        prepareFuture(future, task)
        // A task that cannot move to stage 4, for example one already cancelled, is prepared but
        // never submitted.
        if (!task.advanceStage(4)) {
            return
        }
        submitNext(task)
    }

    private fun submitNext(task: ScheduledTask) {
        // 按组内并发上限取得可提交的任务，超出上限时进入等待队列。
        val resolved = resolveGroupTask(task) ?: return

        val job = resolved.asyncTask
        if (job != null) {
            executor.dispatch(job)
            return
        }

        // runTask always stores a PriorityFutureTask in runnable, so only a task that never went
        // through it would be skipped here.
        val future = resolved.runnable as? PriorityFutureTask<*>
        if (future != null) {
            executor.enqueue(future)
        }
    }

    private fun prepareFuture(future: PriorityFutureTask<*>, task: ScheduledTask) {
        // 把任务的优先级、类型、ID 与名称写入 future。
        if (task.isAtFront) {
            future.markUrgent()
        } else if (task.isExclusive) {
            future.markDelayed()
        } else {
            future.setSequence(task.priority.toLong())
        }
        future.setRethrowOnError(task.isSequential)
        future.taskType = task.taskType
        future.taskId = task.taskId
        future.setName(task.name)
    }

    private fun getTask(taskId: Int): ScheduledTask? {
        // Each table helper takes tasksLock only for its own call, so a value read here can be
        // removed by another thread right after.
        tasksLock.withLock {
            return tasks.get(taskId)
        }
    }

    private fun removeTaskById(taskId: Int): ScheduledTask? {
        tasksLock.withLock {
            val task = tasks.get(taskId)
            if (task != null) {
                tasks.remove(taskId)
            }
            return task
        }
    }

    private fun putTask(taskId: Int, task: ScheduledTask) {
        tasksLock.withLock {
            tasks.put(taskId, task)
        }
    }

    private fun addGroupTask(msgCode: Int, taskId: Int) {
        groupTaskIdsLock.withLock {
            val sets = groupTaskIds
            var set = sets.get(msgCode)
            if (set == null) {
                set = HashSet()
                sets.put(msgCode, set)
            }
            set.add(taskId)
        }
    }

    private fun copyGroupTaskIds(msgCode: Int): List<Int>? {
        groupTaskIdsLock.withLock {
            val set = groupTaskIds.get(msgCode) ?: return null
            return ArrayList(set)
        }
    }

    /**
     * Returns whether the ID was present; the code's entry is dropped once its set is empty, which
     * ALONE_LIFE relies on.
     */
    private fun removeGroupTaskIdEntry(msgCode: Int, taskId: Int): Boolean {
        groupTaskIdsLock.withLock {
            val set = groupTaskIds.get(msgCode)
            if (set != null) {
                val removed = set.remove(taskId)
                if (set.isEmpty()) {
                    groupTaskIds.remove(msgCode)
                }
                return removed
            }
            return false
        }
    }

    private fun addRunningGroupTask(msgCode: Int, taskId: Int) {
        runningGroupIdsLock.withLock {
            val sets = runningGroupIds
            var set = sets.get(msgCode)
            if (set == null) {
                set = HashSet()
                sets.put(msgCode, set)
            }
            set.add(taskId)
        }
    }

    /**
     * Counts the task IDs marked running for the code; a code with no entry counts as 0.
     */
    private fun countRunningGroup(msgCode: Int): Int {
        runningGroupIdsLock.withLock {
            val set = runningGroupIds.get(msgCode)
            return set?.size ?: 0
        }
    }

    private fun removeRunningGroupEntry(msgCode: Int, taskId: Int): Boolean {
        runningGroupIdsLock.withLock {
            val set = runningGroupIds.get(msgCode)
            if (set != null) {
                val removed = set.remove(taskId)
                if (set.isEmpty()) {
                    runningGroupIds.remove(msgCode)
                }
                return removed
            }
            return false
        }
    }

    /**
     * Requires a future, which runTask creates; the contains check keeps a task that is resolved
     * again from being queued twice.
     */
    private fun enqueueGroup(task: ScheduledTask) {
        groupQueuesLock.withLock {
            var queue = groupQueues.get(task.msgCode)
            if (queue == null) {
                queue = PriorityBlockingQueue()
                groupQueues.put(task.msgCode, queue)
            }
            val job = task.asyncTask
            var future = job?.future
            if (job == null || future == null) {
                val r = task.runnable
                future = r as? PriorityFutureTask<*>
            }
            if (future == null) {
                throw NullPointerException(
                    "task.runnable() == null && task.taskRunnable() == null"
                )
            }
            if (!queue.contains(future)) {
                queue.add(future)
            }
        }
    }

    /**
     * Only GROUP-mode tasks are ever queued, so other modes return false without taking the lock.
     */
    private fun removeGroupQueued(task: ScheduledTask): Boolean {
        if (task.hasMsgCode() && task.msgType == ScheduledTask.ExecutionMode.GROUP) {
            groupQueuesLock.withLock {
                val queue = groupQueues.get(task.msgCode) ?: return false
                val job = task.asyncTask
                var future = job?.future
                if (job == null || future == null) {
                    val r = task.runnable
                    future = r as? PriorityFutureTask<*>
                }
                val removed = future != null && queue.remove(future)
                if (queue.isEmpty()) {
                    groupQueues.remove(task.msgCode)
                }
                return removed
            }
        }
        return false
    }

    /**
     * Returns null for an empty queue, and also when the polled future's task is no longer in the
     * table; in that case the future is still taken off the queue.
     */
    private fun pollGroup(msgCode: Int): ScheduledTask? {
        groupQueuesLock.withLock {
            val queue = groupQueues.get(msgCode) ?: return null
            val polled = queue.poll()
            if (queue.isEmpty()) {
                groupQueues.remove(msgCode)
            }
            if (polled != null) {
                return getTask(polled.taskId)
            }
            return null
        }
    }

    private fun peekGroup(msgCode: Int): ScheduledTask? {
        groupQueuesLock.withLock {
            val queue = groupQueues.get(msgCode) ?: return null
            val peeked = queue.peek()
            if (peeked != null) {
                return getTask(peeked.taskId)
            }
            return null
        }
    }

    /**
     * All nested helpers take groupQueuesLock again, which works because it is a ReentrantLock.
     * Non-GROUP tasks pass straight through.
     */
    private fun resolveGroupTask(task: ScheduledTask): ScheduledTask? {
        if (task.hasMsgCode() && task.msgType == ScheduledTask.ExecutionMode.GROUP) {
            groupQueuesLock.withLock {
                // If others are already waiting, the new task joins the queue first so that queue
                // order picks who runs. For example, with maxConcurrency 2 and 2 running, nothing
                // is polled and the task stays queued.
                if (peekGroup(task.msgCode) != null) {
                    enqueueGroup(task)
                    val peeked = peekGroup(task.msgCode)
                    if (peeked == null || countRunningGroup(peeked.msgCode) >= peeked.maxConcurrency) {
                        return null
                    }
                    val polled = pollGroup(peeked.msgCode)
                    if (polled != null) {
                        addRunningGroupTask(polled.msgCode, polled.taskId)
                    }
                    return polled
                }
                // With an empty queue, the task runs directly when a slot is free; otherwise it
                // becomes the first waiter.
                if (countRunningGroup(task.msgCode) >= task.maxConcurrency) {
                    enqueueGroup(task)
                    return null
                }
                addRunningGroupTask(task.msgCode, task.taskId)
                return task
            }
        }
        return task
    }

    private fun startNextGroupTask(task: ScheduledTask) {
        if (task.hasMsgCode()) {
            // The polled task goes back through submitNext, so the concurrency limit is checked
            // again and the task may return to the queue.
            val polled = pollGroup(task.msgCode)
            if (polled != null) {
                submitNext(polled)
            }
        }
    }

    /**
     * 根据任务 ID 按生命周期状态处理任务。
     *
     * 形式：dispatchById(任务标识) -> 无返回。
     */
    fun dispatchById(taskId: Int) {
        // Unknown or already removed IDs are ignored.
        val task = getTask(taskId) ?: return
        handleTaskState(task)
    }

    /**
     * 生命周期回调：统一处理任务状态。
     *
     * 1、INITIAL 阶段补提交任务。
     * 2、STARTED 阶段把 stage 为 4 的任务移出执行器与组等待队列。
     * 3、RESUMED 阶段取消任务。
     */
    private fun handleTaskState(task: ScheduledTask) {
        val tracker = task.group ?: return

        val phase = tracker.getPhase()

        if (phase == StateTracker.Phase.InitialPhase.INITIAL) {
            // Stage 3 tasks still need wrapping and preparation; stage 4 tasks already have a
            // prepared future and only need submitting. Other stages are left alone.
            when (task.stage) {
                3 -> {
                    runTask(task)
                }

                4 -> {
                    submitNext(task)
                }
            }
            return
        }
        if (phase == StateTracker.Phase.StartedPhase.STARTED) {
            synchronized(mLock) {
                // The future is pulled from the executor and the group queue, but the stage stays
                // 4, so a later INITIAL pass through dispatchById resubmits it with submitNext.
                if (task.stage == 4) {
                    val current = getTask(task.taskId) ?: return
                    val job = current.asyncTask
                    if (job != null) {
                        executor.remove(job.future)
                    } else {
                        val r = current.runnable
                        if (r is PriorityFutureTask<*>) {
                            executor.remove(r)
                        }
                    }
                    removeGroupQueued(task)
                }
            }
            return
        }
        if (phase == StateTracker.Phase.ResumedPhase.RESUMED) {
            // Goes through cancel, so interruption is allowed.
            cancel(task.taskId)
        }
    }

    fun isMainThread(): Boolean {
        return Looper.getMainLooper() == Looper.myLooper()
    }

    fun isBusyThread(): Boolean {
        val thread = Thread.currentThread()
        // Only a thread named exactly Busy-Logic matches; names from BusyThreadFactory take the
        // form Busy-<pool>-<n>.
        return "Busy-Logic" == thread.name
    }

    @JvmName("obtainDelayHandler")
    private fun getDelayHandler(): Handler {
        return delayHandler
    }


    /**
     * The factory sets index to the thread's sequence number; the other fields keep their defaults
     * in this code.
     */
    open class BusyThread(
        group: ThreadGroup?,
        runnable: Runnable?,
        name: String?,
        stackSize: Long
    ) : Thread(group, runnable, name, stackSize) {
        var index: Int = 0
        var listener: ScheduledTask.ThreadType? = null
        var cancelled: Boolean = false
        var future: PriorityTaskQueue.WaitNode? = null
    }

    class BusyThreadFactory : ThreadFactory {
        private val group: ThreadGroup
        private val threadNumber: AtomicInteger
        private val namePrefix: String

        /**
         * Each factory takes the next poolCount value, so the first factory names its threads
         * Busy-1-1, Busy-1-2 and so on, and a second factory uses Busy-2-.
         */
        init {
            this.group = ThreadGroup(busyTag)
            group.isDaemon = false
            group.maxPriority = Thread.MAX_PRIORITY
            this.threadNumber = AtomicInteger(1)
            val builder = StringBuilder("Busy-")
            // 线程名前缀带工厂序号
            builder.append(poolCount.getAndIncrement()).append("-")
            this.namePrefix = builder.toString()
        }

        override fun newThread(runnable: Runnable): Thread {
            return createThread(runnable)
        }

        fun createThread(r: Runnable): BusyThread {
            // 1、线程名带自增编号。
            // 2、统一设为非守护线程与普通优先级。
            val andIncrement = threadNumber.getAndIncrement()
            // The same runnable is passed as the Thread target, so super.run in BusyWorkerThread
            // executes it.
            val thread = BusyWorkerThread(
                this, r, andIncrement, group, r, namePrefix + andIncrement, 0L
            )

            run {
                thread.index = andIncrement
            }

            if (thread.isDaemon) {
                thread.isDaemon = false
            }
            if (thread.priority != Thread.NORM_PRIORITY) {
                thread.priority = Thread.NORM_PRIORITY
            }
            return thread
        }

        companion object {
            private val poolCount = AtomicInteger(1)
        }

        class BusyWorkerThread(
            private val factory: BusyThreadFactory,
            private val capturedRunnable: Runnable,
            private val capturedIndex: Int,
            group: ThreadGroup?,
            runnable: Runnable?,
            name: String?,
            stackSize: Long
        ) : BusyThread(
            group,
            runnable,
            name,
            stackSize
        ) {
            override fun run() {
                // Adjust thread priority to background for threads managed by BusyThreadFactory.
                // THREAD_PRIORITY_BACKGROUND = 10
                Process.setThreadPriority(10)
                super.run()
            }
        }
    }
}
