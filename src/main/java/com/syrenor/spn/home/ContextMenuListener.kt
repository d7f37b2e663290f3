/*
 * Replaces the system context menu on a web view with the app's own WebMenu. The system menu is
 * closed first, then the hit test result is read from the CustomWebView's extension; with a usable
 * hit, the current tab, the browser view's last touch point and that result go to
 * WebMenu.showMenu. Views that are not CustomWebView are ignored.
 */
package com.syrenor.spn.home

import android.view.ContextMenu
import android.view.View
import com.syrenor.spn.tab.CustomWebView
import com.syrenor.spn.tab.WebMenu
import com.tx.webkit.WebView

internal class ContextMenuListener(private val browserView: BrowserView) : View.OnCreateContextMenuListener {
    override fun onCreateContextMenu(menu: ContextMenu?, view: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        menu?.close()
        val currentWebView = view as? CustomWebView

        if (currentWebView == null) return

        val result = currentWebView.webViewExtension.hitTestResult

        // No hit result, or an edit-text or unknown hit, shows no menu.
        if (result == null || result.type == WebView.HitTestResult.EDIT_TEXT_TYPE || result.type == WebView.HitTestResult.UNKNOWN_TYPE) {
            return
        }

        // With no current tab there is nothing to anchor the menu to, so nothing is shown.
        val activeTabView = browserView.getCurrentWebViewTab()
        if (activeTabView != null) {
            WebMenu.showMenu(
                browserView.context,
                activeTabView,
                browserView.getTouchPoint().x,
                browserView.getTouchPoint().y,
                result
            )
        }
    }
}
