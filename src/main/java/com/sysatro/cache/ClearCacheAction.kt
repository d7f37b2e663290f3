/*
 * Cancels the loader task whose id the request carries, returning null.
 */
package com.sysatro.cache

internal class ClearCacheAction(private val request: LoadRequest) : () -> Void? {
  override fun invoke() = clearCache()

  private fun clearCache(): Void? {
    ImageLoader.cancelById(request.taskId)
    return null
  }
}
