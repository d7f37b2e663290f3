/*
 * Builds a terminal catch node: the user block gets the caught Throwable, then the flow is
 * cancelled so no later step runs.
 */
package com.sysatro.chain

class CatchChain<R> : Chain<Any?, R> {

    /**
     * The Throwable arrives as this node's input value, stored there by process before the catch
     * node is reached.
     */
    private constructor(block: (ChainHandle<R>, Throwable) -> R) : super({ flow, tr ->
        block.invoke(flow, tr as Throwable)
    })

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun <R> create(block: (ChainHandle<R>, Throwable) -> Unit): CatchChain<R> {
            return CatchChain { flow, tr ->
                block(flow, tr)
                //走到catch后不应再走
                flow.cancel()
                return@CatchChain Any() as R
            }
        }
    }
}
