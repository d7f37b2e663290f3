/*
 * Registers a step on a ChainHandle that enqueues the load request, waits for its result and
 * passes it on only if it is a BaseResult, otherwise null. configure gets a block that creates the
 * loader task for that request.
 */
package com.sysatro.cache

import com.sysatro.bitmap.BaseResult
import com.sysatro.bitmap.configure
import com.sysatro.chain.Chain
import com.sysatro.chain.ChainHandle

/**
 * Both casts assume the BoxRequest is a LoadRequest; any other type throws ClassCastException.
 */
internal object RequestFlowHandler : (ChainHandle<Any?>, BoxRequest) -> Void? {
  override fun invoke(t: ChainHandle<Any?>, u: BoxRequest): Void? = t.handleFlow(u)
  private fun ChainHandle<Any?>.handleFlow(boxRequest: BoxRequest): Void? {
    register(Chain { _, _ ->
      var result: BaseResult? = null
      ImageLoader.loadResultSync(ImageLoader.enqueueRequest(boxRequest as LoadRequest)).also {
        if (it is BaseResult) {
          result = it
        }
      }
      result
    }).configure { ImageLoader.createTask(boxRequest as LoadRequest) }
    return null
  }
}
