/*
 * Builds a log line with the web view tab node and its extension client, either of which may be
 * null.
 */
package com.syrenor.spn.home

import com.syrenor.spn.tab.WebViewTab
import com.badlogic.utils.LogUtils.LogMessage

internal class WebViewNodeLogger(
    private val node: WebViewTab?
) : LogMessage {
    override fun log() = "200104b-BrowserView-boundWebView-node->$node-node?.getWebViewExtensionClient()->${node?.extensionClient}"
}
