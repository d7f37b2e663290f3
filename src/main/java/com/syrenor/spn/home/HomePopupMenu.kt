/*
 * Builds and runs the main-screen pop-up menu, shown at the bottom-right of a host activity that
 * has to be MainActivity, because updateForCurrentTab casts to it without a check. onCreate
 * inflates the layout and wires every item to the single onClick handler, each with a staggered
 * entry animation. It then looks at the current tab to choose app-share mode (home tab, stored
 * sub-page or internal URL) or page mode, which switches the bottom bar and sets the favorite icon
 * from a bookmark lookup. onClick sends each item to an activity, a tab action, a share, a
 * bookmark toggle or a refresh, then dismisses the menu. The add-shortcut dialog is kept in a
 * field so dismissAll can close it together with the menu.
 */
package com.syrenor.spn.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.syrenor.util.DisplayUtils
import com.syrenor.util.FileUtils
import com.syrenor.util.KeyboardUtils
import com.syrenor.dao.DaoProvider
import com.syrenor.dao.gen.GridSiteItem
import com.syrenor.process.AnalyticsFacade
import com.syrenor.process.AppContextHolder
import com.syrenor.process.BrowserNavigator
import com.syrenor.process.MainActivity
import com.syrenor.process.SpnStats
import com.syrenor.process.UrlUtils
import com.syrenor.spn.activity.SpnClearTraceActivity
import com.syrenor.spn.activity.SpnSettingActivity
import com.syrenor.spn.bookmark.BookmarkManager
import com.syrenor.spn.bookmark.FavoriteActivity
import com.syrenor.spn.download.ui.helper.SaveWebPageUtil
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.event.SettingObservable
import com.syrenor.spn.history.HistoryActivity
import com.syrenor.spn.home.gridsite.GridSiteManager
import com.syrenor.spn.share.ShareConfig
import com.syrenor.spn.tab.StoreNode
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.TabSwitchLayout
import com.syrenor.spn.tab.BrowserTab
import com.syrenor.spn.ui.CustomDialog
import com.syrenor.spn.ui.SpannableEditText
import com.syrenor.spn.ui.ToastHelper
import com.sysatro.bitmap.asMain
import com.sysatro.bitmap.withLifecycle
import com.sysatro.busy.BusyManager
import com.sysatro.cache.ImageLoader
import com.sysatro.cache.LoadRequest.Scheme
import com.sysatro.lifecycle.StateTracker
import com.sysatro.observe.FlowObserver
import free.speedvpn.video.downloader.R
import java.net.URLEncoder
import java.util.Locale
import java.util.regex.Pattern

/**
 * 主界面弹出窗口
 */
class HomePopupMenu protected constructor(private val mActivity: Activity) : CustomDialog(mActivity, 0), View.OnClickListener {
    /**
     * Set in onCreate. Dialog.show runs onCreate the first time before super.show returns, so
     * show() below can already read this window to move it.
     */
    private var dialogWindow: Window? = null
    /**
     * Read only by the translate check in updateMenuVisibility; while it is null or empty that
     * check takes its else branch.
     */
    private var pageLanguage: String? = null

    /**
     * Set by updateForCurrentTab and read by the refresh button, which reloads a home-like page
     * only for file or content URLs.
     */
    private var isHomePage = false

    /**
     * app分享模式
     */
    private var isAppShareMode = false
    /**
     * Codes that getShareType returns and the share branch compares to pick which icon to decode;
     * the first comparison that matches wins.
     */
    private var otherShareType = 0
    private var facebookShareType = 0
    private var twitterShareType = 0
    private var youtubeShareType = 0


    /**
     * Kept so dismissAll can close the add-shortcut dialog opened from this menu.
     */
    private var shortCutDialog: CustomDialog? = null

    /**
     * init has to run before updateForCurrentTab, because the mode update looks up and changes
     * views that exist only once the layout is set and wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_menu_home)
        dialogWindow = window
        init()
        updateForCurrentTab()
    }

    /**
     * 初始化popupWindow布局
     */
    fun init() {
        findViewById<ImageView>(R.id.popup_user_arrow_icon).setOnClickListener(this)

        // The login prompt is always shown and the user-info block always hidden, whatever state
        // the menu had before.
        findViewById<TextView>(R.id.popup_menu_user_info_login_in).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.popup_menu_user_info_view).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.popup_menu_login_layout).setOnClickListener(this)
        // With no offsets given, animateIn only fades, so the login row fades in after 150 ms
        // without moving.
        animateIn(findViewById<RelativeLayout>(R.id.popup_menu_login_layout), 150L)
        findViewById<TextView>(R.id.popup_menu_item_fav).setOnClickListener(this)
        findViewById<TextView>(R.id.popup_menu_item_history).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.popup_menu_item_download).setOnClickListener(this)
        findViewById<TextView>(R.id.popup_menu_item_clear).setOnClickListener(this)
        findViewById<TextView>(R.id.popup_menu_item_feedback).setOnClickListener(this)
        findViewById<TextView>(R.id.popup_menu_item_setting).setOnClickListener(this)
        findViewById<TextView>(R.id.popup_menu_item_vpn).setOnClickListener(this)
        findViewById<TextView>(R.id.popup_menu_item_exit).setOnClickListener(this)
        findViewById<TextView>(R.id.popup_menu_item_new_tabs).setOnClickListener(this)
        findViewById<TextView>(R.id.popup_menu_item_add_short_cut).setOnClickListener(this)
        findViewById<TextView>(R.id.popup_menu_item_translate).setOnClickListener(this)

        // Each list item rises from 30% of its own height below and fades in; delays run from 100
        // ms up to 320 ms, so the items appear one after another, except feedback at 120 ms.
        animateIn(findViewById<TextView>(R.id.popup_menu_item_exit), 100L, fromY = 0.3f)
        animateIn(findViewById<TextView>(R.id.popup_menu_item_vpn), 100L, fromY = 0.3f)
        animateIn(findViewById<TextView>(R.id.popup_menu_item_setting), 140L, fromY = 0.3f)
        animateIn(findViewById<TextView>(R.id.popup_menu_item_clear), 180L, fromY = 0.3f)
        animateIn(findViewById<RelativeLayout>(R.id.popup_menu_item_download), 220L, fromY = 0.3f)
        animateIn(findViewById<TextView>(R.id.popup_menu_item_history), 240L, fromY = 0.3f)
        animateIn(findViewById<TextView>(R.id.popup_menu_item_fav), 260L, fromY = 0.3f)
        animateIn(findViewById<TextView>(R.id.popup_menu_item_translate), 280L, fromY = 0.3f)
        animateIn(findViewById<TextView>(R.id.popup_menu_item_add_short_cut), 300L, fromY = 0.3f)
        animateIn(findViewById<TextView>(R.id.popup_menu_item_new_tabs), 320L, fromY = 0.3f)
        animateIn(findViewById<TextView>(R.id.popup_menu_item_feedback), 120L, fromY = 0.3f)

        findViewById<LinearLayout>(R.id.popup_menu_bottom_item_share_bg).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.popup_menu_bottom_item_download_bg).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.popup_menu_bottom_item_fav_bg).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.popup_menu_bottom_item_ref_bg).setOnClickListener(this)

        // The bottom-bar icons slide in from half their own width to the right, at delays of 50,
        // 120, 160 and 200 ms.
        animateIn(findViewById<ImageView>(R.id.popup_menu_bottom_item_fav), 50L, fromX = 0.5f)
        animateIn(findViewById<ImageView>(R.id.popup_menu_bottom_item_download), 120L, fromX = 0.5f)
        animateIn(findViewById<ImageView>(R.id.popup_menu_bottom_item_share), 160L, fromX = 0.5f)
        animateIn(findViewById<ImageView>(R.id.popup_menu_bottom_item_ref), 200L, fromX = 0.5f)

        // Shows the unread-download dot from the stored flag when the menu opens.
        findViewById<ImageView>(R.id.popup_menu_item_download_tips).apply {
            visibility = if (AppPreferences.getHasUnreadDownload()) View.VISIBLE else View.GONE
        }

        // Re-reads the same flag on each settings-icon event, so the dot stays current while the
        // menu is open.
        val onSettingObserver = FlowObserver<SettingObservable.SettingIconEvent, Unit> { _, _ ->
            findViewById<ImageView>(R.id.popup_menu_item_download_tips).apply {
                visibility = if (AppPreferences.getHasUnreadDownload()) View.VISIBLE else View.GONE
            }
        }
        onSettingObserver.asMain()
        // The observer is tied to a tracker bound to the host activity before it is registered.
        onSettingObserver.withLifecycle(StateTracker().bindContext(mActivity))
        SettingObservable.addObserver(onSettingObserver)
    }

    override fun onClick(view: View) {
        // 获取当前选中的tab
        var curTab = TabController.ensureCurrentTab(true)

        when (view.id) {
            // Empty branches still reach the dismiss at the end, so tapping them only closes the
            // menu.
            R.id.popup_menu_login_layout -> {
            }
            R.id.popup_menu_item_fav -> {
                openActivity(FavoriteActivity::class.java)
            }
            R.id.popup_menu_item_history -> {
                AnalyticsFacade.logEventFull(mActivity, "sdj_mylist", "click", "mylist", "history")
                openActivity(HistoryActivity::class.java)
            }
            R.id.popup_menu_item_download -> {
                AnalyticsFacade.logEventFull(mActivity, "sdj_mylist", "click", "mylist", "downloadfile")
                BrowserNavigator.INSTANCE.openDownloads(view.context)
            }
            R.id.popup_menu_item_clear -> {
                AnalyticsFacade.logEventFull(mActivity, "sdj_mylist", "click", "mylist", "cleandata")
                openActivity(SpnClearTraceActivity::class.java)
            }
            R.id.popup_menu_item_feedback -> {
            }
            R.id.popup_menu_item_vpn -> {
                // Unchecked cast: this item throws if the host is not MainActivity.
                var mainActivity = mActivity as MainActivity
                var homeRoot = mainActivity.getHomeRoot()
                homeRoot?.expandPanel(false)
            }
            R.id.popup_menu_item_setting -> {
                AnalyticsFacade.logEventFull(mActivity, "sdj_mylist", "click", "mylist", "setting")
                openActivity(SpnSettingActivity::class.java)
            }
            R.id.popup_menu_item_exit -> {
                AnalyticsFacade.logEventFull(mActivity, "sdj_mylist", "click", "mylist", "exit")
                if (mActivity is MainActivity) {
                    BrowserNavigator.INSTANCE.finishMainActivity()
                }
            }
            R.id.popup_menu_item_new_tabs -> {
                AnalyticsFacade.logEventFull(mActivity, "sdj_mylist", "click", "mylist", "newtab")
                curTab?.let {
                    // Before a new tab opens, the current page's thumbnail is cached so the tab
                    // switcher can show it; if capture returns null, no snapshot is stored.
                    val previewBitmap = it.captureThumbnail()
                    if (previewBitmap != null) {
                        val rect = Rect()
                        rect.set(0, 0, previewBitmap.width, previewBitmap.height)
                        // The cache key comes from the tab title. The stored metadata holds the
                        // full bitmap bounds and the page URL.
                        val cacheKey = ImageLoader.toLocalUrl(it.title)
                        val snapshotParams = TabSwitchLayout.encodeMetadata(rect, it.url)
                        ImageLoader.saveBitmap(cacheKey, previewBitmap, snapshotParams)
                    }
                }
                // The limit includes 12: with 12 tabs open, the toast is shown and no tab is
                // created, while with 11 a new tab opens.
                if (TabController.tabCount >= 12) {
                    ToastHelper.showMessageByIdFlagged(AppContextHolder.getContext(), R.string.max_tab_count, false)
                } else {
                    // 新建tab
                    TabController.openNewTab(-1, true, true)
                }
            }
            R.id.popup_menu_item_add_short_cut -> {
                AnalyticsFacade.logEventFull(mActivity, "sdj_mylist", "click", "mylist", "addhome")
                curTab?.let {
                    showAddShortCutDialog(it)
                }
            }
            R.id.popup_menu_item_translate -> {
                AnalyticsFacade.logEventFull(mActivity, "sdj_mylist", "click", "mylist", "translation")
                curTab?.let { tab ->
                    val url = tab.url
                    if (!TextUtils.isEmpty(url)) {
                        // The page URL is URL-encoded as UTF-8 so that its own query characters
                        // stay inside the outer u parameter; the source language is detected
                        // automatically and the target is fixed to Simplified Chinese.
                        val translateUrl = "https://translate.google.com/translate?hl=en&sl=auto&tl=zh-CN&u=" + URLEncoder.encode(url, "UTF-8")
                        tab.loadUrl(translateUrl)
                    }
                }
            }
            R.id.popup_menu_bottom_item_share_bg -> {
                // 打开分享
                if (isAppShareMode || curTab != null) {
                    var webTitle: String = ""
                    var webText: String = ""
                    var webUrl: String = ""
                    var onLineBitmap: Bitmap? = null

                    val options = BitmapFactory.Options()
                    // With inScaled false the drawables decode at their native pixel size, with no
                    // density scaling to the screen.
                    options.inTargetDensity = 480
                    options.inScaled = false
                    if (isAppShareMode) {
                        webTitle = mActivity.getString(R.string.share_app_title)
                        webText = mActivity.getString(R.string.share_app_description)
                        webUrl = mActivity.getString(R.string.share_app_url)
                        onLineBitmap = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_v2mate, options)
                        val statsMap: HashMap<String, String> = hashMapOf()
                        statsMap["action"] = "click"
                        statsMap["arrt"] = "syshare"
                        AnalyticsFacade.logEventMap(mActivity, "sdj_mylist", statsMap)
                    } else {
                        // A missing tab gives an empty URL, which getShareType maps to the other
                        // share type.
                        val shareType: Int = getShareType(curTab?.url ?: "")
                        if (shareType == facebookShareType) {
                            onLineBitmap = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_facebook, options)
                            webText = context.resources.getString(R.string.share_web_description)
                        } else if (shareType == twitterShareType) {
                            onLineBitmap = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_twitter, options)
                            webText = context.resources.getString(R.string.share_web_description)
                        } else if (shareType == youtubeShareType) {
                            onLineBitmap = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_youtube, options)
                            webText = context.resources.getString(R.string.share_web_description)
                        } else if (shareType == otherShareType) {
                            onLineBitmap = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_v2mate, options)
                            webText = context.resources.getString(R.string.share_web_description)
                        }
                        // Page mode always shares the tab's URL and display title, whichever icon
                        // was chosen.
                        webUrl = curTab?.url ?: ""
                        webTitle = curTab?.displayTitle ?: ""
                        val statsMap: HashMap<String, String> = hashMapOf()
                        statsMap["action"] = "click"
                        statsMap["arrt"] = "share"
                        AnalyticsFacade.logEventMap(mActivity, "sdj_mylist", statsMap)
                    }
                    // All collected values go into one share request; the app-share flag lets the
                    // share side tell app sharing from page sharing.
                    ShareConfig.with(mActivity)
                        .setTitle(webTitle)
                        .setImage(onLineBitmap)
                        .setText(webText)
                        .setAppShare(isAppShareMode)
                        .setRequestCode(1005)
                        .setUrl(webUrl)
                        .share()
                } else {
                    // 无可分享内容时不关闭菜单
                    return
                }
            }
            R.id.popup_menu_bottom_item_download_bg -> {
                // 文件保存
                AnalyticsFacade.logEventFull(mActivity, "sdj_mylist", "click", "mylist", "download")
                curTab?.let {
                    // Saving needs a tab; with none, the menu just closes.
                    SaveWebPageUtil.savePage(this.context, it)
                }
            }
            R.id.popup_menu_bottom_item_fav_bg -> {
                // With no tab, empty strings are passed, so the bookmark lookup runs for an empty
                // URL.
                var url = curTab?.url ?: ""
                var title = curTab?.displayTitle ?: ""
                toggleFavorite(url, title)
            }
            R.id.popup_menu_bottom_item_ref_bg -> {
                // 刷新当前
                AnalyticsFacade.logEventFull(mActivity, "sdj_mylist", "click", "mylist", "refresh")
                // resolve receives null when there is no tab.
                val scheme = Scheme.resolve(curTab?.url)
                // Example: on a home-like page at an http URL nothing reloads, while on a
                // home-like page at a file URL, or on any normal page, the current tab refreshes.
                if ((!isHomePage || scheme == Scheme.FILE || scheme == Scheme.CONTENT) && curTab != null) {
                    curTab?.refresh()
                }
            }

        }
        // Every branch ends here except the share branch with nothing to share, which returns
        // early and leaves the menu open.
        dismiss()
    }

    /**
     * Toggles the bookmark for url: if it already exists it is removed, otherwise it is added, and
     * the bottom icon and a toast reflect the result.
     */
    private fun toggleFavorite(url: String, title: String) {
        val dbWrapper = DaoProvider.instance.session
        BookmarkManager.checkExists(
            dbWrapper,
            mActivity,
            url,
            object : BookmarkManager.BookmarkCallback {
                override fun onResult(
                    context: Context, url1: String, success: Boolean,
                ) {
                    // Here success means the bookmark already exists.
                    if (success) {
                        val succ =
                            BookmarkManager.removeByUrl(dbWrapper, url1) != 0
                        if (succ) {
                            setFavoriteIcon(false)
                            ToastHelper.showMessage(
                                mActivity,
                                mActivity.resources.getString(R.string.delete_fav_success),
                            )
                            AnalyticsFacade.logEventFull(
                                mActivity,
                                "sdj_mylist",
                                "click",
                                "mylist",
                                "cancelfavorite"
                            )
                        }
                    } else {
                        // The callback receives url1, the URL the lookup ran with; it is used
                        // together with the title passed to toggleFavorite.
                        BookmarkManager.addBookmark(
                            dbWrapper,
                            mActivity,
                            url1,
                            title,
                            object : BookmarkManager.BookmarkCallback {
                                override fun onResult(
                                    context: Context,
                                    url: String,
                                    success: Boolean,
                                ) {
                                    // A failed add changes nothing and shows no message.
                                    if (success) {
                                        setFavoriteIcon(true)
                                        ToastHelper.showMessage(mActivity, mActivity.resources.getString(R.string.add_fav_success))
                                        SpnStats.logBookmarkAdd()
                                    }
                                }
                            },
                        )
                    }
                }
            },
        )
    }

    /**
     * The window is positioned after super.show, because the window attributes exist only once the
     * dialog has been created.
     */
    override fun show() {
        super.show()
        dialogWindow?.let {
            // Clearing the dim flag leaves the page behind the menu at full brightness.
            it.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val params = it.attributes
            // Anchored at the bottom-right. With right gravity, x and y are insets from the right
            // and bottom edges, so the menu sits 18 dp from the right and 4 dp above the bottom.
            params.gravity = Gravity.BOTTOM or Gravity.RIGHT
            params.x = DisplayUtils.dpToPx(mActivity, 18f)
            params.y = DisplayUtils.dpToPx(mActivity, 4f)
            it.attributes = params
        }
        AnalyticsFacade.logEventContext(mActivity, "sdj_mylist", "show", "mylist")
    }

    /**
     * Starts the target activity from the host activity; the menu is dismissed afterwards by
     * onClick.
     */
    private fun openActivity(cls: Class<*>) {
        val intent = Intent(mActivity, cls)
        mActivity.startActivity(intent)
    }

    /**
     * Switches the menu between app-share mode and page mode and records the mode in
     * isAppShareMode, which the share branch of onClick reads.
     */
    private fun updateMenuVisibility(isAppShare: Boolean, curTab: BrowserTab?) {
        if (isAppShare) {
            findViewById<TextView>(R.id.popup_menu_item_translate).apply {
                visibility = View.GONE
            }
            // 隐藏新开窗口按钮
            findViewById<TextView>(R.id.popup_menu_item_new_tabs).apply {
                visibility = View.GONE
            }
            findViewById<TextView>(R.id.popup_menu_item_add_short_cut).apply {
                visibility = View.GONE
            }
            // In app-share mode the download and favorite buttons are disabled, no longer
            // clickable and given their disabled backgrounds, while share stays clickable.
            findViewById<ImageView>(R.id.popup_menu_bottom_item_download).apply {
                isEnabled = false
            }
            findViewById<ImageView>(R.id.popup_menu_bottom_item_fav).apply {
                isEnabled = false
            }
            findViewById<LinearLayout>(R.id.popup_menu_bottom_item_share_bg).apply {
                isClickable = true
            }
            findViewById<LinearLayout>(R.id.popup_menu_bottom_item_download_bg).apply {
                isClickable = false
            }
            findViewById<LinearLayout>(R.id.popup_menu_bottom_item_fav_bg).apply {
                isClickable = false
            }
            findViewById<ImageView>(R.id.popup_menu_bottom_item_download).apply {
                setBackgroundResource(R.drawable.abc_menu_download_dis_d)
            }
            findViewById<ImageView>(R.id.popup_menu_bottom_item_fav).apply {
                setBackgroundResource(R.drawable.abc_menu_fav_dis_d)
            }
            isAppShareMode = true
        } else {
            findViewById<TextView>(R.id.popup_menu_item_new_tabs).apply {
                visibility = View.GONE
            }
            findViewById<TextView>(R.id.popup_menu_item_add_short_cut).apply {
                visibility = View.VISIBLE
            }
            // Page mode re-enables download and favorite and restores their normal backgrounds,
            // undoing the app-share state.
            findViewById<ImageView>(R.id.popup_menu_bottom_item_download).apply {
                isEnabled = true
            }
            findViewById<ImageView>(R.id.popup_menu_bottom_item_fav).apply {
                isEnabled = true
            }
            findViewById<LinearLayout>(R.id.popup_menu_bottom_item_share_bg).apply {
                isClickable = true
            }
            findViewById<LinearLayout>(R.id.popup_menu_bottom_item_download_bg).apply {
                isClickable = true
            }
            findViewById<LinearLayout>(R.id.popup_menu_bottom_item_fav_bg).apply {
                isClickable = true
            }
            findViewById<ImageView>(R.id.popup_menu_bottom_item_download).apply {
                setBackgroundResource(R.drawable.abc_menu_download_d)
            }
            findViewById<ImageView>(R.id.popup_menu_bottom_item_fav).apply {
                setBackgroundResource(R.drawable.abc_menu_fav_d)
            }
            // The translate rules run only when there is a tab with a URL.
            val url = curTab?.url
            if (curTab != null && url != null) {
                // 翻译目前不提供支持谷歌地址翻译；无翻译语言则隐藏页面翻译
                if (!url.startsWith("https://translate.googleusercontent.com/translate_c?")
                    && !TextUtils.isEmpty(pageLanguage) && !pageLanguage!!.contains("zh")
                ) {
                    // Compares pageLanguage with a literal made of two double-quote characters; in
                    // that case the decision falls back to the page title.
                    if (pageLanguage == "\"\"") {
                        // 当无翻译语言链接但是标题可以判断标题是否为中文
                        if (TextUtils.isEmpty(curTab.displayTitle) || containsChinese(curTab.displayTitle!!)) {
                            findViewById<TextView>(R.id.popup_menu_item_translate).apply {
                                visibility = View.GONE
                            }
                            return
                        }
                    }
                    findViewById<TextView>(R.id.popup_menu_item_translate).apply {
                        visibility = View.GONE
                    }
                } else {
                    findViewById<TextView>(R.id.popup_menu_item_translate).apply {
                        visibility = View.GONE
                    }
                }
            }
            isAppShareMode = false
        }
    }

    /**
     * 更新PopupWindow的界面
     */
    private fun updateForCurrentTab() {
        // Picks the menu mode from the current tab and, in page mode, starts the bookmark lookup
        // that sets the favorite icon.
        val curTab = TabController.currentTab
        val url = curTab?.url ?: ""
        // A tab counts as a sub-page when its current node is a StoreNode.
        val isSubPage = if (curTab != null && curTab.currentNode is StoreNode) {
            true
        } else {
            false
        }
        val mainActivity = mActivity as MainActivity
        val homeRoot = mainActivity.getHomeRoot()
        // Page mode only when the home root is not in home-tab mode, the tab is not a sub-page,
        // and the URL is not an about, file, javascript or internal URL; a missing tab gives an
        // empty URL.
        if (!(homeRoot?.pageMode == HomeRoot.PageMode.HomeTabMode || isSubPage
                        || UrlUtils.isAboutUrl(url) || UrlUtils.isFileUrl(url) || UrlUtils.isJavaScriptUrl(url) || UrlUtils.isInternalUrl(url))
        ) {
            isHomePage = false
            updateMenuVisibility(false, curTab)
            val dbWrapper = DaoProvider.instance.session
            BookmarkManager.checkExists(
                dbWrapper,
                mActivity,
                url,
                object : BookmarkManager.BookmarkCallback {
                    override fun onResult(
                        context: Context,
                        url: String,
                        success: Boolean,
                    ) {
                        // success is true when the URL is already bookmarked, so the icon shows
                        // the filled state.
                        setFavoriteIcon(success)
                    }
                },
            )
        } else {
            isHomePage = true
            updateMenuVisibility(true, curTab)
        }
    }

    /**
     * Changes both the image and the selected state of the favorite button so they stay in step.
     */
    private fun setFavoriteIcon(isFav: Boolean) {
        findViewById<ImageView>(R.id.popup_menu_bottom_item_fav).apply {
            setImageResource(
                if (isFav) {
                    R.drawable.abc_menu_fav_on_d
                } else {
                    R.drawable.abc_menu_fav_d
                },
            )
        }
        findViewById<ImageView>(R.id.popup_menu_bottom_item_fav).apply {
            isSelected = isFav
        }
    }

    /**
     * 创建添加快捷方式的窗口
     */
    private fun showAddShortCutDialog(curTab: BrowserTab) {

        // This local value shadows the field and is copied into it at the end of the method.
        val shortCutDialog = CustomDialog(mActivity)

        // Inflated with no parent, so the root view's layout parameters are not applied until
        // setCustomContent attaches it.
        val shortCutCustomView =
            mActivity.layoutInflater.inflate(R.layout.add_short_cut_dialog, null)
        // Prefills the current page title and puts the cursor after its last character.
        if (!TextUtils.isEmpty(curTab.displayTitle)) {
            shortCutCustomView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title)
                .setText(curTab.displayTitle)
            shortCutCustomView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title)
                .setSelection(curTab.displayTitle!!.length)
        }
        // The trim drops characters up to and including the space on both ends, such as spaces,
        // tabs and newlines.
        val shortCutTitle =
            shortCutCustomView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title).text.toString()
                .trim { it <= ' ' }
        shortCutDialog.setCustomMargin(0, DisplayUtils.dpToPx(mActivity, 20f), 0, 0)
        // The confirm button starts enabled only when the prefilled title is not blank.
        shortCutDialog.setConfirmEnabled(!TextUtils.isEmpty(shortCutTitle))
        shortCutCustomView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title)
            .addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int,
                    ) {
                        // The same rule applies while typing: a field holding only "  " trims to
                        // empty and disables confirm.
                        val shortCutTitle = s.toString().trim { it <= ' ' }
                        shortCutDialog.setConfirmEnabled(!TextUtils.isEmpty(shortCutTitle))
                    }

                    override fun afterTextChanged(s: Editable?) {}
                },
            )

        // Focus and the soft keyboard are requested 300 ms later, after showWithTag below has been
        // called.
        BusyManager.postDelayedAlt(
            Runnable {
                shortCutCustomView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title)
                    .requestFocus()
                KeyboardUtils.showKeyboard(
                    shortCutCustomView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title).context,
                    shortCutCustomView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title),
                )
            },
            300L,
        )

        val shortCutUrl: String = curTab.url
        // Falls back to a bundled web icon when the tab has no favicon.
        var iconBitmap: Bitmap? = curTab.favicon
        if (iconBitmap == null) {
            iconBitmap = BitmapFactory.decodeResource(
                mActivity.resources,
                R.drawable.favorite_web_day,
            )
        }
        shortCutDialog.setCustomContent(shortCutCustomView)
        // The icon view is looked up through the dialog, so this has to come after
        // setCustomContent has attached the inflated view.
        shortCutDialog.findViewById<ImageView>(R.id.short_cut_pop_web_icon)
            .setImageBitmap(iconBitmap)
        shortCutDialog.setTitle(
            mActivity.resources.getString(R.string.add_main_screen),
        )
        shortCutDialog.setCancelButton(
            R.string.cancel,
        ) { v: CustomDialog ->
            v.dismiss()
        }
        // On confirm the current field text, trimmed, becomes the shortcut name; the URL was taken
        // from the tab when the dialog opened.
        shortCutDialog.setConfirmButton(
            R.string.add,
        ) { v: CustomDialog ->
            val shortCutName =
                shortCutCustomView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title).text
                    .toString().trim { it <= ' ' }
            // A name with illegal characters shows a toast and returns without dismissing, so the
            // user can edit it and try again.
            if (FileUtils.containsIllegalChar(shortCutName)) {
                ToastHelper.showMessage(mActivity, mActivity.getString(R.string.short_cut_name_not_match))
                return@setConfirmButton
            }
            val site = GridSiteItem()
            site.url = shortCutUrl
            site.title = shortCutName
            // Saves the site through the grid-site flow and shows one toast each for exists,
            // success and error; site is the input passed to the run.
            GridSiteManager.addFavoriteFlow(DaoProvider.instance.session)
                .map { result ->
                    if (result == GridSiteManager.SaveResult.ExistsResult) {
                        ToastHelper.showMessage(
                            mActivity,
                            mActivity.getString(R.string.main_screen_exists),
                        )
                    } else if (result == GridSiteManager.SaveResult.SuccessResult) {
                        ToastHelper.showMessage(
                            mActivity,
                            mActivity.getString(R.string.main_screen_success),
                        )
                    } else if (result == GridSiteManager.SaveResult.ErrorResult) {
                        ToastHelper.showMessage(
                            mActivity,
                            mActivity.getString(R.string.main_screen_add_error),
                        )
                    }
                    // The dialog closes after any result, including the already-exists and error
                    // cases.
                    v.dismiss()
                    Unit
                }
                .onWorker()
                .runWithoutListener(site)
        }
        // Stored only now, just before showing, so dismissAll can close this dialog.
        this.shortCutDialog = shortCutDialog
        shortCutDialog.showWithTag("create_short_cut")
    }

    /**
     * 淡入并平移显示菜单项
     */
    private fun animateIn(
        view: View,
        delay: Long,
        fromX: Float = 0f,
        toX: Float = 0f,
        fromY: Float = 0f,
        toY: Float = 0f,
    ) {
        // Fade and slide both wait for delay; the fade lasts 400 ms and the slide 300 ms, so each
        // view finishes moving before it is fully opaque.
        val animationSet = AnimationSet(true)
        val alphaAnimation = AlphaAnimation(0f, 1f)
        alphaAnimation.interpolator = DecelerateInterpolator()
        alphaAnimation.duration = 400L
        alphaAnimation.startOffset = delay
        // Offsets are fractions of the view's own size. For a 40 px tall view with fromY = 0.3,
        // the slide starts 12 px lower and ends at its laid-out position.
        val translateAnimation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, fromX,
            Animation.RELATIVE_TO_SELF, toX,
            Animation.RELATIVE_TO_SELF, fromY,
            Animation.RELATIVE_TO_SELF, toY,
        )
        translateAnimation.duration = 300L
        translateAnimation.startOffset = delay
        translateAnimation.interpolator = DecelerateInterpolator()
        animationSet.addAnimation(alphaAnimation)
        animationSet.addAnimation(translateAnimation)
        view.startAnimation(animationSet)
    }

    /**
     * 获取分享类型
     */
    private fun getShareType(url: String): Int {
        // Matches the lower-cased host with contains, checking twitter first, then facebook, then
        // youtube. Example: m.youtube.com contains youtube and gives the youtube type.
        if (!TextUtils.isEmpty(url)) {
            val uri = Uri.parse(url)
            uri.host?.let {
                return if (it.lowercase(Locale.getDefault()).contains("twitter")) {
                    twitterShareType
                } else if (it.lowercase(Locale.getDefault()).contains("facebook")) {
                    facebookShareType
                } else if (it.lowercase(Locale.getDefault()).contains("youtube")) {
                    youtubeShareType
                } else {
                    otherShareType
                }
            }
        }
        // Reached for an empty URL, or when the parsed URI has no host, for example a bare word
        // with no scheme.
        return otherShareType
    }

    /**
     * 判断字符串 中文字符
     */
    private fun containsChinese(str: String): Boolean {
        // The character class covers the common CJK unified ideographs block plus full-width
        // Chinese punctuation; the pattern is compiled again on every call.
        val p = Pattern.compile("[\u4e00-\u9fa5\\！\\，\\。\\（\\）\\《\\》\\“\\”\\？\\：\\；\\【\\】]")
        val m = p.matcher(str)
        // find reports a match anywhere in the string, so a single Chinese character inside
        // English text is enough.
        return m.find()
    }

    /**
     * 关闭菜单及快捷方式窗口
     */
    fun dismissAll() {
        // Closes the menu, then the shortcut dialog if one was opened; the safe call covers the
        // case where none was.
        dismiss()
        shortCutDialog?.dismiss()
    }
}
