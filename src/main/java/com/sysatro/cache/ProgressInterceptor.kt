package com.sysatro.cache

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor that installs download/upload progress listeners.
 */
internal object ProgressInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    var request = chain.request()
    // Requests without a LoadRequest tag, or without a downloader, pass through unwrapped.
    val boxRequest = request.tag() as? LoadRequest
    val downloader = boxRequest?.downloader
    if (downloader == null) {
      return chain.proceed(request)
    } else {
      val requestBody = request.body()
      // Set up outbound progress listener for HTTP requests.
      return if (requestBody != null) {
        val requestWithUploadProgress = request.newBuilder().method(request.method(),
                ProgressRequestBody(requestBody, downloader)).build()
        chain.proceed(requestWithUploadProgress)
      } else {
        // Set up inbound progress listener for HTTP responses.
        var response = chain.proceed(request)
        val body = response.body()
        if (body != null) {
          // The start offset parsed from the Range header goes to the wrapper, so a partial
          // download reports progress from that offset.
          val rangeStart = BitmapUtils.parseRangeStart(request.header("Range"))
          val responseWithDownloadProgress = response.newBuilder().body(
                  ProgressResponseBody(body, downloader, rangeStart)).build()
          response = responseWithDownloadProgress
        }
        response
      }
    }
  }
}
