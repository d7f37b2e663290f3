/*
 * Closes the response held in the shared reference, then always throws IOException to abort the
 * caller.
 */
package com.sysatro.cache

import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Response

internal class CancelCallAction(private val response: Ref.ObjectRef<Response?>) : () -> Unit {
  override fun invoke() = cancelCall()

  private fun cancelCall() {
    BitmapUtils.closeQuietly(response.element)
    throw IOException("Canceled")
  }
}
