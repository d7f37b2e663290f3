package com.sysatro.cache

import com.sysatro.cache.ImageLoader.RequestTask

/**
 * Loads the result of the task's request synchronously.
 */
class CacheWriteTask : RequestTask() {
  /**
   * Blocks the running thread until the request's result is loaded.
   */
  override fun run() {
    ImageLoader.loadResultSync(requestId2)
  }
}
