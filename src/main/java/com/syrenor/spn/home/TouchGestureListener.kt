/*
 * Turns a horizontal drag in acknowledged multi-pointer touches into tab switching on the browser
 * view. Tracking begins on ACTION_DOWN only when no top controls listener is set, and ends on
 * ACTION_UP, any single-pointer event, or once switching starts.
 */
package com.syrenor.spn.home

import android.view.MotionEvent
import com.syrenor.spn.tab.TabExtensionClient.TouchListener
import kotlin.math.abs

class TouchGestureListener(private val browserView: BrowserView) : TouchListener  {
    private var startX = 0f
    private var startY = 0f
    private var tracking = false
    private val threshold = 1.5f

    override fun handleAckedTouch(type: Int, x: Float, y: Float, pointerCount: Int) {
        if (pointerCount == 1 || type == MotionEvent.ACTION_UP) {
            tracking = false
            return
        }

        when (type) {
            MotionEvent.ACTION_DOWN -> {
                if (browserView.getTopControlsListener() == null) {
                    tracking = true
                    startX = x
                    startY = y
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (tracking) {
                    val dx = x - startX
                    val dy = y - startY
                    // Example: dx 3, dy 1 beats dy and the 1.5 threshold, so switching turns on
                    // once and tracking stops.
                    if (abs(dx) > abs(dy) && abs(dx) > threshold && !browserView.isTabSwitching()) {
                        browserView.setTabSwitching(true)
                        tracking = false
                    }
                }
            }
        }
    }
}
