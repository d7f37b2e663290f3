/*
 * Decodes an image response body into a CacheValue and stores it in the shared cell. A cacheable
 * body over 5 MiB is drained without buffering, the disk cache is flushed, and the value is loaded
 * back from disk within maxWidth and maxHeight. A smaller body is read into memory. GIF and WebP
 * data are kept as raw bytes, and other formats are decoded into a bitmap sized toward the limits.
 */
package com.sysatro.cache

import okio.Okio

import android.graphics.BitmapFactory
import com.sysatro.cache.ImageLoader.BitmapRequestParams
import com.sysatro.cache.ImageLoader.ResultHolder
import kotlin.jvm.internal.Ref
import okhttp3.Response
import okhttp3.internal.Util

internal class ImageDecodeAction(private val req: LoadRequest, private val responseBody: CachingResponseBody, private val holder: ResultHolder, private val response: Response, private val cell: Ref.ObjectRef<CacheValue?>, private val params: BitmapRequestParams) : () -> Unit {
  override fun invoke() = decodeResponse()
  private fun decodeResponse() {
    // Example: a 6 MiB cacheable body takes the disk path; an unknown length (-1) always stays in
    // memory.
    if (req.isCacheable && responseBody.contentLength() > 5 * 1024 * 1024L) {
      // Image is too big to save into memory, try to flush disk cache.
      responseBody.source().readAll(Okio.blackhole())
      Util.closeQuietly(responseBody)
      ImageLoader.getDiskCacheStatic().flushCache()
      cell.element = ImageLoader.loadFromDiskCache(params.getDefaultCacheUrl(), params.maxWidth, params.maxHeight, req)
    } else {
      val bytes = responseBody.bytes()
      val boundsOptions = BitmapFactory.Options()
      // The filled boundsOptions supplies the mime type that picks the branch, and it is reused
      // for sizing and decoding.
      BitmapUtils.decodeBounds(null, bytes, boundsOptions)
      if (!BitmapUtils.isGifMime(boundsOptions.outMimeType) && !BitmapUtils.isWebpMime(boundsOptions.outMimeType)) {
        val targetSize = BitmapUtils.computeTargetSize(boundsOptions, null, params.maxWidth, params.maxHeight, req)
        val mediaType = responseBody.contentType()
        val result = BitmapUtils.decodeBitmap(null, bytes, targetSize, this@ImageDecodeAction.req, boundsOptions,
                mediaType?.toString())
        // If decoding returns null, the cell is left unchanged.
        if (result != null) {
          cell.element = CacheValue.Companion.ofBitmap(result)
        }
      } else {
        cell.element = CacheValue.Companion.ofBytes(bytes)
      }
    }
  }
}
