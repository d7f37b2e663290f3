/*
 * Network exceptions are caught, and their text becomes the message of the synthesized 504. When a
 * better response replaces the current one, the current one is closed first. Failed retry and
 * fallback responses are closed and dropped. Requests without a LoadRequest tag get no retry and
 * no fallback, so any response they got is returned as is.
 */
package com.sysatro.cache

import java.net.HttpURLConnection.HTTP_GATEWAY_TIMEOUT
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.Util
import okhttp3.internal.http.HttpDate

/**
 * When the first fetch attempt fails or is not successful, retries `CachePolicy.NO_STORE`
 * requests with `CacheControl.FORCE_NETWORK`, then falls back to the cache depending on
 * the request's cache policy. Without any response, a 504 response is returned.
 */
internal object NetworkFallbackInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val original = chain.request()
    var response: Response? = null
    // Used as the 504 message only when no response exists; the text of a thrown exception
    // replaces it.
    var networkFailure = "no response data!"
    try {
      response = chain.proceed(original)
    } catch (e: Throwable) {
      networkFailure = e.toString()
    }
    if (response == null || !response.isSuccessful) {
      if (original.tag() is LoadRequest) {
        val boxRequest = original.tag() as LoadRequest
        if (boxRequest.cachePolicy == LoadRequest.CachePolicy.NO_STORE) {
          // Retry with FORCE_NETWORK.
          try {
            // An exception from this retry is swallowed, and the earlier response, or null, is
            // kept.
            val forceNetworkResponse = chain.proceed(original.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build())
            if (forceNetworkResponse != null && forceNetworkResponse.isSuccessful) {
              // Close original response.
              BitmapUtils.closeQuietly(response)
              response = forceNetworkResponse
            } else {
              BitmapUtils.closeQuietly(forceNetworkResponse)
            }
          } catch (e: Throwable) {
            // Ignore.
          }
        }
        if (response == null || !response.isSuccessful) {
          var fallbackRequest: Request? = null
          // Redirect-following DEFAULT or REFRESH requests read the cache unconditionally.
          // Otherwise a cacheable REFRESH request asks for only-if-cached, limited by
          // maxAgeSeconds when it is zero or more. Example: followRedirects false, cacheable,
          // REFRESH and maxAgeSeconds 300 give max-age 300 plus only-if-cached. All other requests
          // get no fallback.
          if (boxRequest.followRedirects && (boxRequest.cachePolicy == LoadRequest.CachePolicy.DEFAULT || boxRequest.cachePolicy == LoadRequest.CachePolicy.REFRESH)) {
            fallbackRequest = original.newBuilder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .build()
          } else if (boxRequest.isCacheable && boxRequest.cachePolicy == LoadRequest.CachePolicy.REFRESH) {
            val cacheControlBuilder = CacheControl.Builder()
            if (boxRequest.maxAgeSeconds >= 0) {
              cacheControlBuilder.maxAge(boxRequest.maxAgeSeconds, TimeUnit.SECONDS)
            }
            cacheControlBuilder.onlyIfCached()
            fallbackRequest = original.newBuilder()
                    .cacheControl(cacheControlBuilder.build())
                    .build()
          }
          if (fallbackRequest != null) {
            // Unlike the retry, an exception here goes up to the caller.
            val disk = chain.proceed(fallbackRequest)
            if (disk != null) {
              val diskResult: Response? = if (disk.isSuccessful) disk else null
              if (diskResult != null) {
                // Close original response.
                BitmapUtils.closeQuietly(response)
                response = disk
              } else {
                BitmapUtils.closeQuietly(disk)
              }
            }
          }
        }
      }
    }
    // A non-null but unsuccessful response is returned as is. Only when there is no response at
    // all does it build a 504 with an empty body, the current time for both timestamps and the
    // failure text as the message.
    return response ?: Response.Builder()
            .request(original)
            .protocol(Protocol.HTTP_1_1)
            .header("Date", HttpDate.format(Date()))
            .sentRequestAtMillis(System.currentTimeMillis())
            .receivedResponseAtMillis(System.currentTimeMillis())
            .body(Util.EMPTY_RESPONSE)
            .code(HTTP_GATEWAY_TIMEOUT)
            .message(networkFailure)
            .build()
  }
}
