/*
 * OkHttp interceptor that gives the response a cacheable lifetime taken from the request's
 * Cache-Control max-age.
 */
package com.sysatro.cache

import android.text.TextUtils
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor that adds a  Cache-Control to responses.
 */
internal object CacheControlInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val response = chain.proceed(request)
    val requestControl = request.cacheControl()
    if (requestControl.maxAgeSeconds() >= 0) {
      val responseControl = response.cacheControl()
      if (TextUtils.isEmpty(responseControl.toString())) {
        return response.newBuilder().removeHeader("Pragma")
                .header("Cache-Control", "public, max-age=" + requestControl.maxAgeSeconds())
                .build()
      } else if (responseControl.maxAgeSeconds() < 0) {
        return response.newBuilder().removeHeader("Pragma")
                .header("Cache-Control", responseControl.toString() + ", max-age=" + requestControl.maxAgeSeconds())
                .build()
      }
    }
    return response
  }
}
