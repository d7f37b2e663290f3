/*
 * For requests tagged with a LoadRequest whose minFreshSeconds is zero or more, it looks up
 * OkHttp's internal cache. If the stored entry's request was sent within that many seconds, the
 * request goes on as cache-only.
 */
package com.sysatro.cache

import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Overrides the network stack using the disk cache instead when the cache is still fresh enough.
 * The request's `LoadRequest.minFreshSeconds` controls this behaviour.
 */
internal object CacheFreshnessInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    var request = chain.request()
    if (request.tag() is LoadRequest) {
      val boxRequest = request.tag() as LoadRequest
      if (boxRequest.minFreshSeconds >= 0) {
        val internalCache = ImageLoader.getInternalCacheStatic()
        var cacheResponse: Response? = null
        try {
          cacheResponse = internalCache?.get(request)
        } finally {
          if (cacheResponse != null) {
            val lastModified = cacheResponse.sentRequestAtMillis()
            // Only the send time is needed, so the cached response is closed at once.
            BitmapUtils.closeQuietly(cacheResponse)
            // The absolute difference makes a future timestamp count as fresh too. Example:
            // minFreshSeconds 30 and an entry sent 10 s ago gives 10000 < 30000 ms, so the request
            // uses FORCE_CACHE.
            val maxAge = Math.abs(System.currentTimeMillis() - lastModified)
            if (maxAge < TimeUnit.SECONDS.toMillis(boxRequest.minFreshSeconds.toLong())) {
              request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()
            }
          }
        }
      }
    }
    return chain.proceed(request)
  }
}
