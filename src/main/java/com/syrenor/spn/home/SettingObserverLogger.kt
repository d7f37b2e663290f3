/*
 * Builds a log line carrying the auto-collapse bottom bar event's enable flag, only when log() is
 * called.
 */
package com.syrenor.spn.home

import com.syrenor.spn.event.SettingObservable.AutoCollapseBottomBarEvent
import com.badlogic.utils.LogUtils.LogMessage

internal class SettingObserverLogger(
    private val event: AutoCollapseBottomBarEvent
) : LogMessage {
    override fun log() = "200104b-BrowserView-SettingObservable.addObserver-data.enable->${event.isEnable}"
}
