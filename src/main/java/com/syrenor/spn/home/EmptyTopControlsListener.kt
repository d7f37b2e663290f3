/*
 * ControlsListener that ignores both top controls and bottom bar changes, for callers needing one.
 */
package com.syrenor.spn.home

import com.syrenor.spn.tab.TabExtensionClient
import com.tx.webkit.WebView

class EmptyTopControlsListener : TabExtensionClient.ControlsListener {
    override fun onTopControlsChanged(view: WebView?, x: Float, y: Float) {
    }

    override fun onBottomBarChanged(view: WebView?, x: Float, y: Float) {
    }
}
