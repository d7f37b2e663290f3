/*
 * Runnable that writes one entry into the shared disk cache, using PNG when no compress format is
 * given.
 */
package com.sysatro.cache

import android.graphics.Bitmap

internal class BitmapSaveTask(private val url: String?, private val bitmap: Bitmap?, private val format: Bitmap.CompressFormat?,
                             private val bytes: ByteArray?, private val quality: Int) : Runnable {
  override fun run() {
    val cache = ImageLoader.getDiskCacheStatic()
    cache.writeEntry(url, bitmap, format ?: Bitmap.CompressFormat.PNG, bytes, quality)
  }
}
