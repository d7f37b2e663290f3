/*
 * Builds the home screen's view tree: a top-gravity sliding panel wraps a content frame, and a VPN
 * drawer is attached to that panel. The frame shows one page at a time at index 0, below the top
 * bar: the home pager, the shared browser view or another native tab view. TabController drives
 * the page changes: the constructor registers a web client, a tab listener and this object as
 * native-view restorer, restores saved tabs and attaches the current one through switchTab.
 * switchTab, pauseBrowserView and resumeBrowserView share currentTab, so the old page is paused
 * before currentTab changes and the new one is resumed after. Search is a cover view on the
 * activity, and its presence gates browser pause/resume and back handling.
 */
package com.syrenor.spn.home

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import co.melvono.lib.strongswan.StatUtils
import com.syrenor.util.DisplayUtils
import com.syrenor.util.KeyboardUtils
import com.syrenor.process.AnalyticsFacade
import com.syrenor.process.BaseSplashActivity
import com.syrenor.process.BrowserNavigator
import com.syrenor.process.MainActivity
import com.syrenor.spn.browser.BrowserEventReporter
import com.syrenor.spn.home.search.SearchContainer
import com.syrenor.spn.locationbar.UrlBarLayout
import com.syrenor.spn.music.VideoBean
import com.syrenor.spn.tab.NoOpTabListener
import com.syrenor.spn.tab.StoreNode
import com.syrenor.spn.tab.TabContent
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.TabNode
import com.syrenor.spn.tab.ViewRestorer
import com.syrenor.spn.tab.WebViewTab
import com.syrenor.spn.tab.BrowserTab
import com.syrenor.spn.ui.SlidingFrameLayout
import com.syrenor.spn.vpn.VpnDrawer
import com.common.unit.AnalyticsReporter
import com.common.unit.DebugConfig
import com.common.unit.ui.BusRegistrar
import com.sysatro.busy.BusyManager
import com.sysatro.lifecycle.LifecycleTracker
import com.sysatro.lifecycle.StateTracker
import com.download.ytb.home.saver.dialog.StatusSaverDialog
import com.download.ytb.home.saver.manager.StatusSaverManager
import com.calmeto.main.home.bean.EventbusEvents
import com.calmeto.main.start.DvbApplication
import com.calmeto.main.view.slidinguppanel.SlidingUpPanelLayout
import com.calmeto.main.view.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.tx.webkit.WebView
import com.tx.webkit.WebViewClient
import free.speedvpn.video.downloader.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import us.zaltemex.common.a.BaseApplication
import us.zaltemex.common.cache.Prefs
import java.util.HashMap

/**
 * HomeRoot will
 * (1) Manage Home and BrowserView.
 * (2) Switch between HomePager and BrowserView
 * (3) Manage SlidingUpPanelLayout
 * (4) Manage VPNLayer
 */
class HomeRoot(val activity: BaseSplashActivity) : ViewRestorer {
    /**
     * Its view sits in the content frame above every page; switchTab sets its visibility and
     * browser scrolling sets its translation.
     */
    val topBarCompat: HomeMenuPresenter
    /**
     * Built once by createHomePager; restore and search reuse the same instance.
     */
    private var homePager: HomePagerNew? = null
    /**
     * One browser view serves every web tab; ensureBrowserView builds it.
     */
    var browserView: BrowserView? = null
        private set
    /**
     * Built on the first showSearch; it counts as showing only while attached to a parent.
     */
    private var searchPager: SearchPager? = null
    /**
     * Null until the first switchTab; pageMode then reads as HomeTabMode.
     */
    private var mPageMode: PageMode? = null
    /**
     * Page attached to the content frame; back handling compares it by identity with homePager and
     * browserView.
     */
    private var currentTab: TabContent? = null
    /**
     * When non-null, switchTab removes its view and clears it before attaching the next page.
     */
    private var previousTab: TabContent? = null
    /**
     * Created on the first home url bar click; its isShowing drives isMenuShowing and the top
     * bar's GONE state.
     */
    var menuController : SearchContainer?=null
    /**
     * Assigned once when the guide is first shown; back press checks whether it is still a child
     * of the content frame.
     */
    private var gestureGuide: GestureGuide? = null
    /**
     * Reused on every intercepted down event so no Rect is allocated per touch.
     */
    private val visibleRect = Rect()

    /**
     * Lets showNewStatusPopup do its check only on the first panel collapse.
     */
    private var needsStatusCheck = true

    /**
     * Registered with TabController in init and removed when the activity is destroyed.
     */
    private val webViewClient: WebViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // A null url becomes empty, so it counts as a non-new-tab load and closes search.
            val safeUrl = url ?: ""
            if (!BrowserNavigator.INSTANCE.isNewTabUrl(safeUrl)) {
                hideSearch()
            }
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        }
    }

    private val tabListener = object : NoOpTabListener() {
        override fun onTabReset(tab: BrowserTab) {
            switchTab(tab)
        }

        // Switches in tabs other than the current one are ignored; hideSearch is handed to
        // BusyManager instead of being run inline.
        override fun onTabSwitched(tab: BrowserTab, curNode: TabNode, modeSwitched: Boolean) {
            if (TabController.isCurrentTab(tab)) {
                switchTab(tab)
                BusyManager.postFunction { hideSearch() }
            }
        }

        override fun onTabHidden(tab: BrowserTab) {}

        override fun onTabClosed(tab: BrowserTab) {}
    }

    /**
     * Root of the tree that getRootLayout returns; it holds the content frame and the VPN drawer.
     */
    val slidingPanel: SlidingUpPanelLayout
    val contentLayer: FrameLayout
    val vpnLayer: VpnDrawer

    /**
     * The web client, tab listener and this restorer are registered before the saved tabs are
     * restored, and the top bar is added before any page is.
     */
    init {
        TabController.addWebViewClient(webViewClient)
        TabController.addTabListener(tabListener)
        TabController.setNativeViewRestore(activity, this)
        slidingPanel = SlidingUpPanelLayout(activity)
        slidingPanel.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        slidingPanel.setOverlayed(true)
        // Parallax shift of 100dp converted to pixels for the current density.
        slidingPanel.setParallaxOffset(DisplayUtils
                .dpToPx(DvbApplication.getContext(), 100.0f))
        slidingPanel.setGravity(Gravity.TOP)
        slidingPanel.setFadeOnClickListener(NoOpClickListener)
        slidingPanel.addPanelListener(object : SlidingUpPanelLayout.PanelListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {}
            override fun onPanelStateChanged(
                    panel: View?, previousState: PanelState?,
                    newState: PanelState) {
                // Logs only when the drawer is compact (isVpnHidden false) and the panel has just
                // reached COLLAPSED.
                if (!isVpnHidden && newState == PanelState.COLLAPSED) {
                    AnalyticsReporter.logEvent("dl_vpn_swipe_up_to_browser")
                }
            }
        })
        // While the home grid is in edit mode, a down touch outside the grid ends edit mode. The
        // touch still goes on as normal because super's result is returned. Raw screen coordinates
        // are compared with the grid's global visible rect: with a rect spanning y 200..1400, a
        // tap at y 1600 exits edit mode.
        contentLayer = object : FrameLayout(activity) {
            override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
                val sitesView = homePager?.gridSiteView
                if (sitesView != null && currentTab == homePager) {
                    if (sitesView.isEditing() && ev != null) {
                        val action = ev.actionMasked
                        if (action == MotionEvent.ACTION_DOWN) {
                            sitesView.getGlobalVisibleRect(visibleRect)
                            if (!visibleRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                                sitesView.exitEditMode()
                            }
                        }
                    }
                }
                return super.onInterceptTouchEvent(ev)
            }

            // Each addView overload adds the child first and then logs its own tag, so the log
            // shows which overload ran.
            override fun addView(child: View?) {
                super.addView(child)
                DebugConfig.log(AddViewLogOne)
            }

            override fun addView(child: View?, index: Int) {
                super.addView(child, index)
                DebugConfig.log(AddViewLogTwo)
            }

            override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
                super.addView(child, index, params)
                DebugConfig.log(AddViewLogThree)
            }

            override fun addView(child: View?, params: ViewGroup.LayoutParams?) {
                super.addView(child, params)
                DebugConfig.log(AddViewLogFour)
            }

            override fun addView(child: View?, width: Int, height: Int) {
                super.addView(child, width, height)
                DebugConfig.log(AddViewLogFive)
            }
        }
        // The constructor fails with ClassCastException unless the host is a MainActivity.
        val mainActivity = activity as MainActivity
        topBarCompat = HomeMenuPresenter(mainActivity)
        contentLayer.addView(topBarCompat.getView())
        TabController.restoreSavedTabs()
        // When no current tab can be ensured, the controller goes back; otherwise that tab's page
        // is attached straight away.
        val restored = TabController.ensureCurrentTab(false)
        if (restored == null) {
            TabController.goBack()
        } else {
            switchTab(restored)
        }
        setupLifecycleListener()
        val verName = StatUtils.getVersionName(BaseApplication.getContext())
        // Per-version counter that stops at 4: a stored 3 becomes 4, and a stored 4 is left
        // unchanged.
        val rateCount = Prefs.getInt(verName + "rate_us_to_browser", 0)
        if (rateCount <= 3) {
            Prefs.putInt(verName + "rate_us_to_browser", rateCount + 1)
        }
        // The frame goes into the panel before the drawer is built against that panel.
        slidingPanel.addView(contentLayer)
        vpnLayer = VpnDrawer(activity, slidingPanel, false)
        // Hiding the drawer also collapses the panel, which runs the collapse side effects.
        vpnLayer.setHideListener(object : VpnDrawer.OnHideListener {
            override fun onHide() {
                collapsePanel()
            }
        })
        // Registers for the MAIN-thread events below; destroy() is the matching unregister.
        BusRegistrar.register(this)
    }

    /**
     * Every view type, including unknown ids that fall back to the default, yields the single home
     * pager.
     */
    override fun restore(data: Bundle): TabContent {
        val viewType = StoreNode.ViewType.companion.findById(data.getInt("store_native_view_type"))
                ?: StoreNode.ViewType.DefaultViewType.instance
        return when (viewType) {
            is StoreNode.ViewType.DefaultViewType -> createHomePager()
            else -> createHomePager()
        }
    }

    val isVpnHidden: Boolean
        get() = !vpnLayer.isCompact

    val isPanelExpanded: Boolean
        get() = slidingPanel.panelState == PanelState.EXPANDED || slidingPanel.panelState == PanelState.ANCHORED

    /**
     * Besides collapsing, reports the home as shown when a pager exists, and may show the status
     * popup once.
     */
    fun collapsePanel() {
        slidingPanel.panelState = PanelState.COLLAPSED

        homePager?.reportHomeShown()

        showNewStatusPopup()
    }

    /**
     * Touch is enabled and the drag handle is chosen before expanding: the arrow when focusing the
     * current plan, the placeholder otherwise.
     */
    fun expandPanel(focusCurrentPlan: Boolean) {
        slidingPanel.isTouchEnabled = true
        if (focusCurrentPlan) {
            slidingPanel.setDragView(R.id.llArrowTop)
        } else {
            slidingPanel.setDragView(R.id.view_placeholder)
        }
        slidingPanel.panelState = PanelState.EXPANDED
        vpnLayer.show(focusCurrentPlan)
    }

    fun hideVpn() {
        vpnLayer.hide()
    }

    fun destroy() {
        BusRegistrar.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventbusEvents.VpnLayoutClickEvent) {
        if (contentLayer == null || vpnLayer == null) {
            return
        }
        expandPanel(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventbusEvents.WebsiteAddFullEvent) {
        if (contentLayer == null) {
            return
        }
    }

    /**
     * Activity pause and resume reach both the top bar and the browser; destroy also drops the
     * TabController registrations, while the bus registration is only released by destroy().
     */
    private fun setupLifecycleListener() {
        val tracker = StateTracker().bindContext(activity)
        tracker.setEventCallback { event ->
            when (event) {
                StateTracker.ActivityEvent.PauseEvent.INSTANCE -> {
                    topBarCompat.onPause()
                    pauseBrowserView()
                }
                StateTracker.ActivityEvent.ResumeEvent.INSTANCE -> {
                    topBarCompat.onResume()
                    resumeBrowserView()
                }
                StateTracker.ActivityEvent.DestroyEvent.INSTANCE -> {
                    topBarCompat.onDestroy()
                    onDestroy()
                }
                StateTracker.ActivityEvent.StopEvent.INSTANCE -> {
                    topBarCompat.onStop()
                }
            }
        }
        LifecycleTracker.INSTANCE.track(tracker)
    }

    /**
     * The pager's bottom margin equals the bottom menu bar height. A url bar click logs the search
     * state and then creates or shows the search container. By the time any click can arrive,
     * homePager has been assigned, so the container receives the pager.
     */
    private fun createHomePager(): HomePagerNew {
        if (homePager == null) {

            val homePag = HomePagerNew(activity)
            val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            params.bottomMargin = activity.resources
                    .getDimensionPixelSize(R.dimen.bottom_menu_bar_height)
            homePag.getRootView().layoutParams = params
            homePag.homeUrlBar.setClickAction {
                // A logging failure is swallowed so the container still opens.
                try {
                    val maps: MutableMap<String, String> = HashMap()
                    if (Prefs.getBoolean("mmkv_key_need_show_ses_content", true)) {
                        maps["sq_switch"] = "visible"
                    } else {
                        maps["sq_switch"] = "invisible"
                    }
                    AnalyticsReporter.logEventWithParams("browser_search_click",maps)
                } catch (e: java.lang.Exception) {
                }

                if (menuController == null) {
                    menuController = SearchContainer(
                        activity,
                        homePager
                    )
                }
                menuController?.show(activity)
            }
            this.homePager = homePag
        }
        return homePager!!
    }
    fun showMenu() {
        // Hides the search container when one exists.
        menuController?.hide(activity)
    }
    fun ensureBrowserView(): BrowserView {
        if (browserView == null) {
            val newBrowserView = BrowserView(activity)
            newBrowserView.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            // The top bar moves up by transY times the bottom menu height: 0.5 with a 160px menu
            // gives -80px. At transY 0 the browser gets bottom padding equal to its bottom bar
            // height; any other value clears the padding.
            newBrowserView.setBottomBarTransY { transY: Float, needReduceYPadding: Boolean ->
                topBarCompat.getView().translationY = -(transY
                        * topBarCompat.ensureBottomMenu().height)
                if (transY == 0f) {
                    browserView?.mBottomBarHeight?.let { bottomBarHeight ->
                        browserView?.setPadding(0, 0, 0, bottomBarHeight)
                    }
                } else {
                    browserView?.setPadding(0, 0, 0, 0)
                }
            }
            newBrowserView.setGetBottomBarTransY { topBarCompat.getView().translationY }
            val bottomMenu = topBarCompat.ensureBottomMenu()
            if (bottomMenu != null) {
                // Status bar color changes from the bottom menu are applied to the browser's
                // status bar view.
                bottomMenu.setStatusBarColor = { color: Int ->
                    newBrowserView.mStatusBarView?.setBackgroundColor(color)
                }
            }
            browserView = newBrowserView
            // The first build of the browser view may also show the gesture guide.
            showGestureGuide()
        }
        return browserView!!
    }

    private fun showGestureGuide() {
        // The flag is cleared before showing, so the guide appears once while prefs persist; a
        // click on the guide removes it.
        if (Prefs.getBoolean("mmkv_key_gesture_guide", true)) {
            Prefs.putBoolean("mmkv_key_gesture_guide", false)
            if (gestureGuide == null) {
                val lprams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                lprams.gravity = Gravity.TOP
                val guide = GestureGuide(activity)
                guide.layoutParams = lprams
                gestureGuide = guide
                guide.setOnClickListener {
                    contentLayer.removeView(
                        gestureGuide
                    )
                }
                AnalyticsReporter.logEvent("browser_horizontal_slip_guide_show")
                AnalyticsFacade.setUserId("sd_web_slideguide_show")
                contentLayer.addView(gestureGuide)
            }
        }
    }

    /**
     * Returns true only when a different page was attached. The old page is paused while
     * currentTab still points to it, its view is detached and its scroll callback cleared, the new
     * page goes in at index 0, and it is resumed after currentTab is updated.
     */
    private fun switchTab(from: BrowserTab): Boolean {
        val tab = from.currentNode
        var viewChanged = false
        // Every web tab shares the same browser view, so only a change from a non-browser page
        // swaps anything.
        if (tab is WebViewTab) { // BrowserViews are singletons
            val brwsView = ensureBrowserView()
            if (currentTab != brwsView) {
                viewChanged = true
                pauseBrowserView()
                if (previousTab != null) {
                    contentLayer.removeView(previousTab!!.getView())
                    previousTab = null
                }
                contentLayer.removeView(currentTab?.getView())
                val slidingLayout = currentTab?.getView() as? SlidingFrameLayout
                slidingLayout?.setScrollChanged(null)
                contentLayer.addView(brwsView, 0)
                mPageMode = PageMode.BrowserMode
                currentTab = brwsView
                resumeBrowserView()
                topBarCompat.getView().visibility = View.VISIBLE
            }
        } else {
            if (tab is StoreNode && currentTab != tab.nativeView.getView()) {
                val nativeView = tab.nativeView
                viewChanged = true
                pauseBrowserView()
                if (previousTab != null) {
                    contentLayer.removeView(previousTab!!.getView())
                    previousTab = null
                }
                contentLayer.removeView(currentTab?.getView())
                val slidingLayout = currentTab?.getView() as? SlidingFrameLayout
                slidingLayout?.setScrollChanged(null)
                // The native view may still be attached elsewhere; a view with a parent cannot be
                // added again without IllegalStateException.
                val parent = nativeView.getView().getParent()
                if (parent != null) {
                    (parent as ViewGroup).removeView(nativeView.getView())
                }
                contentLayer.addView(nativeView.getView(), 0)
                mPageMode = if (tab.viewType == StoreNode.ViewType.DefaultViewType.instance) PageMode.HomeTabMode else PageMode.OtherTabMode
                currentTab = nativeView
                resumeBrowserView()
                val isHomeTab = tab.viewType == StoreNode.ViewType.DefaultViewType.instance
                // The top bar is visible on the home tab and invisible on other native tabs, and
                // GONE while the search container is showing.
                topBarCompat.getView().visibility = if (isHomeTab) View.VISIBLE else View.INVISIBLE
                menuController?.run {
                    if (isShowing){
                        topBarCompat.getView().visibility = View.GONE
                    }
                }
            }
        }
        return viewChanged
    }

    val isMenuShowing: Boolean
        get() = menuController?.isShowing?:false


    private fun pauseBrowserView() {
        // Skipped while search is open: showSearch pauses before the cover goes in, so the browser
        // is already hidden.
        if (!isSearchShowing) {
            val view = currentTab as? BrowserView
            view?.onHidden()
        }
    }

    private fun resumeBrowserView() {
        // Skipped while search is open so the browser stays paused behind the cover; hideSearch
        // resumes it after removing the cover.
        if (!isSearchShowing) {
            val view = currentTab as? BrowserView
            view?.onShown()
        }
    }

    val currentTabOrHome: TabContent
        get() = if (currentTab == null) homePager!! else currentTab!!

    val pageMode: PageMode
        get() = mPageMode ?: PageMode.HomeTabMode

    /**
     * Steps are tried in order: close search, remove the gesture guide, step back in the page.
     * After that, a browser tab with no history is closed, and in every other case the answer
     * comes from TabController.canGoBack.
     */
    fun handleBackPress(): Boolean {
        if (isSearchShowing) {
            hideSearch()
            return true
        }

        if (gestureGuide != null) {
            val guideIndex = contentLayer.indexOfChild(gestureGuide!!)
            if (guideIndex != -1) {
                contentLayer.removeView(gestureGuide)
                return true
            }
        }

        // With no page attached, the controller decides.
        val tab = currentTab ?: return TabController.canGoBack()
        if (tab == homePager) {
            if (tab.goBackIfPossible()) {
                return true
            }
        } else if (tab == browserView) {
            if (tab.goBackIfPossible()) {
                // If stepping back lands on the VPN error page, two more steps are taken. true is
                // returned only if the second one succeeds; otherwise control falls to the
                // tab-removal check.
                val isErr = TabController.currentWebView?.url?.contains("android_asset/error_vpn_page.dat")
                if (isErr != true) {
                    return true
                }
                tab.goBackIfPossible()
                if (tab.goBackIfPossible()) {
                    return true
                }
            }
            // A browser tab with no history left is closed, and that counts as handled.
            val ctab = TabController.currentTab
            if (ctab != null && !ctab.canGoBack()) {
                TabController.removeTab(ctab)
                return true
            }
        } else { // we are on other page
            if (tab.goBackIfPossible()) {
                return true
            }
        }
        return TabController.canGoBack()
    }

    fun showSearch(urlBarText: String, from: UrlBarLayout.UrlBarState) {
        if (isSearchShowing) {
            return
        }
        // The pager is created even when the animation check below returns early.
        if (searchPager == null) {
            searchPager = SearchPager(activity)
            searchPager!!.setHomeRoot(this)
        }
        // Skip while the home url bar is still animating
        val homeLayoutBar = homePager?.homeUrlBar?.urlBar
        if (homeLayoutBar != null && homeLayoutBar.getInAnim()) {
            return
        }
        // Paused before the cover is added, while isSearchShowing is still false, so the pause
        // takes effect.
        pauseBrowserView()
        activity.addCoverView(searchPager!!)
        searchPager!!.applySearchText(urlBarText)
        searchPager!!.setFitsSystemWindows(true)
        val urlBarLayout = if (from == UrlBarLayout.UrlBarState.CompactState.COMPACT
                || from == UrlBarLayout.UrlBarState.SummaryState.SUMMARY) {
            createHomePager().homeUrlBar.urlBar
        } else {
            searchPager!!.getUrlBarLayout() as ViewGroup?
        }
        KeyboardUtils.showKeyboard(searchPager!!.mSearchText)
        BrowserEventReporter.reportSearchPageShow("address")
    }

    fun hideSearch() {
        if (!isSearchShowing) {
            return
        }
        // The cover is removed before resumeBrowserView runs, so isSearchShowing is false again
        // and the resume takes effect.
        val searchPage = searchPager!!
        val urlBarLayout = if (pageMode == PageMode.HomeTabMode) {
            createHomePager().homeUrlBar.urlBar
        } else {
            searchPage.getUrlBarLayout() as ViewGroup?
        }
        KeyboardUtils.hideKeyboard(searchPage)
        activity.removeCoverView(searchPage)
        resumeBrowserView()
    }

    val isSearchShowing: Boolean
        get() = searchPager?.parent != null

    /**
     * Called on activity destroy through the lifecycle tracker; the bus registration stays until
     * destroy().
     */
    private fun onDestroy() {
        TabController.removeWebViewClient(webViewClient)
        TabController.removeTabListener(tabListener)
    }

    fun onHostStop() {
        browserView?.hideLottieAnimation()
    }

    fun onBrowserStarted() {
        browserView?.onBrowserStarted()
    }

    fun onHostResume() {
        // Each host resume resets the browser view and loads its home page.
        browserView?.resetAndLoadHome()
    }

    fun getRootLayout(): View = slidingPanel

    fun getWebContainer(): FrameLayout = contentLayer

    fun getHomeContentView(): HomeContentView = topBarCompat

    fun getVpnView(): VpnDrawer = vpnLayer

    fun getHomePager(): HomePagerNew? = homePager

    /**
     * The search container reports its end here; the search cover, if open, closes with it.
     */
    fun getSearchController(): HomeRoot = this

    fun onSearchFinished() {
        // Closes the search cover; does nothing when it is not open.
        hideSearch()
    }

    /**
     * The home tab is on screen with nothing (search, menu, tab switcher) laid over it.
     */
    fun isShowingHome(): Boolean {
        // Casts again: the tab panel checks exist only on MainActivity.
        val main = activity as MainActivity
        return currentTab != null && currentTab == homePager && !isSearchShowing && !isMenuShowing
                && !main.hasTabPanel() && !main.hasSecondaryTabPanel()
    }

    /**
     * The first page is the first page of the home shortcut grid.
     */
    fun isAtFirstPage(): Boolean = homePager?.gridSiteView?.hasPreviousPage() != true

    fun backToFirstPage() {
        homePager?.gridSiteView?.backToFirstPage()
    }

    /**
     * Reads the same state as isMenuShowing.
     */
    fun hasOpenMenu(): Boolean = isMenuShowing

    fun closeMenu() {
        // Hides only a container that is showing.
        if (isMenuShowing) {
            menuController?.hide(activity)
        }
    }

    fun openSearch(urlBarText: String, from: UrlBarLayout.UrlBarState) {
        showSearch(urlBarText, from)
    }

    /**
     * A page was opened from outside (intent): the web content comes to the front.
     */
    fun switchToWeb() {
        hideSearch()
        closeMenu()
        if (isPanelExpanded) {
            collapsePanel()
        }
    }

    /**
     * The VPN error page stands one step after the page that failed; once connected, that page is
     * shown again.
     */
    fun onVpnConnected() {
        val webView = TabController.currentWebView ?: return
        // Goes back only when the current page is the error page and there is history to return
        // to.
        if (webView.url?.contains("android_asset/error_vpn_page.dat") == true && webView.canGoBack()) {
            webView.goBack()
        }
    }

    /**
     * Runs once per instance, and only when an id is stored (-1 means none). It asks for a
     * refresh, compares the stored id with the newest entry's lastModified and shows a dialog when
     * they differ. The dialog is posted to the content frame so it runs on that view's UI thread.
     */
    private fun showNewStatusPopup(){
        if(needsStatusCheck){
            needsStatusCheck = false

            val beanId = Prefs.getLong("v2mate_whats_app_video_id_key",-1L)
            if(beanId !=-1L){
                StatusSaverManager.getInstance().refreshAsync(object : StatusSaverManager.DataCallback{
                    override fun getData(videoBeanList: List<VideoBean>) {
                        if(videoBeanList.size > 0) {
                            val bean = videoBeanList.get(0)
                            if (beanId != bean.lastModified) {
                                AnalyticsReporter.logEvent("home_newstatus_popup_view")
                                contentLayer.post { StatusSaverDialog(activity, bean).show() }
                            }
                        }
                    }
                })

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventbusEvents.AllSitesGuideShowEvent) {
    }

    /**
     * Set by switchTab from the kind of page attached; hideSearch uses HomeTabMode to pick the
     * home url bar.
     */
    sealed class PageMode {
        object BrowserMode : PageMode()
        object HomeTabMode : PageMode()
        object OtherTabMode : PageMode()
    }


}
