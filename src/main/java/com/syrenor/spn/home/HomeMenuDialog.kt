/*
 * Shows a bottom-anchored menu over the browser activity and turns each tap into an action on the
 * current tab or the app: opening history, favorites, settings, downloads or feedback, sharing,
 * refreshing, toggling a bookmark, or asking to exit. On creation it reads the current tab to
 * decide whether it is a plain web page. That decision sets the refresh rule, decides whether
 * sharing sends the app or the page, and decides whether refresh and add-to are usable. For web
 * pages it also looks up the bookmark state to draw the add-to icon. A set shared by all
 * instances, keyed by a caller tag, lets showForTag open a menu and lets dismiss release it.
 */
package com.syrenor.spn.home

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.syrenor.dao.DaoProvider
import com.syrenor.process.AnalyticsFacade
import com.syrenor.process.BrowserNavigator
import com.syrenor.process.MainActivity
import com.syrenor.process.SpnStats
import com.syrenor.process.UrlUtils
import com.syrenor.spn.activity.SpnSettingActivity
import com.syrenor.spn.bookmark.BookmarkManager
import com.syrenor.spn.bookmark.FavoriteActivity
import com.syrenor.spn.history.HistoryActivity
import com.syrenor.spn.share.ShareConfig
import com.syrenor.spn.tab.StoreNode
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.BrowserTab
import com.syrenor.spn.ui.ToastHelper
import com.badlogic.utils.LogUtils
import com.common.unit.DebugConfig
import com.sysatro.cache.LoadRequest.Scheme
import com.calmeto.main.my.WebFeedBackActivity
import com.calmeto.main.request.ServerApi
import com.calmeto.main.util2.ResourceUtil
import free.speedvpn.video.downloader.R
import java.util.Locale

class HomeMenuDialog(private val mActivity: Activity) :
    Dialog(mActivity, R.style.dialog),
    View.OnClickListener {

    /**
     * Tag given to showForTag; dismiss uses it to release the entry in OPEN_TAGS.
     */
    private var currentTag = ""
    /**
     * True when the page is a home or special page (see loadPageState); in onClick a true value
     * limits refresh to file and content URLs.
     */
    private var canRefresh = true
    /**
     * Despite its name, true means the menu was opened on a home or special page, and onClick then
     * shares the app itself instead of the tab's page. Only setMenuItemsEnabled sets it; bookmark
     * lookups do not.
     */
    private var isBookmarked = false
    /**
     * Codes returned by resolveSiteType to pick the share icon; they are only compared for
     * equality.
     */
    private var otherSiteType = 1000
    private var facebookSiteType = 1001
    private var youtubeSiteType = 1002
    private var twitterSiteType = 1003
    private var pendingUrl = ""

    private lateinit var mLlBookmarks: LinearLayout
    private lateinit var mLlAddTo: LinearLayout
    private lateinit var mIvAddTo: ImageView
    private lateinit var mLlHistory: LinearLayout
    private lateinit var mLlShare: LinearLayout
    private lateinit var mLlDownload: LinearLayout
    private lateinit var mLlFeedback: LinearLayout
    private lateinit var mLlRefresh: LinearLayout
    private lateinit var mLlSettings: LinearLayout
    private lateinit var mLlExitApp: LinearLayout
    private lateinit var mFlDismiss: FrameLayout

    /**
     * bindViews must run before loadPageState, which writes to the lateinit views and would throw
     * if they were unset. The window wraps its content in height and fills the width with no decor
     * padding, so the menu sits flush at the bottom. The attributes are assigned back at the end
     * so the changed size takes effect.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_menu_home)
        setCanceledOnTouchOutside(true)
        val window = checkNotNull(getWindow())
        window.setGravity(Gravity.BOTTOM)
        val attributes = window.attributes
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        window.getDecorView().setPadding(0, 0, 0, 0)
        window.setWindowAnimations(R.style.AnimaDialogAdd)
        window.attributes = attributes
        bindViews()
        loadPageState()
    }

    /**
     * Every clickable row routes to onClick; the add-to icon is kept separately only so
     * updateAddToIcon can repaint it.
     */
    private fun bindViews() {
        this.mLlBookmarks = findViewById(R.id.ll_book_mark)
        this.mLlAddTo = findViewById(R.id.ll_add_to)
        this.mIvAddTo = findViewById(R.id.iv_add_to)
        this.mLlHistory = findViewById(R.id.ll_history)
        this.mLlShare = findViewById(R.id.ll_share)
        this.mLlDownload = findViewById(R.id.ll_download)
        this.mLlFeedback = findViewById(R.id.ll_help_feedback)
        this.mLlRefresh = findViewById(R.id.ll_refresh)
        this.mLlSettings = findViewById(R.id.ll_setting)
        this.mLlExitApp = findViewById(R.id.ll_exit_app)
        this.mFlDismiss = findViewById(R.id.fl_dismiss)

        this.mLlBookmarks.setOnClickListener(this)
        this.mLlAddTo.setOnClickListener(this)
        this.mLlHistory.setOnClickListener(this)
        this.mLlShare.setOnClickListener(this)
        this.mLlDownload.setOnClickListener(this)
        this.mLlFeedback.setOnClickListener(this)
        this.mLlRefresh.setOnClickListener(this)
        this.mLlSettings.setOnClickListener(this)
        this.mLlExitApp.setOnClickListener(this)
        this.mFlDismiss.setOnClickListener(this)
    }

    /**
     * One handler serves all rows, branching on the view id. Every path ends in dismiss() except
     * share with nothing to share, which returns and leaves the menu open. The dismiss area
     * matches no branch and only closes the menu. currentTab may be null, so each branch that uses
     * it checks for that.
     */
    override fun onClick(v: View) {
        val currentTab = TabController.ensureCurrentTab(true)
        val id = v.id
        // Holds the share title; it stays empty when the tab has no display title.
        var str = ""

        if (id != R.id.ll_help_feedback) {
            if (id == R.id.ll_history) {
                openActivity(HistoryActivity::class.java)
            } else if (id == R.id.ll_book_mark) {
                openActivity(FavoriteActivity::class.java)
            } else if (id == R.id.ll_setting) {
                openActivity(SpnSettingActivity::class.java)
            } else if (id == R.id.ll_share) {
                // Sharing needs either app mode or a tab to take the URL from.
                if (isBookmarked || currentTab != null) {
                    val options = BitmapFactory.Options()
                    options.inTargetDensity = 480
                    // With inScaled false, BitmapFactory does not rescale the icon for density, so
                    // the bitmap keeps the drawable's pixel size.
                    options.inScaled = false
                    val decodeResource: Bitmap?
                    val description: String
                    val siteUrl: String
                    // In app mode the title, description and link all come from string resources,
                    // and the app icon is used.
                    if (isBookmarked) {
                        val shareTitle = mActivity.getString(R.string.share_app_title)
                        val shareContent = mActivity.getString(R.string.share_app_description)
                        siteUrl = mActivity.getString(R.string.share_app_url)
                        decodeResource = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_v2mate, options)
                        str = shareTitle
                        description = shareContent
                    } else {
                        // Example: a URL with host "mobile.twitter.com" yields twitterSiteType and
                        // the Twitter icon, while an unknown host or an empty URL yields
                        // otherSiteType and the app icon. All web cases use the same description
                        // string.
                        val determineSiteUrlType = resolveSiteType(currentTab?.url)
                        if (determineSiteUrlType == facebookSiteType) {
                            decodeResource = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_facebook, options)
                            description = getContext().getResources().getString(R.string.share_web_description)
                        } else if (determineSiteUrlType == twitterSiteType) {
                            decodeResource = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_twitter, options)
                            description = getContext().getResources().getString(R.string.share_web_description)
                        } else if (determineSiteUrlType == youtubeSiteType) {
                            decodeResource = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_youtube, options)
                            description = getContext().getResources().getString(R.string.share_web_description)
                        } else if (determineSiteUrlType == otherSiteType) {
                            decodeResource = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_v2mate, options)
                            description = getContext().getResources().getString(R.string.share_web_description)
                        } else {
                            decodeResource = null
                            description = ""
                        }
                        siteUrl = currentTab?.url ?: ""
                        if (currentTab != null) {
                            val displayTitle = currentTab.displayTitle
                            if (displayTitle != null) {
                                str = displayTitle
                            }
                        }
                    }
                    // setShareApp tells ShareConfig whether the app or a page is being shared; the
                    // same fixed request code is passed on every share.
                    ShareConfig.from(mActivity)
                        .setTitle(str)
                        .setIcon(decodeResource)
                        .setDescription(description)
                        .setShareApp(isBookmarked)
                        .setRequestCode(1005)
                        .setUrl(siteUrl)
                        .share()
                } else {
                    return
                }
            } else if (id == R.id.ll_download) {
                BrowserNavigator.INSTANCE.openDownloads(mActivity)
            } else if (id == R.id.ll_refresh) {
                // Example: on a normal web page canRefresh is false, so the tab reloads. On a home
                // page showing an https URL, canRefresh is true and the scheme is neither file nor
                // content, so nothing happens.
                val scheme = Scheme.resolve(currentTab?.url)
                // On home and special pages only file and content URLs are refreshed
                if (currentTab != null && !(canRefresh && scheme != Scheme.FILE && scheme != Scheme.CONTENT)) {
                    currentTab.refresh()
                }
            } else if (id == R.id.ll_exit_app) {
                // Exit is asked only when the host is MainActivity; otherwise the tap just closes
                // the menu.
                if (mActivity is MainActivity) {
                    mActivity.showExitPrompt()
                }
            } else if (id == R.id.ll_add_to) {
                // A missing tab or title falls back to an empty string before the bookmark toggle.
                val url = currentTab?.url ?: ""
                var title = ""
                if (currentTab != null) {
                    val displayTitle = currentTab.displayTitle
                    if (displayTitle != null) {
                        title = displayTitle
                    }
                }
                addBookmark(url, title)
            }
        } else {
            openFeedback()
        }

        dismiss()
    }

    /**
     * Matches a substring of the lowercased host, checked in the order twitter, facebook, youtube,
     * so a host containing two of these takes the first match. An empty input, a null host, or no
     * match all give otherSiteType. Lowercasing uses the default locale.
     */
    private fun resolveSiteType(str: String?): Int {
        if (!TextUtils.isEmpty(str)) {
            val host = Uri.parse(str).host
            if (host != null) {
                if (host.lowercase(Locale.getDefault()).contains("twitter")) {
                    return twitterSiteType
                }
                if (host.lowercase(Locale.getDefault()).contains("facebook")) {
                    return facebookSiteType
                }
                if (host.lowercase(Locale.getDefault()).contains("youtube")) {
                    return youtubeSiteType
                }
                return otherSiteType
            }
        }
        return otherSiteType
    }

    /**
     * The page URL is a fixed base plus ServerApi.buildQueryString(). The same string is logged
     * and passed as the URL extra, with the localized title in the TITLE extra.
     */
    private fun openFeedback() {
        val intent = Intent(mActivity, WebFeedBackActivity::class.java)
        intent.putExtra("TITLE", ResourceUtil.getString(R.string.feedback))

        val sb = "https://res.app-host.example/apph5/feedback_jp.html" + ServerApi.buildQueryString()
        // The message object captures the URL in a field and builds the text only when log() is
        // called.
        DebugConfig.log(object : LogUtils.LogMessage {
            val url: String = sb

            override fun log(): String {
                return "HomeDialogMenu-actionFeedbackAct-url_get->" + this.url
            }
        })

        intent.putExtra("URL", sb)
        mActivity.startActivity(intent)
    }

    private fun openActivity(activityClass: Class<*>) {
        val intent = Intent(mActivity, activityClass)
        mActivity.startActivity(intent)
    }

    /**
     * Home tab mode, a StoreNode page, or an about, file, javascript or internal URL counts as a
     * special page. Any other URL counts as a web page, and for those the bookmark lookup runs so
     * the add-to icon shows whether the URL is saved.
     */
    private fun loadPageState() {
        val tab = TabController.currentTab
        val url = tab?.url ?: ""
        val isNative = tab?.currentNode is StoreNode
        // The cast requires the dialog to be hosted by MainActivity; a null root is treated as not
        // being in home tab mode.
        val root = (mActivity as MainActivity).getHomeRoot()
        if (root?.pageMode == HomeRoot.PageMode.HomeTabMode || isNative ||
            UrlUtils.isAboutUrl(url) || UrlUtils.isFileUrl(url) ||
            UrlUtils.isJavaScriptUrl(url) || UrlUtils.isInternalUrl(url)
        ) {
            canRefresh = true
            setMenuItemsEnabled(true, tab)
        } else {
            canRefresh = false
            setMenuItemsEnabled(false, tab)
            val session = DaoProvider.instance.getSession()
            BookmarkManager.checkExists(session, mActivity,
                url, object : BookmarkManager.BookmarkCallback {
                    override fun onResult(activity: Context, url: String, isBookmarked: Boolean) {
                        updateAddToIcon(isBookmarked)
                    }
                })
        }
    }

    /**
     * Despite the parameter name, true disables refresh and add-to, fades them to 0.3 alpha and
     * switches sharing to app mode. False makes both usable at full opacity and shares the page.
     */
    private fun setMenuItemsEnabled(enabled: Boolean, tab: BrowserTab?) {
        if (enabled) {
            isBookmarked = true
            mLlRefresh.isEnabled = false
            mLlRefresh.alpha = 0.3f
            mLlAddTo.isEnabled = false
            mLlAddTo.alpha = 0.3f
        } else {
            isBookmarked = false
            mLlRefresh.isEnabled = true
            mLlRefresh.alpha = 1.0f
            mLlAddTo.isEnabled = true
            mLlAddTo.alpha = 1.0f
        }
    }

    /**
     * Toggles the bookmark for url: an existing entry is removed and a missing one is added.
     * Removal counts only when removeByUrl returns a nonzero count, and adding acts only when its
     * callback reports success. On success the icon is repainted and a toast is shown; adds also
     * record analytics and stats. onClick calls dismiss right after this returns.
     */
    private fun addBookmark(url: String, title: String) {
        val session = DaoProvider.instance.getSession()
        BookmarkManager.checkExists(session, mActivity,
            url, object : BookmarkManager.BookmarkCallback {
                override fun onResult(activity: Context, url: String, isBookmarked: Boolean) {
                    if (isBookmarked) {
                        if (BookmarkManager.removeByUrl(session, url) != 0) {
                            updateAddToIcon(false)
                            val mode = mActivity.resources.getString(R.string.delete_fav_success)
                            ToastHelper.showMessage(mActivity, mode)
                        }
                    } else {
                        BookmarkManager.addBookmark(session, mActivity, url, title,
                            object : BookmarkManager.BookmarkCallback {
                                override fun onResult(activity: Context, url: String, isBookmarked: Boolean) {
                                    if (isBookmarked) {
                                        AnalyticsFacade.setUserId("sd_browser_bookmark_add")
                                        updateAddToIcon(true)
                                        val mode = mActivity.resources.getString(R.string.add_fav_success)
                                        ToastHelper.showMessage(mActivity, mode)
                                        SpnStats.logBookmarkAdd()
                                    }
                                }
                            })
                    }
                }
            })
    }

    /**
     * Bookmarked shows the filled icon with the add-to tint at full opacity; otherwise it shows
     * the outline icon with a black tint at 0.6 alpha.
     */
    private fun updateAddToIcon(isBookmarked: Boolean) {
        mIvAddTo.setImageResource(if (isBookmarked) R.drawable.ic_dialog_add_to else R.drawable.ic_dialog_add_to_border)
        mIvAddTo.imageTintList = ColorStateList.valueOf(getColor(if (isBookmarked) R.color.color_add_to else R.color.black))
        mIvAddTo.alpha = if (isBookmarked) 1.0f else 0.6f
    }

    private fun getColor(resId: Int): Int {
        return mActivity.resources.getColor(resId)
    }

    /**
     * Does nothing if a menu with the same tag is already open. The tag is recorded before show(),
     * so a repeat call is blocked while the menu is up. If show() throws, the tag is removed again
     * so a later call can retry.
     */
    fun showForTag(tag: String) {
        this.currentTag = tag
        if (OPEN_TAGS.contains(this.currentTag)) {
            return
        }
        try {
            AnalyticsFacade.setUserId("sd_menu_all_show")
            OPEN_TAGS.add(this.currentTag)
            show()
        } catch (e: Exception) {
            OPEN_TAGS.remove(tag)
            e.printStackTrace()
        }
    }

    override fun show() {
        super.show()
    }

    /**
     * Releases the tag so a later showForTag with it can open a menu. Exceptions from the base
     * dismiss are swallowed.
     */
    override fun dismiss() {
        if (!TextUtils.isEmpty(this.currentTag) && OPEN_TAGS.contains(this.currentTag)) {
            OPEN_TAGS.remove(this.currentTag)
        }
        try {
            super.dismiss()
        } catch (ex: Exception) {
        }
    }

    /**
     * The set lives in the companion, so the guard spans all HomeMenuDialog instances; it is a
     * plain HashSet with no locking.
     */
    companion object {
        // Tags of menus currently shown, so each tag opens at most one menu
        private val OPEN_TAGS: MutableSet<String> = HashSet()
    }
}
