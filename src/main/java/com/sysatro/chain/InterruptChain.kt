/*
 * Defines a pass-through node that ends the line once the flow is finished, and that nextInterrupt
 * jumps to. Its overrides only narrow return types so fluent calls keep the subclass type.
 */
package com.sysatro.chain

import com.sysatro.busy.ScheduledTask
import com.sysatro.lifecycle.StateTracker

/**
 * The block returns its input unchanged, so the node only forwards the value.
 */
class InterruptChain<T, R> protected constructor() : Chain<T, R>({ _, value -> value as R }) {

    var value: T? = null
        private set

    override fun onMain(): InterruptChain<T, R> {
        return super.onMain() as InterruptChain<T, R>
    }

    override fun onWorker(): InterruptChain<T, R> {
        return super.onWorker() as InterruptChain<T, R>
    }

    override fun configure(block: (ScheduledTask.Builder) -> ScheduledTask.Builder?): InterruptChain<T, R> {
        return super.configure(block) as InterruptChain<T, R>
    }

    override fun bindLifecycle(lifecycle: StateTracker): InterruptChain<T, R> {
        return super.bindLifecycle(lifecycle) as InterruptChain<T, R>
    }

    override fun unbind(): InterruptChain<T, R> {
        return super.unbind() as InterruptChain<T, R>
    }

    override fun createFlow(data: ChainData): InterruptFlow<R> {
        return InterruptFlow(data)
    }

    override fun proceed(flow: ChainHandle<R>): Chain<*, *>? {
        // isInterrupted starts true and has no public setter, so a finished flow that reaches this
        // node ends with notifyCancel instead of moving on.
        if (/*当前为终局值*/flow.data.isFinished && flow is InterruptFlow
                && /*是Interrupt的流*/ flow.isInterrupted
        /*并触发中断*/
        ) {
            flow.data.notifyCancel()
            return null
        }
        return super.proceed(flow)
    }

    companion object

    class InterruptFlow<R>(data: ChainData) : ChainHandle<R>(data) {

        var isInterrupted: Boolean = true
            private set
    }
}
