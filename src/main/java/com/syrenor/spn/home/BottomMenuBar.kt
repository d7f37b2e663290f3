/*
 * Implements the browser's bottom toolbar as a FrameLayout that inflates its buttons, forwards
 * taps to a HomeEventListener, and keeps icons, colors and visibility in step with the current
 * tab, download events and VPN state. The init block registers web clients and a tab listener on
 * TabController, inflates the views, then subscribes to setting, color and URL signals; these
 * callbacks lead into updateTabControls, updateBackground or updateSearchText. updateBackground
 * decides isBgViewDark, which updateIcons, the VPN icon and the download animations read to pick
 * light or dark artwork. menuState is shared by slideBar and onClick, so taps are dropped while a
 * slide runs. The host must call onResume and onPause to gate the download dot, and onDestroy to
 * drop the VPN and LiveData observers.
 */
package com.syrenor.spn.home

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorCompat
import androidx.core.view.ViewPropertyAnimatorListener
import androidx.lifecycle.Observer

import co.melvono.lib.strongswan.VpnAgent
import co.melvono.lib.strongswan.VpnServer

import com.airbnb.lottie.LottieAnimationView
import com.syrenor.util.ThemeColors
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.process.BrowserNavigator
import com.syrenor.process.MainActivity
import com.syrenor.spn.download.DownloadFileFacade
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.event.SettingObservable
import com.syrenor.spn.mode.PrivateModeSwitch
import com.syrenor.spn.tab.NoOpTabListener
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.TabListener
import com.syrenor.spn.tab.TabNode
import com.syrenor.spn.tab.WebViewTab
import com.syrenor.spn.tab.BrowserTab
import com.syrenor.spn.ui.HomeMenuImageView
import com.syrenor.spn.ui.TabCountsImageView
import com.syrenor.spn.ui.ToastHelper
import com.syrenor.spn.vpn.VpnObserver
import com.syrenor.spn.vpn.VpnManager
import com.bumptech.glide.Glide
import com.common.unit.AppHelper
import com.common.unit.DebugConfig
import com.common.unit.ui.NetworkUtil
import com.sysatro.bitmap.withLifecycle
import com.sysatro.lifecycle.StateTracker
import com.sysatro.observe.FlowObserver
import com.calmeto.main.util2.ResourceUtil
import com.tx.webkit.WebView
import com.tx.webkit.WebViewClient
import com.tx.webkit.extension.WebViewExtensionClient
import free.speedvpn.video.downloader.R
import us.zaltemex.common.a.BaseApplication
import us.zaltemex.common.cache.Prefs

/**
 * Needs an Activity rather than any Context: observeStates and onDestroy cast context to
 * MainActivity for LiveData observation, so any other host fails at runtime.
 */
class BottomMenuBar(
    private val mContext: Activity, attrs: AttributeSet? = null
) : FrameLayout(mContext, attrs), View.OnClickListener, VpnObserver {

    /**
     * View references are filled by inflateViews during init; each Fl frame is the click target,
     * and the inner image view carries the icon.
     */
    private lateinit var mFlBack: FrameLayout
    private lateinit var mMenuBarBack: HomeMenuImageView
    private lateinit var mFlForward: FrameLayout
    private lateinit var mMenuBarForward: HomeMenuImageView
    private lateinit var mFlHome: FrameLayout
    private lateinit var mMenuBarHome: HomeMenuImageView
    private lateinit var mFlTabs: FrameLayout
    private lateinit var mMenuBarTabs: TabCountsImageView
    private lateinit var mIvTabsPrivate: HomeMenuImageView

    private lateinit var mFlToggle: FrameLayout
    private lateinit var mPopupToggle: HomeMenuImageView
    private lateinit var mFlSearch: FrameLayout
    private lateinit var mMenuBarSearch: HomeMenuImageView
    private lateinit var mTvSearch: TextView

    private lateinit var mFlVpn: FrameLayout
    private lateinit var mVpnLayout: HomeMenuImageView
    private lateinit var mVpnAnimView: LottieAnimationView
    private lateinit var mVpnStatusView: View
    private lateinit var mFlDownload: FrameLayout
    private lateinit var mMenuBarDownload: HomeMenuImageView
    private lateinit var mMenuBarDownloadLottie: LottieAnimationView
    private lateinit var mMenuBarDownloadLottieDark: LottieAnimationView

    private lateinit var mMenuBarDownloadRedPoint: View
    private lateinit var mRootView: View
    /**
     * Set by the host's onResume and onPause; the download observer raises the red dot only while
     * this is true.
     */
    private var resumed = false
    /**
     * Starts as ForceShow, which makes slideBar refuse to move the bar until updateTabControls
     * calls markHideEnabled; InAnim makes onClick drop taps.
     */
    private var menuState = HomeEventListener.ViewState.ForceShow
    private var menuListener: HomeEventListener? = null

    /**
     * Animator of the slide in progress, cleared by its end or cancel callback so the next
     * slideBar call knows nothing is running.
     */
    private var currentAnimator: ViewPropertyAnimatorCompat? = null
    /**
     * Page callbacks from the tabs' web views; a page start refreshes the controls and snaps the
     * bar back into view, while history updates and page finish pass false, so they refresh
     * without pulling back a bar that was slid away.
     */
    private val webClient: WebViewClient = object : WebViewClient() {
        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            updateTabControls(false)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            updateTabControls(false)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            updateTabControls()
        }
    }

    /**
     * Refreshes only on the first creation, layout or paint of a web view's contents, not on every
     * repaint.
     */
    private val webExtensionClient: WebViewExtensionClient = object : WebViewExtensionClient() {
        override fun onContentsPaint(
            view: WebView?,
            newCreated: Boolean,
            firstLayout: Boolean,
            firstPaint: Boolean
        ) {
            if (newCreated || firstLayout || firstPaint) {
                updateTabControls()
            }
        }
    }

    /**
     * Keeps the tab count, navigation buttons and background in step with tab events; the
     * background is recomputed only when the event concerns the current tab.
     */
    private val tabListener: TabListener = object : NoOpTabListener() {

        override fun onTabOpened(tab: BrowserTab) {
            TabController.tabCount
            updateTabControls()
            setTabCountText(tabCount)
        }

        override fun onTabSwitched(tab: BrowserTab, curNode: TabNode, isExist: Boolean) {
            updateTabControls()
            if (TabController.isCurrentTab(tab)) {
                updateBackground()
            }
        }

        override fun onTabClosed(tab: BrowserTab) {
            updateTabControls()
        }

        override fun onTabShown(tab: BrowserTab) {
            TabController.tabCount
            setTabCountText(tabCount)
        }

        override fun onStart() {
            setTabCountText(tabCount)
        }

        // On stop the badge shows 1 whatever the real count is.
        override fun onStop() {
            setTabCountText(1)
        }

        override fun onTabHidden(tab: BrowserTab) {
            if (TabController.isCurrentTab(tab)) {
                updateTabControls()
            }
        }

        override fun onTabReset(tab: BrowserTab) {
            TabController.tabCount
            updateTabControls()
            setTabCountText(tabCount)
            if (TabController.isCurrentTab(tab)) {
                updateBackground()
            }
        }
    }

    /**
     * The FlowObservers are bound to this view and its context through StateTracker, while the
     * LiveData observer and the VPN observer are removed only in onDestroy.
     */
    private fun observeStates() {
        FlowObserver<SettingObservable.SettingIconEvent, Unit> { _, _ ->
            updateToggleIcon(AppPreferences.getHasUnreadDownload())
        }.also {
            it.onWorker()
            it.withLifecycle(StateTracker().bindContext(context).bindView(this))
        }.let {
            SettingObservable.addObserver(it)
        }

        // A trace mode change recolors the bar and gives the tab icon the traceless look exactly
        // when isTrace is false.
        FlowObserver<SettingObservable.TraceModeEvent, Unit> { _, data ->
            updateBackground()
            mMenuBarTabs.setTraceless(!data.isTrace)
        }.also {
            it.onWorker()
            it.withLifecycle(StateTracker().bindContext(context).bindView(this))
        }.let {
            SettingObservable.addObserver(it)
        }

        // intSignal carries the page background color read by updateBackground; each new value
        // triggers a recolor.
        TabController.intSignal.let { signal ->
            FlowObserver<Int, Unit> { _, _ ->
                updateBackground()
            }.also {
                it.onWorker()
                it.withLifecycle(StateTracker().bindContext(context).bindView(this))
            }.let {
                signal.observe(it)
            }
        }

        // stringSignal carries the text shown in the search field.
        TabController.stringSignal.let { signal ->
            FlowObserver<String, Unit> { _, _ ->
                updateSearchText()
            }.also {
                it.onWorker()
                it.withLifecycle(StateTracker().bindContext(context).bindView(this))
            }.let {
                signal.observe(it)
            }
        }

        // Raises the persisted red dot when a download reaches the succeeded status, but only
        // after the 500 ms window below and while resumed. Example: a success arriving 200 ms
        // after construction, or while paused, leaves the dot unchanged.
        DownloadFileFacade.getSharedInstance().itemLiveData.observe(context as MainActivity, Observer<DownloadItemData> { data ->
            //下载完成
            if (!shown && resumed && data != null
                && data.status.id == DownloadItemData.DownloadStatus.SucceededStatus.id
            ) {
                // Persisting the flag lets inflateViews restore the dot the next time the bar is
                // built.
                Prefs.putBoolean("download_show_red_dot", true)
                setDownloadRedPointVisible(true)
            }
        })

        // Clears shown half a second after subscribing, ending the window in which download events
        // are ignored.
        mMenuBarDownload.postDelayed({
            shown = false
        }, 500L)
        // Registers for the VpnObserver callbacks below; paired with removeObserver in onDestroy.
        VpnManager.getInstance().addObserver(this, "BottomMenuBar")
    }

    fun setDownloadRedPointVisible(show: Boolean) {
        mMenuBarDownloadRedPoint.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun onPause() {
        resumed = false
    }

    fun onResume() {
        resumed = true
    }

    /**
     * Must be called by the host, otherwise the VpnManager instance keeps this view registered and
     * keeps calling it.
     */
    fun onDestroy() {
        VpnManager.getInstance().removeObserver(this)
        DownloadFileFacade.getSharedInstance().itemLiveData.removeObservers(context as MainActivity)
    }

    /**
     * Filled by inflateViews with every frame that gets this view as its click listener.
     */
    private val clickableViews = ArrayList<View>()
    var webPageLang: String = ""
    /**
     * True during the first 500 ms after observeStates, which suppresses the download red dot.
     */
    private var shown = true
    /**
     * Whether the current page background counts as dark; set only by updateBackground and read by
     * the icon, VPN and animation methods to pick artwork.
     */
    private var isBgViewDark = false
    /**
     * Counts only tabs whose private flag matches the current private mode. Example: tabs [normal,
     * private, normal] with private mode off gives 2, with it on gives 1. A null tab at any index
     * throws.
     */
    private val tabCount: Int get() {
        val count = TabController.tabCount
        val privateMode = PrivateModeSwitch.getInstance().isEnabled
        var total = 0
        for (i in 0 until count) {
            val tab = TabController.getTabAt(i)
            if (privateMode) {
                if (!tab!!.isPrivate()) continue
            } else {
                if (tab!!.isPrivate()) continue
            }
            total++
        }
        return total
    }

    /**
     * Must run before anything touches the lateinit views; the init block calls it before
     * updateTabControls and observeStates.
     */
    private fun inflateViews() {
        mRootView =
            LayoutInflater.from(context).inflate(R.layout.layout_bottom_bar, this, true)

        mFlBack = mRootView.findViewById(R.id.fl_back)
        mMenuBarBack = mRootView.findViewById(R.id.menubar_back)
        // Tags are the codes onClick passes to the listener; they differ only in the low 16 bits.
        mFlBack.tag = 65536001
        clickableViews.add(mFlBack)

        mFlForward = mRootView.findViewById(R.id.fl_forward)
        mMenuBarForward = mRootView.findViewById(R.id.menubar_forward)
        mFlForward.tag = 65536002
        clickableViews.add(mFlForward)

        mFlVpn = mRootView.findViewById(R.id.fl_vpn)
        mVpnAnimView = mRootView.findViewById(R.id.menubar_vpn_anim)
        mVpnStatusView = mRootView.findViewById(R.id.menubar_vpn_status)
        mVpnLayout = mRootView.findViewById(R.id.menubar_vpn)

        mFlVpn.tag = 65536009
        clickableViews.add(mFlVpn)

        mFlToggle = mRootView.findViewById(R.id.fl_toggle)
        mPopupToggle = mRootView.findViewById(R.id.menubar_toggle)
        mFlToggle.tag = 65536006
        clickableViews.add(mFlToggle)

        mFlTabs = mRootView.findViewById(R.id.fl_tabs)
        mMenuBarTabs = mRootView.findViewById(R.id.menubar_tabs)
        mIvTabsPrivate = mRootView.findViewById(R.id.iv_tabs_private)

        mFlTabs.tag = 65536005
        clickableViews.add(mFlTabs)

        mFlSearch = mRootView.findViewById(R.id.fl_search)
        mMenuBarSearch = mRootView.findViewById(R.id.menubar_search)
        mFlSearch.tag = 65536008
        clickableViews.add(mFlSearch)

        mTvSearch = mRootView.findViewById(R.id.tv_search)
        mMenuBarDownloadRedPoint = mRootView.findViewById(R.id.menubar_download_red_point)
        mMenuBarDownloadLottie = mRootView.findViewById(R.id.menubar_download_lottie)
        mMenuBarDownloadLottieDark = mRootView.findViewById(R.id.menubar_download_lottie_dark)
        mFlDownload = mRootView.findViewById(R.id.fl_download)
        mMenuBarDownload = mRootView.findViewById(R.id.menubar_download)
        mFlDownload.tag = 65536011
        clickableViews.add(mFlDownload)

        mFlHome = mRootView.findViewById(R.id.fl_home)
        mMenuBarHome = mRootView.findViewById(R.id.menubar_home)
        mFlHome.tag = 65536004
        clickableViews.add(mFlHome)

        // Back and forward start disabled until updateTabControls reads the tab's history.
        mMenuBarBack.isEnabled = false
        mMenuBarForward.isEnabled = false

        for (i in clickableViews.indices) {
            clickableViews[i].setOnClickListener(this)
        }

        updateSystemUiFlags()
        updateIcons()
        // Restores the red dot persisted by the download observer.
        if (Prefs.getBoolean("download_show_red_dot", false)) {
            setDownloadRedPointVisible(true)
        } else {
            setDownloadRedPointVisible(false)
        }
    }

    override fun onClick(v: View) {
        // Non-Int tags and taps during a slide are ignored.
        if (v.getTag() !is Int || menuState == HomeEventListener.ViewState.InAnim) {
            return
        }
        val tag = v.getTag() as Int
        // Masking keeps the high 16 bits. Example: 65536009 masked with 0xffff0000 gives 65536000,
        // so the check passes and the full tag 65536009 is dispatched.
        val id = tag and 0xffff0000.toInt()
        // all menu item tags share the same high bits
        if (id == 65536000) {
            menuListener?.dispatch(tag, v)
        }
    }

    private fun markHideEnabled() {
        menuState = HomeEventListener.ViewState.HideEnable
    }

    /**
     * Animates parentView's translationY to its full height when isUp, otherwise to 0, and returns
     * whether an animation started. It returns false while ForceShow or when the bar already sits
     * at the target. Example: a parent 150 px tall at translationY 0 with isUp true animates to
     * 150; a second identical call then returns false.
     */
    fun slideBar(
        isUp: Boolean, duration: Int, parentView: View, listener: ViewPropertyAnimatorListener?
    ): Boolean {
        if (menuState == HomeEventListener.ViewState.ForceShow) {
            return false
        }
        // Cancelling fires onAnimationCancel, which clears currentAnimator before it is replaced
        // below.
        if (currentAnimator != null) {
            currentAnimator!!.cancel()
        }
        val endValue = (if (isUp) parentView.height else 0).toFloat()
        val startValue = parentView.translationY
        if (startValue == endValue) {
            return false
        }

        currentAnimator =
            ViewCompat.animate(parentView).translationY(endValue).setDuration(duration.toLong())
        currentAnimator?.setListener(object : ViewPropertyAnimatorListener {
            override fun onAnimationStart(view: View) {
                listener?.onAnimationStart(view)
            }

            override fun onAnimationEnd(view: View) {
                // Leaves a ForceShow set while the slide ran in place.
                if (menuState != HomeEventListener.ViewState.ForceShow) {
                    menuState = HomeEventListener.ViewState.HideEnable
                }
                listener?.onAnimationEnd(view)
                currentAnimator =
                    null
            }

            // Unlike onAnimationEnd, this path leaves menuState as InAnim.
            override fun onAnimationCancel(view: View) {
                listener?.onAnimationCancel(view)
                currentAnimator =
                    null
            }
        })?.start()
        // Set after start, so taps stay blocked until the onAnimationEnd callback moves the state on.
        menuState = HomeEventListener.ViewState.InAnim
        return true
    }

    fun setWebMenuListener(listener: HomeEventListener) {
        this.menuListener = listener
    }

    private var bottomBarHeight = 0
    fun applyToggleIcon() {
        updateToggleIcon(AppPreferences.getHasUnreadDownload())
    }

    private fun updateToggleIcon(isDark: Boolean) {
        mPopupToggle.setImageResource(R.drawable.abc_menu_lable_new)
    }

    fun updateTabCount() {
        setTabCountText(tabCount)
    }

    /**
     * Updates the badge and the private icon together, so the icon follows the mode each time the
     * count changes.
     */
    private fun setTabCountText(count: Int) {
        mMenuBarTabs.setText(count)
        updatePrivateIcon()
    }

    fun updatePrivateIcon() {
        mIvTabsPrivate.visibility = if (PrivateModeSwitch.getInstance().isEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Re-themes the icons and sets visibility and enabled state from the current tab; with no
     * current tab nothing changes. With logo true it also snaps the bar back to translationY 0
     * through a zero-length slide.
     */
    fun updateTabControls(logo: Boolean = true) {
        val tab = TabController.currentTab
        if (tab != null) {
            resetIcons()
            mMenuBarTabs.setVisibility(VISIBLE)
            // The search frame is hidden on the new-tab page and shown on any other URL.
            if (BrowserNavigator.INSTANCE.isNewTabUrl(tab.url)) {
                mFlSearch.setVisibility(GONE)
            } else {
                mFlSearch.setVisibility(VISIBLE)
            }
            mFlToggle.setVisibility(GONE)
            val group = parent as? ViewGroup
            if (group != null && logo) {
                slideBar(false, 0, group, null)
            }
            // Runs after slideBar so the InAnim state it just set is replaced by HideEnable,
            // unblocking taps and allowing later slides; this is also what first lifts the initial
            // ForceShow.
            markHideEnabled()
            mFlForward.setVisibility(View.VISIBLE)
            // With forward history the forward selector is shown; otherwise the slot shows the
            // home selector and stays enabled.
            if (tab.canGoForward()) {
                mMenuBarForward.setImageResource(R.drawable.abc_menu_forward_selector_d)
                mFlForward.isEnabled = tab.canGoForward()

            } else {
                mMenuBarForward.setImageResource(R.drawable.ic_menu_home_selector_d)
                mFlForward.isEnabled = true

            }
            mFlBack.setEnabled(tab.canGoBack())
            mFlHome.setVisibility(VISIBLE)
            mFlBack.setVisibility(GONE)
            mFlForward.setVisibility(GONE)
        }
    }

    /**
     * Re-applies each icon's theme; the tab badge gets isBgViewDark directly.
     */
    private fun resetIcons() {
        mMenuBarBack.applyTheme()
        mMenuBarForward.applyTheme()
        mPopupToggle.applyTheme()
        mMenuBarTabs.updateTheme(isBgViewDark)
        mMenuBarHome.applyTheme()
        mMenuBarSearch.applyTheme()
        updatePrivateIcon()
    }

    /**
     * Picks a light status bar when the background is not dark, keeps layout-fullscreen in both
     * cases, and writes the flags only when they differ. Exceptions are swallowed, so a failure
     * leaves the flags untouched.
     */
    private fun updateSystemUiFlags() {
        if (context != null) {
            val isDark = isBgViewDark
            try {
                val flag = if (!isDark) {
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                } else {
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
                val decorView = (context as Activity).window.decorView
                if (decorView.systemUiVisibility != flag) {
                    (context as Activity).window.decorView.systemUiVisibility = flag
                }
            } catch (e: Exception) {
            }

            DebugConfig.log("201230b-BottomMenuBar-initMenuIcon-SYSTEM_UI_FLAG_LIGHT_STATUS_BAR->")
        }
    }

    /**
     * 22 dp in pixels, the size passed for the circular search backgrounds built in init.
     */
    val dp_22: Int = AppHelper.dipToPx(AppHelper.getApplication(), 22f)

    /**
     * White-tinted dark variants, built once in init and reused by updateIcons and the VPN
     * methods.
     */
    var mMenuBarBack_Dark: Drawable? = null
    var mMenuBarForward_Dark: Drawable? = null
    var mMenuBarHome_Dark: Drawable? = null
    var ic_icon_vpn_conn_Dark: Drawable? = null
    var mTvSearch_Light: Drawable? = null
    var mTvSearch_Dark: Drawable? = null
    var ic_icon_normal_download_Dark: Drawable? = null

    /**
     * Swaps the icons between light and dark artwork by isBgViewDark; called at inflation and by
     * updateBackground when the darkness flips.
     */
    private fun updateIcons() {
        DebugConfig.log("201230b-BottomMenuBar-initMenuIcon-isBgViewDark->$isBgViewDark")
        if (isBgViewDark) {
            mMenuBarBack.setImageDrawable(mMenuBarBack_Dark)
            mMenuBarForward.setImageDrawable(mMenuBarForward_Dark)
            mMenuBarHome.setImageDrawable(mMenuBarHome_Dark)

            mMenuBarDownload.setImageResource(R.drawable.ic_icon_normal_download_dark)

            mMenuBarSearch.background = mTvSearch_Dark

            mTvSearch.setTextColor(0xFFFFFFFF.toInt())

        } else {
            mMenuBarBack.setImageResource(R.drawable.abc_menu_back_selector_d)
            mMenuBarForward.setImageResource(R.drawable.ic_menu_home_selector_d)
            mMenuBarHome.setImageResource(R.drawable.abc_menu_lable_svg)

            mMenuBarDownload.setImageResource(R.drawable.ic_icon_normal_download)

            mMenuBarSearch.background = mTvSearch_Light

            mTvSearch.setTextColor(0xFF000000.toInt())
        }

        // Both download animations stay laid out; alpha decides which one is seen, so a theme
        // change does not restart them.
        if (isBgViewDark) {
            mMenuBarDownloadLottieDark.alpha = 1.0f
            mMenuBarDownloadLottie.alpha = 0f
        } else {
            mMenuBarDownloadLottieDark.alpha = 0f
            mMenuBarDownloadLottie.alpha = 1.0f
        }

        // The VPN icon is changed here only while disconnected; when connected, the server icon
        // set by the VPN methods stays.
        val agent = VpnAgent.getInstance(context)
        if (!agent.isConnected) {
            if (isBgViewDark) {
                mVpnLayout.setImageDrawable(ic_icon_vpn_conn_Dark)
            } else {
                mVpnLayout.setImageResource(R.drawable.ic_icon_vpn_conn)
            }
        }
        mMenuBarTabs.updateTheme(isBgViewDark)
        updatePrivateIcon()
    }

    private fun updateSearchText() {
        val tab = TabController.currentTab
        if (tab != null) {
            if (tab.currentNode is WebViewTab) {

                // Shows the latest value of stringSignal, and a null value clears the field; only
                // web-view nodes update it.
                val url = TabController.stringSignal.latestValue?.data

                mTvSearch.text = url
            }
        }
    }

    private var fillPaint: Paint = Paint()

    /**
     * Starts from not dark and sets isBgViewDark only for a web-view node with a color in
     * intSignal; every other case paints ThemeColors.defaultColors[0]. Example: a page color that
     * isDarkColor judges dark drops the light status bar flag and, since the value changed, swaps
     * all icons to dark artwork.
     */
    private fun updateBackground() {
        DebugConfig.log("201230b-BottomMenuBar-updateBackground-01->$isBgViewDark")

        val oldValue = isBgViewDark
        isBgViewDark = false
        val tab = TabController.currentTab
        var color: Int = 0
        if (tab != null) {
            if (tab.currentNode is WebViewTab) {
                val bgColor = TabController.intSignal.latestValue?.data
                if (bgColor != null) {
                    DebugConfig.log("201230b-BottomMenuBar-updateBackground-true->")
                    color = bgColor
                    isBgViewDark = BrowserNavigator.INSTANCE.isDarkColor(bgColor)
                    mRootView.setBackgroundColor(bgColor)
                } else {
                    color = ThemeColors.defaultColors[0]
                    mRootView.setBackgroundColor(color)
                }
            } else {
                color = ThemeColors.defaultColors[0]
                mRootView.setBackgroundColor(color)
            }
        } else {
            color = ThemeColors.defaultColors[0]
            mRootView.setBackgroundColor(color)
        }

        // Hands the chosen color to the host, if it set a callback.
        setStatusBarColor?.invoke(color)
        DebugConfig.log("201230b-BottomMenuBar-updateBackground-99->$isBgViewDark")

        updateSystemUiFlags()

        // Icons are reloaded only when the darkness flips, not on every color change.
        if (oldValue != isBgViewDark) {
            updateIcons()
        }
    }

    /**
     * Optional host callback receiving each background color chosen by updateBackground.
     */
    var setStatusBarColor: ((Int) -> Unit)? = null

    /**
     * Plays both the light and dark download animations after 100 ms and hides the static icon; an
     * animation already running is not restarted. Alpha then shows only the one matching the
     * background.
     */
    fun startDownloadAnimation() {
        if (!mMenuBarDownloadLottie.isAnimating) {
            mMenuBarDownloadLottie.postDelayed({
                mMenuBarDownloadLottie.visibility = View.VISIBLE
                mMenuBarDownloadLottie.setAnimation("download_home_line.json")
                mMenuBarDownloadLottie.playAnimation()
                mMenuBarDownload.visibility = View.GONE
            }, 100L)
        }
        if (!mMenuBarDownloadLottieDark.isAnimating) {
            mMenuBarDownloadLottieDark.postDelayed({
                mMenuBarDownloadLottieDark.visibility = View.VISIBLE
                mMenuBarDownloadLottieDark.setAnimation("download_home_face_dark.json")
                mMenuBarDownloadLottieDark.playAnimation()
                mMenuBarDownload.visibility = View.GONE
            }, 100L)
        }

        if (isBgViewDark) {
            mMenuBarDownloadLottieDark.alpha = 1.0f
            mMenuBarDownloadLottie.alpha = 0f
        } else {
            mMenuBarDownloadLottieDark.alpha = 0f
            mMenuBarDownloadLottie.alpha = 1.0f
        }
    }

    /**
     * Cancels both animations and brings back the static download icon.
     */
    fun stopDownloadAnimation() {
        mMenuBarDownloadLottie.cancelAnimation()
        mMenuBarDownloadLottie.visibility = View.GONE
        mMenuBarDownloadLottieDark.cancelAnimation()
        mMenuBarDownloadLottieDark.visibility = View.GONE
        mMenuBarDownload.visibility = View.VISIBLE
    }

    /**
     * Placed after every property initializer; Kotlin runs initializers and init blocks in textual
     * order, so moving this block up would run inflateViews with clickableViews and dp_22 still
     * unset.
     */
    init {
        mTvSearch_Light = AppHelper.createCircleDrawable(0x14000000, dp_22)
        mTvSearch_Dark = AppHelper.createCircleDrawable(0x3DFFFFFF, dp_22)
        mMenuBarBack_Dark = AppHelper.loadDrawable(context, R.drawable.ic_abc_menu_backward_dis_d_svg)
        mMenuBarBack_Dark?.setTint(Color.WHITE)
        mMenuBarForward_Dark = AppHelper.loadDrawable(context, R.drawable.ic_roofing_d)
        mMenuBarForward_Dark?.setTint(Color.WHITE)
        mMenuBarHome_Dark = AppHelper.loadDrawable(context, R.drawable.abc_menu_lable_svg_dark)
        mMenuBarHome_Dark?.setTint(Color.WHITE)
        ic_icon_vpn_conn_Dark = AppHelper.loadDrawable(context, R.drawable.ic_icon_vpn_conn_dark)
        ic_icon_vpn_conn_Dark?.setTint(Color.WHITE)
        ic_icon_normal_download_Dark = AppHelper.loadDrawable(context, R.drawable.ic_icon_normal_download)
        ic_icon_normal_download_Dark?.setTint(Color.WHITE)
        ic_icon_normal_download_Dark?.setAlpha(0xFF)

        TabController.addWebViewClient(webClient)
        TabController.addExtensionClient(webExtensionClient)
        TabController.addTabListener(tabListener)
        bottomBarHeight =
            resources.getDimensionPixelSize(R.dimen.bottom_menu_bar_height)
        // Order matters: inflateViews creates the views that updateTabControls and observeStates
        // use.
        inflateViews()
        updateTabControls()

        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        observeStates()

    }

    /**
     * Compares raw screen coordinates with this view's on-screen bounds, inclusive on every edge.
     * Example: a view at (0, 1800) measuring 1080 x 150 accepts x from 0 to 1080 and y from 1800
     * to 1950.
     */
    private fun isTouchInside(x: Float, y: Float): Boolean {
        val l = IntArray(2)
        getLocationOnScreen(l)
        val left = l[0]
        val top = l[1]
        val right = measuredWidth + left
        val bottom = measuredHeight + top
        val boolean = top <= y && y <= bottom && x >= left && x <= right
        return boolean
    }

    /**
     * Returning true for touches inside the bar consumes them, so they do not reach views beneath;
     * touches outside return false.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return isTouchInside(event.rawX, event.rawY)
    }

    /**
     * Traffic counters are not shown by the bar.
     */
    override fun updateByteCount(input: Long, output: Long, diffIn: Long, diffOut: Long) {

    }

    override fun onRevoke(server: VpnServer?) {
        Log.d(TAG, "onRevoke: ")
    }

    /**
     * Reconnect, next port, connecting and next server all switch the VPN slot to the loading
     * animation.
     */
    override fun onReconnect() {
        Log.d(TAG, "onReconnect: ")
        showVpnLoading()
    }

    override fun onPrepared() {
        Log.d(TAG, "onPrepared: ")
    }

    override fun tryNextPort(port: Int, ip: String?): Boolean {
        Log.d(TAG, "tryNextPort: ")
        showVpnLoading()
        return false
    }

    override fun onAuth(intent: Intent?) {
        Log.d(TAG, "onAuth: ")
    }

    override fun onConnecting(server: VpnServer?) {
        Log.d(TAG, "onConnecting: ")
        showVpnLoading()
    }

    override fun onPreConnected(server: VpnServer?): Long {
        Log.d(TAG, "onPreConnected: ")
        return 0
    }

    /**
     * Toasts the switched-to message with the server's city, then shows the connected icon.
     */
    override fun onConnected(server: VpnServer?) {
        Log.d(TAG, "onConnected: ")
        ToastHelper.showMessage(
            context,
            ResourceUtil.getString(R.string.switched_to) + server?.city
        )
        showVpnState(true)
    }

    override fun onDisconnected(server: VpnServer?) {
        Log.d(TAG, "onDisconnected: ")
        showVpnState(false)
    }

    override fun onError(errorCode: Int, message: String?, currentServer: VpnServer?) {
        Log.d(TAG, "onError message : $message ")
        showVpnState(false)
        // The error toast appears only when the failing server is marked for default retry and the
        // disconnect was not manual.
        if (currentServer?.isDefautretry == true && !VpnManager.getInstance().manualDisconnect) {
            ToastHelper.showMessageById(BaseApplication.getContext(),
                R.string.vpn_conn_error)
        }
    }

    override fun tryNextServer(currentServer: VpnServer?): Boolean {
        Log.d(TAG, "tryNextServer: ")
        showVpnLoading()
        return false
    }

    /**
     * Hides the static icon and the status dot while loading.json plays.
     */
    private fun showVpnLoading() {
        mVpnAnimView.setAnimation("loading.json")
        mVpnAnimView.playAnimation()
        mVpnAnimView.visibility = VISIBLE
        mVpnLayout.visibility = GONE
        setVpnStatusBackground(GONE, false)
    }

    /**
     * Stops the loader and restores the static icon. Connected: with no network it returns before
     * touching the icon or dot; otherwise Glide loads the picked server's icon, falling back to
     * the connected drawable, and the connected dot shows only when the server has an icon.
     * Disconnected: the theme-matching disconnected icon and dot.
     */
    private fun showVpnState(connected: Boolean) {
        mVpnAnimView.cancelAnimation()
        mVpnAnimView.visibility = GONE
        mVpnLayout.visibility = VISIBLE
        if (connected) {
            if (mVpnLayout.context == null || !NetworkUtil.isNetworkAvailable(
                    mVpnLayout.context)
            ) {
                return
            }
            val server = VpnManager.getInstance().pickServer()
            if (server != null && !TextUtils.isEmpty(server.icon)) {
                Glide.with(mVpnLayout.context).load(server.icon)
                    .placeholder(R.drawable.ic_icon_vpn_connected)
                    .error(R.drawable.ic_icon_vpn_connected)
                    .into(mVpnLayout)
                setVpnStatusBackground(VISIBLE, true)
            }
        } else {
            if (isBgViewDark) {
                mVpnLayout.setImageDrawable(ic_icon_vpn_conn_Dark)
            } else {
                mVpnLayout.setImageResource(R.drawable.ic_icon_vpn_conn)
            }
            setVpnStatusBackground(VISIBLE, false)
        }
    }

    /**
     * Sets both the dot's visibility and its connected or disconnected circle drawable.
     */
    private fun setVpnStatusBackground(visible: Int, connected: Boolean) {
        mVpnStatusView.visibility = visible
        mVpnStatusView.background = androidx.core.content.ContextCompat.getDrawable(
            context,
            if (connected) R.drawable.bg_vpn_conn_circle else R.drawable.bg_vpn_dis_conn_circle
        )
    }

    /**
     * Reads the agent's current state directly on attach, so the VPN slot is right even if no
     * observer callback has arrived yet.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mVpnLayout.visibility = VISIBLE
        val agent = VpnAgent.getInstance(context)
        if (agent.isConnected) {
            val server = VpnManager.getInstance().pickServer()
            if (server != null && !TextUtils.isEmpty(server.icon)) {
                Glide.with(mVpnLayout.context).load(server.icon)
                    .placeholder(R.drawable.ic_icon_vpn_connected)
                    .error(R.drawable.ic_icon_vpn_connected)
                    .into(mVpnLayout)
                setVpnStatusBackground(VISIBLE, true)
            }
            mVpnAnimView.cancelAnimation()
            mVpnAnimView.visibility = GONE
        } else {
            if (isBgViewDark) {
                mVpnLayout.setImageDrawable(ic_icon_vpn_conn_Dark)
            } else {
                mVpnLayout.setImageResource(R.drawable.ic_icon_vpn_conn)
            }
            setVpnStatusBackground(VISIBLE, false)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Log tag for the VPN callbacks.
         */
        private var TAG = "BottomMenuBar"
    }

}
