/*
 * Reads the client's non-public internalCache through reflection and stores it on ImageLoader. It
 * returns the stored value; if reflection fails, it prints the error and returns the earlier
 * value.
 */
package com.sysatro.cache

import okhttp3.internal.cache.InternalCache

internal object InternalCacheLookup : () -> InternalCache? {
  override fun invoke() = lookupInternalCache()

  private fun lookupInternalCache(): InternalCache? {
    try {
      val cacheMethod = ImageLoader.getClient().javaClass.getDeclaredMethod("internalCache")
      cacheMethod.isAccessible = true
      ImageLoader.setInternalCache(cacheMethod.invoke(ImageLoader.getClient()) as InternalCache)
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return ImageLoader.getInternalCache()
  }
}
