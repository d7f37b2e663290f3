package com.syrenor.spn.home

import com.syrenor.spn.event.AppPreferences

/**
 * Function form of the gesture-swipe preference; the preference is read on every call, so changes
 * apply immediately.
 */
internal object FeatureFlagProvider : () -> Boolean {
    override fun invoke(): Boolean {
        return isFeatureEnabled()
    }

    fun isFeatureEnabled(): Boolean {
        return AppPreferences.getGestureSwipeSwitch()
    }
}
