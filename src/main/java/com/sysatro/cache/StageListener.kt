/*
 * Wraps an optional stage callback: it removes the busy request from ImageLoader at one stage,
 * then forwards every stage value unchanged.
 */
package com.sysatro.cache

internal class StageListener(private val limitRunning: Boolean, private val boxRequest: LoadRequest, private val busyTaskId: Int, private val oriStageListener: ((Int) -> Unit)?) : (Int) -> Unit {
  override fun invoke(t: Int) = callOri(t)

  private fun callOri(t: Int) {
    // Stage 7 releases the busy task.
    if (t == 7) {
      ImageLoader.removeRequest(busyTaskId)
    }
    oriStageListener?.invoke(t)
  }
}
