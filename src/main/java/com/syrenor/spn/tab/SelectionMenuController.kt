/*
 * Shows a floating UrlContextMenu for text selections and caret paste in web views. A
 * WebViewExtensionClient, registered with TabController in init, records the selected text, places
 * the menu from the selection or caret rect and builds one of two menus. menuMode records which
 * menu is up, so each hide callback dismisses only its own kind. Item clicks act on the current
 * tab's web view; suppressDismiss blocks hide callbacks while a click is handled, and
 * selectionActive keeps the selection after copy-all so the menu can be rebuilt.
 */
package com.syrenor.spn.tab

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import android.widget.PopupWindow
import com.syrenor.util.DisplayUtils
import com.syrenor.process.AnalyticsFacade
import com.syrenor.spn.download.ui.helper.SaveWebPageUtil
import com.syrenor.spn.ui.OnMenuItemClickListener
import com.syrenor.spn.ui.UrlContextMenu
import com.sysatro.busy.BusyManager
import com.tx.webkit.WebView
import com.tx.webkit.extension.WebViewExtensionClient
import free.speedvpn.video.downloader.R
import java.net.URLEncoder

class SelectionMenuController(private val mContext: Context) : PopupWindow.OnDismissListener, OnMenuItemClickListener {

    /**
     * True when the rect's top leaves no room for the menu; the menu's y is then moved below the
     * top, and the build adds the measured menu height.
     */
    var menuAbove = false
    /**
     * Set only while onMenuItemClick runs, so hide callbacks fired by its own actions, such as
     * selectAll, don't dismiss the menu.
     */
    private var suppressDismiss = false
    private var menuDialog: UrlContextMenu? = null
    /**
     * Latest text from showSelectionMenu or onSelectionChanged; null stops showSelectionMenu from
     * showing any menu.
     */
    private var selectedText: String? = null

    /**
     * Set by copy-all so the selection survives the click and the rebuilt menu drops copy-all,
     * search and save. Cleared by the clearSelection callback and by clearStatus.
     */
    private var selectionActive = false

    var menuX = 0
    var menuY = 0
    private var menuMode = MODE_DISMISS

    // Receives the web view's text selection and paste menu callbacks
    private val selectionClient:WebViewExtensionClient = object : WebViewExtensionClient() {

        // Returns true on every path, including when no menu is shown.
        override fun showSelectionMenu(webView: WebView?, selectedRect: Rect?, selectedText1: String?): Boolean {

            selectedText = selectedText1
            if (selectedText == null) {
                return true
            }

            val padding = DisplayUtils.dpToPx(mContext, 6f)

            // intersect clips selectedRect in place to the view bounds grown by the padding on
            // each side. A rect wholly outside them returns false and shows no menu. Both !! throw
            // on null arguments.
            if (!selectedRect!!.intersect(-padding, -padding, (webView!!.width
                            + padding), (webView.height + padding))) {
                return true
            }

            // Example with item height 48 px and padding 18 px: top 200 gives 152, not below 18,
            // so menuY is 170 and menuAbove is false. Top 40 gives -8, so menuY is 88 and
            // menuAbove is true.
            menuX = selectedRect.left
            val h = mContext.resources.getDimension(R.dimen.horizontal_pop_item_height).toInt()
            menuY = selectedRect.top - h
            if (menuY < padding) {
                menuAbove = true
                menuY = selectedRect.top + h
            } else {
                menuAbove = false
                menuY += padding
            }

            buildSelectionMenu(menuX, menuY, menuAbove = menuAbove)

            // MODE_DISMISS marks the selection menu as the current one.
            menuMode = MODE_DISMISS
            return true
        }

        override fun hideSelectionMenu(webView: WebView?) {
            dismissIfShowing(MODE_DISMISS)
        }

        override fun onSelectionChanged(webView: WebView?, selected: String?) {
            selectedText = selected
        }

        override fun clearSelection(webView: WebView?) {
            selectionActive = false
        }

        override fun onShowPasteMenu(webView: WebView?,
                                     caretRect: Rect,
                                     containsAll: Boolean,
                                     canPaste: Boolean): Boolean {
            // Same placement as the selection menu, except that no padding is added when the menu
            // fits above.
            menuX = caretRect.left
            val h = mContext.resources.getDimension(R.dimen.horizontal_pop_item_height).toInt()
            val padding = DisplayUtils.dpToPx(mContext, 6f)
            menuY = caretRect.top - h
            if (menuY < padding) {
                menuAbove = true
                menuY = caretRect.top + h
            } else {
                menuAbove = false
            }

            buildPasteMenu(menuX, menuY, showCopyAll= containsAll, menuAbove = menuAbove)
            menuMode = MODE_PASTE
            return true
        }

        override fun onHidePasteMenu(webView: WebView?) {
            dismissIfShowing(MODE_PASTE)
        }
    }

    init {
        TabController.instance.addExtensionClient(selectionClient)
    }

    /**
     * Nothing is needed on dismiss.
     */
    override fun onDismiss() {
    }

    /**
     * Does nothing unless the current node is a WebViewTab with a web view. After the chosen
     * action, the selection is removed unless selectionActive is still set.
     */
    override fun onMenuItemClick(id: Int, tag: Any?) {
        val tab = TabController.instance.currentTab
        val content = tab?.currentNode
        if(content !is WebViewTab){
            return
        }
        val webview = content.webView

        if (webview == null) {
            return
        }

        suppressDismiss = true
        if (id == ID_COPY_ALL) {
            selectionActive = true
            webview.webViewExtension.selectAll()
            if (menuMode == MODE_DISMISS) {
                // After 100 ms the selection menu is rebuilt at the same spot; since
                // selectionActive is now true, it offers only copy-selected and translate. In
                // paste mode the text is selected without a rebuild.
                BusyManager.postDelayedAlt(Runnable {
                    buildSelectionMenu(menuX, menuY, menuAbove = menuAbove)
                }, 100L)
            }
            AnalyticsFacade.logEventExtended(mContext,"sdj_web_select_popup",
                    "click",null,"select_all",null)
        } else if (id == ID_COPY_SELECTED) {
            webview.webViewExtension.copySelected()
            clearStatus()
            AnalyticsFacade.logEventExtended(mContext,"sdj_web_select_popup",
                    "click",null,"copy",null)
        } else if (id ==ID_SEARCH) {
            if (!TextUtils.isEmpty(selectedText)) {
                TabController.instance.searchOrOpen(selectedText!!,"selection_menu","selection_menu")
            }
            clearStatus()
            AnalyticsFacade.logEventExtended(mContext,"sdj_web_select_popup",
                    "click",null,"search",null)
        } else if (id == ID_PASTE) {
            // Pastes only while the paste menu is the current mode.
            if (menuMode == MODE_PASTE) {
                webview.webViewExtension.pasteClipboard()
                webview.webViewExtension.dismissTextHandles()
            }
            clearStatus()
        } else if (id == ID_SAVE_PAGE) {
            SaveWebPageUtil.savePage(mContext,tab)
            clearStatus()
            AnalyticsFacade.logEventExtended(mContext,"sdj_web_select_popup",
                    "click",null,"save_web",null)
        } else if (id == ID_TRANSLATE) {
            // Same translator and languages as the page menu's translate, given the text instead
            // of the page URL.
            if (!TextUtils.isEmpty(selectedText)) {
                tab?.loadUrl("https://translate.google.com/?hl=en&sl=auto&tl=zh-CN&text=" + URLEncoder.encode(selectedText, "UTF-8"))
            }
            clearStatus()
        }

        // Copy-all is the only branch that leaves selectionActive true; every other branch called
        // clearStatus first.
        if (!selectionActive) {
            webview.webViewExtension.unSelect()
        }

        suppressDismiss = false
    }

    /**
     * selectedText must be non-null. Text over 36 characters loses search and save. Example: 40
     * characters with no active selection give copy-all, copy-selected and, if not blank,
     * translate.
     */
    private fun buildSelectionMenu(x: Int, y: Int, menuAbove: Boolean) {
        ensureMenuDialog()//获得选择文本的菜单
        val canSearch: Boolean
        val length = selectedText!!.length
        if (length > 36) {
            canSearch = false
        } else {
            canSearch = true
        }
        if (!selectionActive) {
            menuDialog!!.addItem(R.string.url_menu_item_copy_all, ID_COPY_ALL)
        }

        menuDialog!!.addItem(R.string.url_menu_item_copy_selected_text, ID_COPY_SELECTED)

        if (!selectionActive && canSearch) {
            menuDialog!!.addItem(R.string.url_menu_item_search, ID_SEARCH)
        }

        if (!selectionActive && canSearch) {
            val tabInfo = TabController.instance.currentTab
            if (tabInfo != null && !tabInfo.url.startsWith("file://")) {
                menuDialog!!.addItem(R.string.contextmenu_save_page, ID_SAVE_PAGE)
            }
        }

        if (!TextUtils.isEmpty(selectedText?.trim())) {
            menuDialog!!.addItem(R.string.url_menu_translate, ID_TRANSLATE)
        }

        // The menu is shown only for non-empty text, but the show event is logged either way.
        // Measuring with UNSPECIFIED gives the content's natural height for the downward offset.
        var menuTop = y
        if (!TextUtils.isEmpty(selectedText)) {
            if (menuAbove) {
                menuDialog!!.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                menuTop += menuDialog!!.contentView.measuredHeight
            }
            menuDialog!!.showAt(x, menuTop)
        }
        AnalyticsFacade.logEventExtended(mContext,"sdj_web_select_popup",
                "show",null,null,null)
    }

    private fun buildPasteMenu(x: Int,
                               y: Int,
                               showCopyAll: Boolean,
                               menuAbove: Boolean) {
        ensureMenuDialog()
        // Copy-all is added only when the callback's containsAll flag is true.
        if (showCopyAll) {
            menuDialog!!.addItem(R.string.url_menu_item_copy_all, ID_COPY_ALL)
        }
        menuDialog!!.addItem(R.string.url_menu_item_paste, ID_PASTE)

        var menuTop = y
        if (menuAbove) {
            menuDialog!!.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            menuTop += menuDialog!!.contentView.measuredHeight
        }

        menuDialog!!.showAt(x, menuTop)
    }

    /**
     * Creates the single dialog lazily and reuses it. Later calls hide every item and dismiss an
     * open menu, so each build starts empty.
     */
    private fun ensureMenuDialog() {
        if (menuDialog == null) {
            menuDialog = UrlContextMenu(mContext)
            menuDialog!!.setOnMenuItemClickListener(this)
            menuDialog!!.setOnDismissListener(this)
        } else {
            menuDialog!!.hideAllItems()
            // Dismiss a menu that is still showing
            if (menuDialog!!.isShowing) {
                menuDialog!!.dismiss()
            }
        }
    }
    /**
     * Example: onHidePasteMenu while the selection menu is up does nothing, because the modes
     * differ.
     */
    private fun dismissIfShowing(currentMode: Int) {
        if (menuDialog != null
            && menuDialog!!.isShowing
            && currentMode == menuMode
            && !suppressDismiss) {
            menuDialog!!.dismiss()
        }
    }
    private fun clearStatus() {
        selectionActive = false
    }

    companion object {
        /**
         * menuMode values: the selection menu and the paste menu.
         */
        private const val MODE_DISMISS = 0
        private const val MODE_PASTE = 1

        /**
         * Item ids passed to addItem and returned to onMenuItemClick.
         */
        private const val ID_PASTE = 0
        private const val ID_SEARCH = 8
        private const val ID_COPY_ALL = 4
        private const val ID_COPY_SELECTED = 3
        private const val ID_SAVE_PAGE = 2
        private const val ID_TRANSLATE = 9
    }
}
