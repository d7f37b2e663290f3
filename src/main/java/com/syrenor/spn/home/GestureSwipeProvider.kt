/*
 * Supplies the gesture swipe switch as a () -> Boolean, read from AppPreferences on each call.
 */
package com.syrenor.spn.home

import com.syrenor.spn.event.AppPreferences

internal object GestureSwipeProvider : () -> Boolean {
    override fun invoke(): Boolean {
        return isGestureSwipeOn()
    }

    fun isGestureSwipeOn(): Boolean {
        return AppPreferences.getGestureSwipeSwitch()
    }
}
