/*
 * Defines a node whose block may declare a skip through its SkipFlow; when it does and a fallback
 * chain is set, control resumes after that fallback instead of the normal next. Without a
 * fallback, markSkipped has no effect and the node proceeds like any Chain.
 */
package com.sysatro.chain

import com.sysatro.busy.ScheduledTask
import com.sysatro.lifecycle.StateTracker

class SkipChain<T, R> : Chain<T, R> {

    /** 跳过时转入的后续链 */
    private var fallback: Chain<*, R>? = null

    @Suppress("UNCHECKED_CAST")
    constructor(block: (SkipFlow<R>, T) -> R) : super(block as ((ChainHandle<R>, T) -> R))

    fun setFallback(fallback: Chain<*, R>?) {
        this.fallback = fallback
    }

    override fun onMain(): SkipChain<T, R> {
        return super.onMain() as SkipChain<T, R>
    }

    override fun onWorker(): SkipChain<T, R> {
        return super.onWorker() as SkipChain<T, R>
    }

    override fun configure(block: (ScheduledTask.Builder) -> ScheduledTask.Builder?): SkipChain<T, R> {
        return super.configure(block) as SkipChain<T, R>
    }

    override fun bindLifecycle(lifecycle: StateTracker): SkipChain<T, R> {
        return super.bindLifecycle(lifecycle) as SkipChain<T, R>
    }

    override fun unbind(): SkipChain<T, R> {
        return super.unbind() as SkipChain<T, R>
    }

    override fun createFlow(data: ChainData): SkipFlow<R> {
        // hasFallback is read when each flow is created, so setting the fallback later affects
        // only later runs.
        return SkipFlow<R>(data).also { it.setHasFallback(fallback != null) }
    }

    override fun proceed(flow: ChainHandle<R>): Chain<*, *>? {
        if (flow is SkipFlow && flow.isSkipped) {
            //已表态跳过：fallback 分支替代常规 proceed
            return if (flow.data.isFinished) {
                nextInterrupt(flow.data)
            } else {
                if (flow.isCanceled) return null
                if (isCancelled) {
                    flow.cancel()
                    return null
                }
                //同 proceed：跳过 catch 段
                var b: Chain<*, *>? = fallback?.next
                while (b is CatchChain<*>) b = advance(b, flow.data)
                attach(flow.data, b)
            }
        }
        return super.proceed(flow)
    }

    companion object

    /**
     * 跳过表态句柄：可表态"本次跳过"，仅当存在 fallback 分支时生效。
     */
    class SkipFlow<R>(data: ChainData) : ChainHandle<R>(data) {

        private var hasFallback = false
        private var skipped = false

        fun setHasFallback(has: Boolean) {
            hasFallback = has
        }

        val isSkipped: Boolean
            get() = skipped

        /** 表态跳过：仅当存在 fallback 分支才生效 */
        fun markSkipped(): Boolean {
            // Returns whether the skip took effect.
            if (hasFallback) skipped = true
            return skipped
        }
    }
}
