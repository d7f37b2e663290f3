/*
 * Task that, when run, resolves the bitmap for its params under requestId2.
 */
package com.sysatro.cache

import com.sysatro.cache.ImageLoader.BitmapRequestParams
import com.sysatro.cache.ImageLoader.RequestTask

class ImageLoadTask(private val params: BitmapRequestParams) : RequestTask() {
  override fun run() {
    ImageLoader.resolveBitmap(requestId2, params)
  }
}
