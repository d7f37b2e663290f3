/*
 * Holds tasks in several priority sub-queues, choosing a task's sub-queue from its type through
 * the adapter, and hands tasks to worker threads while capping how many tasks of each type run at
 * once. offer adds a task to its sub-queue and, if that type has room, wakes the waiting worker
 * with the smallest index. take and timed poll first release the slot held for the calling
 * thread's previous task. They then pick the best head among sub-queues whose type has room, count
 * it as running and record its type on the thread. Most reads and changes of the sub-queues,
 * waiters and counters happen under one ReentrantLock, and pollBest and hasCapacity expect the
 * caller to hold it.
 */
package com.sysatro.busy

import android.util.SparseArray
import java.util.AbstractQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import com.sysatro.busy.ScheduledTask.ThreadType as TaskType

/**
 * The element bound lets the queue route each task by taskType and order tasks with compare;
 * adapter.queueCount() is read once to size the sub-queue list.
 */
class PriorityTaskQueue<E : PriorityFutureTask<*>>(
    private val adapter: QueueAdapter,
) : AbstractQueue<E>(), BlockingQueue<E> {

    /** 按类型分多条优先级队列，peek 时跨队列择优 */
    private val queues: List<PriorityBlockingQueue<E>> =
        List(adapter.queueCount()) { PriorityBlockingQueue() }

    /**
     * Workers blocked in take or timed poll, ordered by WaitNode.compareTo so that offer wakes the
     * node with the lowest priority value first.
     */
    private val waiters: PriorityBlockingQueue<WaitNode> = PriorityBlockingQueue()
    /**
     * Holds nodes that offer has taken out of waiters and signalled, keyed by priority; the woken
     * thread deletes its entry in its finally block.
     */
    private val waitersByPriority: SparseArray<WaitNode> = SparseArray()
    private val lock = ReentrantLock()

    /** 当前运行中的同类别任务引用计数，按 TaskType 分桶 */
    private val lightCount = AtomicInteger(0)
    private val mediumCount = AtomicInteger(0)
    private val heavyCount = AtomicInteger(0)

    /**
     * Sums the sub-queues under the lock so the total reflects one moment; the lock is reentrant,
     * so drainTo can read size while already holding it.
     */
    override val size: Int
        get() {
            lock.withLock {
                var sum = 0
                queues.forEach { sum += it.size }
                return sum
            }
        }

    override fun offer(e: E): Boolean {
        return lock.withLock {
            val index = adapter.queueIndexFor(e.taskType)
            // The adapter must map every type into 0 until queueCount; otherwise check throws
            // IllegalStateException, and withLock still releases the lock.
            check(index in 0 until adapter.queueCount()) {
                "index $index out of 0..${adapter.queueCount() - 1}"
            }
            queues[index].offer(e)
            // 如果当前 TaskType 有空位，且 waiters 非空，则唤醒队头
            if (hasCapacity(e.taskType)) {
                val currentThread = Thread.currentThread()
                // When the offering thread is a cancelled BusyThread, the task is queued but
                // nobody is woken, so it waits for a later take or poll.
                val shouldSkip =
                    currentThread is BusyManager.BusyThread && currentThread.cancelled
                if (!shouldSkip) {
                    // Only one waiter is woken for the one task added, and polling the node out
                    // here means a second offer signals a different thread.
                    val waiter = waiters.poll()
                    if (waiter != null) {
                        waitersByPriority.put(waiter.priority, waiter)
                        waiter.condition.signal()
                    }
                }
            }
            true
        }
    }

    /**
     * The queue is unbounded, so the timeout is ignored.
     */
    override fun offer(e: E, timeout: Long, unit: TimeUnit): Boolean {
        return offer(e)
    }

    override fun put(e: E) {
        offer(e)
    }

    override fun take(): E? {
        // Callers that are not BusyThreads get null at once, because slot bookkeeping lives on the
        // BusyThread.
        val thread = Thread.currentThread() as? BusyManager.BusyThread ?: return null
        lock.lockInterruptibly()
        try {
            // 释放之前的槽位
            thread.listener?.let {
                // The slot is released before a new task is chosen: with a HEAVY limit of 1, a
                // worker that just finished a HEAVY task could otherwise never pick the next one.
                decrementCount(it)
                thread.listener = null
            }

            // One WaitNode is made per thread and then reused; its priority is the thread's index,
            // so lower-index threads are woken first.
            val waiter = thread.future ?: run {
                val w = WaitNode(thread.index, lock.newCondition())
                thread.future = w
                w
            }

            while (true) {
                val task = pollBest()
                if (task != null) {
                    // Counting under the same lock as the poll stops two workers from both passing
                    // hasCapacity for the last free slot.
                    incrementCount(task.taskType)
                    // 保存类型信息，以便下次 take()/poll() 时释放对应分桶的计数
                    thread.listener = task.taskType
                    return task
                }
                // 挂起此线程，等待新任务
                waiters.put(waiter)
                try {
                    // await releases the lock while waiting; any wakeup loops back to pollBest,
                    // and the thread may wait again.
                    waiter.condition.await()
                } finally {
                    // The finally also runs on InterruptedException, so an interrupted thread is
                    // not left in waiters to be signalled later.
                    waiters.remove(waiter)
                    waitersByPriority.remove(waiter.priority)
                }
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * This untimed poll takes a task without incrementing any type count or touching the caller's
     * listener.
     */
    override fun poll(): E? {
        lock.withLock {
            return pollBest()
        }
    }

    override fun poll(timeout: Long, unit: TimeUnit): E? {
        val thread = Thread.currentThread() as? BusyManager.BusyThread ?: return null
        var nanos = unit.toNanos(timeout)
        lock.lockInterruptibly()
        try {
            // 释放之前的槽位
            thread.listener?.let {
                decrementCount(it)
                thread.listener = null
            }

            val waiter = thread.future ?: run {
                val w = WaitNode(thread.index, lock.newCondition())
                thread.future = w
                w
            }

            while (true) {
                val task: E? = pollBest()
                if (task != null) {
                    incrementCount(task.taskType)
                    // 保存类型信息，以便下次 take()/poll() 时释放对应分桶的计数
                    thread.listener = task.taskType
                    return task
                }
                // awaitNanos returns the time left: with a 100 ms timeout and a wakeup after 30
                // ms, about 70 ms remain for the next wait, and at zero or below the call returns
                // null.
                if (nanos <= 0) return null
                waiters.put(waiter)
                try {
                    nanos = waiter.condition.awaitNanos(nanos)
                } finally {
                    waiters.remove(waiter)
                    waitersByPriority.remove(waiter.priority)
                }
            }
        } finally {
            lock.unlock()
        }
    }

    override fun peek(): E? {
        lock.withLock {
            var best: E? = null
            for (q in queues) {
                val e = q.peek() ?: continue
                // A head replaces best only when compare is below zero, so on ties the earlier
                // sub-queue wins; capacity is not checked here, unlike in pollBest.
                best = if (best == null) e else if (e.compare(best) < 0) e else best
            }
            return best
        }
    }

    /**
     * 遍历所有子队列，返回最优任务（跳过队头任务的 TaskType 已满额的子队列）。
     * 调用方须已持有 `lock`。
     *
     * @return 最优任务，全部为空或满额时返回 null
     */
    private fun pollBest(): E? {
        var bestQueue: PriorityBlockingQueue<E>? = null
        var bestE: E? = null

        for (q in queues) {
            val e = q.peek() ?: continue
            // 队头任务的类别已满，跳过该子队列
            if (!hasCapacity(e.taskType)) continue
            // Only each sub-queue's head is compared, so a sub-queue whose head type is full is
            // skipped even if later tasks in it have room.
            bestE = bestE?.let { if (e.compare(it) < 0) {
                bestQueue = q
                e
            } else {
                it
            }} ?: run {
                bestQueue = q
                e
            }
        }

        // Because the lock is held, poll removes the same head that was peeked.
        return bestQueue?.poll()
    }

    override fun drainTo(c: MutableCollection<in E>, maxElements: Int): Int {
        if (c === this) throw IllegalArgumentException()
        if (maxElements <= 0) return 0
        lock.withLock {
            // The loop goes through pollBest, so it stops early when the remaining heads are at
            // capacity, and it moves tasks without counting them as running.
            val size = size
            val n = minOf(size, maxElements)
            var count = 0
            while (count < n) {
                val e = pollBest() ?: break
                c.add(e)
                count++
            }
            return count
        }
    }

    override fun remainingCapacity(): Int = Int.MAX_VALUE

    override fun iterator(): MutableIterator<E> {
        // Each sub-queue is copied without holding the lock across all of them, and items follow
        // sub-queue order and each queue's array order, not priority.
        val size = size
        val snapshot = ArrayList<Any?>(size)
        for (q in queues) {
            snapshot.addAll(q.toArray())
        }
        return SnapshotIterator(snapshot.toArray())
    }

    override fun toArray(): Array<Any?> {
        val size = size
        val elements = ArrayList<Any?>(size)
        for (q in queues) {
            elements.addAll(q.toArray())
        }
        return elements.toArray()
    }

    override fun drainTo(c: MutableCollection<in E>): Int = drainTo(c, Int.MAX_VALUE)

    /**
     * 原子地检查新任务能否立即被执行：没有已入等待队列但尚未被唤醒的线程、
     * index 小于该 TaskType 的并发上限，且该 TaskType 仍有容量。
     * @param index 与并发上限比较的索引
     * @param newTaskType 新任务的 TaskType
     */
    fun tryAdmit(index: Int, newTaskType: TaskType): Boolean {
        lock.withLock {
            // Any queued waiter makes the result false, so an idle worker gets the task before it
            // is admitted directly.
            val noPendingWaiters = waiters.isEmpty()
            return noPendingWaiters &&
                    index < adapter.concurrencyLimit(newTaskType) &&
                    hasCapacity(newTaskType)
        }
    }

    override fun remove(element: E): Boolean {
        return lock.withLock {
            queues.any { it.remove(element) }
        }
    }

    override fun contains(element: E): Boolean {
        return lock.withLock {
            queues.any { it.contains(element) }
        }
    }

    override fun toString(): String {
        val sb = StringBuffer()
        for (q in queues) sb.append(q.toString())
        return sb.toString()
    }

    override fun clear() {
        lock.withLock { for (q in queues) q.clear() }
    }

    /**
     * Walks a fixed copy; remove deletes the last returned element from the live sub-queues, and a
     * second remove without next throws.
     */
    inner class SnapshotIterator(private val items: Array<Any?>) : MutableIterator<E> {
        private var cursor = 0
        private var lastReturned = -1

        override fun hasNext(): Boolean = cursor < items.size
        override fun next(): E {
            if (cursor >= items.size) throw NoSuchElementException()
            lastReturned = cursor
            @Suppress("UNCHECKED_CAST")
            return items[cursor++] as E
        }
        override fun remove() {
            if (lastReturned < 0) throw IllegalStateException()
            removeSafely(items[lastReturned])
            lastReturned = -1
        }
    }

    class WaitNode(
        val priority: Int,
        val condition: Condition,
    ) : Comparable<WaitNode> {
        /** priority 小优先，用于 PriorityBlockingQueue<WaitNode> 的自然排序 */
        override fun compareTo(other: WaitNode): Int =
            priority - other.priority
    }

    private fun decrementCount(type: TaskType): Int {
        return typeCount(type).decrementAndGet()
    }

    private fun incrementCount(type: TaskType): Int {
        return typeCount(type).incrementAndGet()
    }

    private fun removeSafely(element: Any?) {
        @Suppress("UNCHECKED_CAST")
        remove(element as E)
    }

    /** 检查指定 TaskType 的运行计数是否低于其并发上限。由调用方持有 lock。 */
    private fun hasCapacity(taskType: TaskType): Boolean {
        val count = typeCount(taskType).get()
        // For example, a limit of 2 with 2 running gives false, and with 1 running gives true.
        return count < adapter.concurrencyLimit(taskType)
    }

    /**
     * Types other than the three named fall through to the else branch and share lightCount.
     */
    private fun typeCount(type: TaskType): AtomicInteger = when (type) {
        TaskType.LIGHT -> lightCount
        TaskType.MEDIUM -> mediumCount
        TaskType.HEAVY -> heavyCount
        else -> lightCount
    }

    /** 封装 TaskType → 队列索引 和 TaskType → 并发上限的映射 */
    abstract class QueueAdapter {
        /** 优先级队列数量 */
        abstract fun queueCount(): Int
        /**
         * The result must fall in 0 until queueCount, which offer checks.
         */
        abstract fun queueIndexFor(taskType: TaskType): Int
        /**
         * Compared with the running count in hasCapacity and with the caller's index in tryAdmit.
         */
        abstract fun concurrencyLimit(taskType: TaskType): Int
    }
}
