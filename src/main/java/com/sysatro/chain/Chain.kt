/*
 * Defines the chain node that runs one step and moves the shared ChainData on to the next node.
 * Composing with link builds a new root that holds both sides as children, and advance splices
 * those children into a line just before they run. dispatch loops process on the current thread,
 * while attach either hands a node to BusyManager as a scheduled task or returns it to be run
 * inline. A failure jumps ahead to the next CatchChain, a finished flow jumps to the next
 * InterruptChain, and running off the end of the line calls notifyCancel on the data.
 */
package com.sysatro.chain

import com.sysatro.bitmap.BaseRequest
import com.sysatro.bitmap.asLight
import com.sysatro.bitmap.asMain
import com.sysatro.bitmap.asPaused
import com.sysatro.bitmap.configure
import com.sysatro.busy.BusyManager
import com.sysatro.busy.ScheduledTask
import com.sysatro.lifecycle.StateTracker
import java.util.concurrent.atomic.AtomicInteger

/**
 * 责任链节点：持有一个动作 [block] 与下一节点 [next]，
 * 可通过 [link] 等方法拼接成链后执行。
 */
open class Chain<T, R>(
        val block: (ChainHandle<R>, T) -> R
) : BaseRequest() {

    companion object {
        /**
         * Shared by all chains, so each node gets a distinct id, counting up from 1.
         */
        private val idCounter = AtomicInteger(0)

        fun nextId(): Int = idCounter.incrementAndGet()

        fun <T, R> create(block: (ChainHandle<R>, T) -> R): Chain<T, R> {
            return Chain(block)
        }

        fun <R> createRoot(block: (ChainHandle<R>) -> R): Chain<Any?, R> {
            return Chain(block)
        }

        /**
         * 行进一步：优先走子 link 首节点（并把子链尾接回本线），
         * 否则走直接 next；结果交由 [ChainData.runSteps] 决定。
         */
        fun advance(chain: Chain<*, *>, data: ChainData): Chain<*, *>? {
            // Example: a node with children [x, y] and next n; the loop sets y.next = n, then
            // x.next = y, and picks x, so the children run in order before control returns to n.
            // The wiring is redone on every advance, so children always point at the current next.
            var b: Chain<*, *>? = chain.next
            val list = chain.children
            if (list != null && list.size > 0) {
                var tail: Chain<*, *>? = chain.next
                for (i in list.indices.reversed()) {
                    val child = list[i]
                    child.next = tail
                    tail = child
                }
                b = list[0]
            }
            // The picked node is still passed through runSteps on the data before it is returned.
            return data.runSteps(b)
        }
    }

    val id: Int = nextId()
    var next: Chain<*, *>? = null
    /**
     * Sub-chains added by link; advance splices them in ahead of next.
     */
    private var children: ArrayList<Chain<*, *>>? = null
    /**
     * When true, dispatch returns at once and proceed cancels the flow instead of moving on.
     */
    var isCancelled: Boolean = false
        private set

    /**
     * Adapter for steps that need only the handle; the incoming value is ignored.
     */
    constructor(block: (ChainHandle<R>) -> R) : this({ flow, _ -> block.invoke(flow) })

    /** 以 o 为初始值启动本链，config 可先配置流转数据 */
    fun run(o: T, config: ((ChainData) -> Unit)?): ChainData {
        val data = ChainData()
        data.value = o
        config?.invoke(data)
        // attach returns null when the first node was queued as a task, so the inline loop only
        // starts here for nodes that are not scheduled.
        val first = attach(data, this)
        first?.dispatch(data)
        return data
    }

    /** 不配置流转数据直接运行 */
    fun runWithoutListener(o: T): ChainData {
        return run(o, null)
    }

    /** 查找下一个 InterruptChain，并以其值继续流转 */
    protected fun nextInterrupt(data: ChainData): Chain<*, *>? {
        var c: Chain<*, *>? = next
        // Steps over nodes with advance alone, without running their blocks, until an interrupt
        // node or the end.
        while (c != null && c !is InterruptChain<*, *>) {
            c = advance(c, data)
        }
        if (c != null && c is InterruptChain<*, *>) {
            // The interrupt node's own value replaces the flow's value before that node runs.
            data.value = c.value
            return attach(data, c)
        }
        //链已走完，通知结束
        if (c == null) data.notifyCancel()
        return null
    }

    /** 查找下一个 CatchChain */
    protected fun nextCatch(data: ChainData): Chain<*, *>? {
        var c: Chain<*, *>? = next
        while (c != null && c !is CatchChain<*>) {
            c = advance(c, data)
        }
        // Cleared so the attach in process takes the scheduling path for the catch node instead of
        // returning it inline.
        data.isStopped = false

        //链已走完，通知结束
        if (c == null) data.notifyCancel()

        // Null means no handler; process then rethrows the original exception.
        return c
    }

    override fun dispatch(vararg obj: Any?) {
        // A cancelled start node runs nothing, not even its own block.
        if (isCancelled) return
        val data = obj[0] as ChainData
        var b: Chain<*, *>? = this

        while (b != null) {
            //记录下一节点的 id
            val nextId = b.next?.id
            // Captures the id of b.next as it is before b runs; null when b has no next.
            data.idSupplier = { nextId }
            // process returns the next node to run inline, or null once the node was queued, the
            // flow was cancelled or the line ended, which ends this loop.
            b = b.process(data)
        }
    }

    protected open fun createFlow(data: ChainData): ChainHandle<R> {
        return ChainHandle(data)
    }

    /**
     * 执行本节点动作并把结果写入流转数据，异常时转入下一个 catch 节点。
     */
    protected open fun process(data: ChainData): Chain<*, *>? {
        val flow = createFlow(data)
        try {
            @Suppress("UNCHECKED_CAST")
            data.value = block.invoke(flow, data.value as T)
        } catch (e: Throwable) {
            data.value = e
            // With no CatchChain ahead, notifyCancel has already been called and the exception
            // propagates out of dispatch.
            return attach(data, nextCatch(data) ?: throw e)
        }
        // A block that cancelled the data stops here, before any advance.
        if (data.isCanceled) return null
        return proceed(flow)
    }

    /**
     * 流转下一步
     */
    protected open fun proceed(flow: ChainHandle<R>): Chain<*, *>? {
        //已到终局，转入下一个中断节点
        if (flow.data.isFinished) return nextInterrupt(flow.data)
        // advance runs before the cancel checks, so children are wired even when the flow then
        // stops; after it, catch nodes are stepped over because only a throw should reach them.
        var b = advance(this, flow.data)
        if (flow.isCanceled) return null
        //这一行代表这个链被取消了、中断了
        if (isCancelled) {
            flow.cancel()
            return null
        }
        //正常流转时跳过 catch 节点
        while (b is CatchChain<*>) b = advance(b, flow.data)
        //这一阶段全通过，走下一节点
        return attach(flow.data, b)
    }

    /**
     * 按节点配置构造任务：若得到任务则交由 [BusyManager.submitTask] 调度并返回 null，
     * 否则返回该节点，由调用方直接执行
     */
    fun attach(data: ChainData, b: Chain<*, *>?): Chain<*, *>? {
        // A null node means the line is done, so listeners are told through notifyCancel.
        if (b == null) {
            data.notifyCancel()
            return null
        }
        // A stopped flow runs the node inline and builds no task.
        if (data.isStopped) return b
        val builder = b.getBuilder()
        // Null when the node has no builder; execute then receives null.
        val scheduledTaskBuilder = builder?.build()?.toBuilder()
        var taskId = 0
        val idLock = Any()
        var finished = false

        scheduledTaskBuilder?.apply {
            val tracker = group
            // A group set on the node wins and becomes the flow's options for later nodes;
            // otherwise the node takes a copy of the flow's options.
            if (tracker != null) {
                data.options = tracker.copy()
            } else {
                group = data.options?.copy()
            }
            // An unset thread type falls back to the request's type, then to the kind of thread
            // running attach now.
            if (isTypeUnset) {
                this.taskType = data.request?.taskType ?: defaultThread()
            }

            val oriListener = callback
            // Wraps any existing callback; the original still sees every stage after the
            // bookkeeping.
            callback = {
                //阶段 6：移除取消ID并取消流转；阶段 7：仅移除取消ID
                when (it) {
                    6 -> {
                        synchronized(idLock) { finished = true; data.removeCancelId(taskId) }
                        data.cancel()
                    }
                    7 -> {
                        synchronized(idLock) { finished = true; data.removeCancelId(taskId) }
                    }
                }
                oriListener?.invoke(it)
            }
        }
        // A null task means the node should run inline on the caller's thread.
        val task = b.execute(scheduledTaskBuilder, data)
        if (task != null) {
            //提交任务给BusyManager
            taskId = BusyManager.enqueue(task)
            //记录取消ID
            synchronized(idLock) { if (!finished) data.addCancelId(taskId) }
            return null
        }
        return b
    }

    /**
     * Keeps follow-up work on the same kind of thread: main stays MAIN, a busy thread maps to
     * LOGIC, anything else to LIGHT.
     */
    private fun defaultThread(): ScheduledTask.ThreadType {
        return if (BusyManager.isMainThread()) {
            ScheduledTask.ThreadType.MAIN
        } else if (BusyManager.isBusyThread()) {
            ScheduledTask.ThreadType.LOGIC
        } else {
            ScheduledTask.ThreadType.LIGHT
        }
    }

    /**
     * 设置下一节点，返回本节点
     */
    fun <N> then(n: Chain<in R, N>): Chain<T, R> {
        // Returns this, not n, so repeated then calls on the result overwrite the same next.
        this.next = n
        return this
    }

    /**
     * Only one level deep: for a linked root this is the node linked last, not the deepest leaf.
     */
    fun getLast(): Chain<*, *> {
        if (children != null && children!!.isNotEmpty()) {
            return children!!.last()
        }
        return this
    }

    fun addChild(c: Chain<*, *>): Chain<T, R> {
        if (children == null) {
            children = ArrayList()
        }
        children!!.add(c)
        return this
    }

    fun addChildren(l: List<Chain<*, *>>): Chain<T, R> {
        if (children == null) {
            children = ArrayList()
        }
        children!!.addAll(l)
        return this
    }

    /**
     * 首尾拼接
     */
    infix fun <N> link(c: Chain<in R, N>): Chain<T, N> {
        //生成新根
        val g1 = ActionStep<T, N>()
        // A ChainHook is attached to the new root with attachTo and hands over its children
        // instead of being added as a child itself; it must already have children.
        if (this is ChainHook) {
            //当前为 ChainHook 时，先挂到新根上
            this.attachTo(g1)
            //把孩子转移给g1
            g1.addChildren(this.children!!)
        } else {
            // Otherwise nesting grows: (a link b) link c gives a root with children [root(a, b),
            // c], which advance unrolls into a, b, c.
            g1.addChild(this)
        }
        g1.addChild(c)
        return g1
    }

    /**
     * 拼接一个转换步骤
     */
    infix fun <N> map(block: (R) -> N): Chain<T, N> {
        // The mapping step ignores the handle and returns the transformed value as its result.
        return this link Chain<R, N> { _, value ->
            return@Chain block.invoke(value)
        }
    }

    /**
     * 首尾拼接
     */
    infix fun <N> chainTo(block: (ChainHandle<N>, R) -> N): Chain<T, N> {
        return this link Chain(block)
    }

    /**
     * 拼接一个 SkipChain，返回可继续配置的 [ActionStep]
     */
    infix fun <N> attachAction(c: SkipChain<in R, N>): ChainBuilder<T, N, N> {
        // The builder wraps the new root and also records c through addSkip.
        val step = ChainBuilder<T, N, N>(link(c))
        step.addSkip(c)
        return step
    }

    /**
     * 以动作构造 SkipChain 并拼接
     */
    infix fun <N> attachAction(block: (SkipChain.SkipFlow<N>, R) -> N): ChainBuilder<T, N, N> {
        return attachAction(SkipChain(block))
    }

    /**
     * 绑定异常处理
     */
    infix fun catchException(block: (ChainHandle<R>, Throwable) -> Unit): Chain<T, R> {
        // The catch node sits after this chain, so normal flow steps over it and only a throw in
        // an earlier step reaches it.
        return this link CatchChain.create(block)
    }

    /**
     * 绑定主线程
     */
    open fun onMain(): Chain<T, R> {
        //在末端触发，这样为就近原则
        getLast().asMain()
        // Acts on the node from getLast, so (a link b).onMain() affects b, not a.
        return this
    }

    /**
     * 绑定子线程
     */
    open fun onWorker(): Chain<T, R> {
        //在末端触发，这样为就近原则
        getLast().asLight()
        return this
    }

    /**
     * 调整此次异步配置
     */
    open infix fun configure(block: (ScheduledTask.Builder) -> ScheduledTask.Builder?): Chain<T, R> {
        //在末端触发，这样为就近原则
        (getLast() as BaseRequest).configure(block)
        return this
    }

    /**
     * 绑定到指定生命周期管理者上。
     */
    open infix fun bindLifecycle(lifecycle: StateTracker): Chain<T, R> {
        // Sets the group on the builder, which attach later copies into the flow's options.
        return configure { builder -> builder.setGroup(lifecycle) }
    }

    /**
     * 解绑上界
     */
    open fun unbind(): Chain<T, R> {
        //在末端触发，这样为就近原则
        getLast().asPaused()
        return this
    }
}
