/*
 * Builds the home page's bottom menu bar inside a bottom-aligned layout and routes the bar's
 * button actions to the current tab, dialogs and other screens. getView builds the layout once,
 * and on that first call starts watching both the download LiveData and the torrent stream from
 * the libretorrent MainViewModel. Both sources drive one shared downloading indicator through the
 * downloadsRunning and torrentsRunning flags. The first non-empty torrent list also subscribes to
 * the engine-start stream. The host forwards onPause, onResume, onStop and onDestroy, and
 * onDestroy releases the bar, the subscriptions and the download observers.
 */
package com.syrenor.spn.home

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.process.BrowserNavigator
import com.syrenor.process.MainActivity
import com.syrenor.spn.browser.BrowserEventReporter
import com.syrenor.spn.download.DownloadFileFacade
import com.syrenor.spn.locationbar.SearchEngineHelper
import com.syrenor.spn.locationbar.UrlBarLayout
import com.syrenor.spn.tab.TabController
import com.common.unit.AnalyticsReporter
import free.speedvpn.video.downloader.R
import org.pridevex.libretorrent.ui.main.TorrentListItem

/**
 * Serves both as the bar's listener, through dispatch, and as the content view that the host
 * places via getView and getBottomBar.
 */
class HomeMenuPresenter constructor(private val mActivity: MainActivity) : HomeEventListener, HomeContentView {

    private val bottomBarHeight: Int
    private var bottomMenu: BottomMenuBar? = null
    private var bottomMenuContainer: LinearLayout? = null
    private var hasRunningItems: Boolean = false
    /**
     * Each source has its own running flag, so an update from one source cannot hide the indicator
     * that the other source turned on.
     */
    private var downloadsRunning: Boolean = false
    private var torrentsRunning: Boolean = false
    /**
     * Guards subscribeMenuState so that it is called at most once.
     */
    private var menuStateSubscribed: Boolean = false
    @Volatile
    private var loadFinished: Boolean = false
    /**
     * Only onStop uses it; when it is null, onStop does nothing.
     */
    private var pendingMenu: HomePopupMenu? = null
    private var menuDialog: HomeMenuDialog? = null
    private var vpnMenuDialog: VpnPopupMenu? = null
    private var rootLayout: RelativeLayout? = null
    /**
     * Holds the torrent and engine-state subscriptions, which onDestroy clears.
     */
    private val disposables = CompositeDisposable()
    /**
     * While this is true, both observers return before touching the indicator or their running
     * flags.
     */
    private var dataLoaded: Boolean = false
    /**
     * handleMenuAction checks this first; when it is false, every bottom-menu action is ignored.
     */
    private var menuEnabled = true
    /**
     * A one-shot flag: the next onResume reapplies the toggle icon and then resets it.
     */
    private var restoreOnResume = false

    private var viewModel: org.pridevex.libretorrent.ui.main.MainViewModel? = null

    init {
        // The bar is created eagerly, with its view id and this presenter as its listener, so
        // getBottomBar returns it until onDestroy clears it.
        bottomBarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height)
        bottomMenu = BottomMenuBar(mActivity).apply {
            id = R.id.home_page_bottommenu
            setWebMenuListener(this@HomeMenuPresenter)
        }
    }

    fun getBottomMenu(): BottomMenuBar? {
        return bottomMenu
    }

    override fun getBottomBar(): BottomMenuBar? = bottomMenu

    /**
     * Builds the view tree only when rootLayout is null; later calls return the cached layout, so
     * the observers below are registered once.
     */
    override fun getView(): View {
        if (rootLayout == null) {
            rootLayout = RelativeLayout(mActivity)
            rootLayout?.apply {
                // The layout spans the full width, wraps its content height and is pinned to the
                // bottom of its parent.
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.BOTTOM
                }

                if (bottomMenuContainer == null) {
                    bottomMenuContainer = LinearLayout(mActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        }

                        // A shadow strip sits above the bar inside the vertical container, and its
                        // height comes from its own dimension resource.
                        val shadow = ImageView(mActivity).apply {
                            setBackgroundResource(R.drawable.abc_menu_shadow)
                        }
                        addView(shadow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mActivity.getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height_shadow)))
                        addView(ensureBottomMenu(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mActivity.getResources()
                                .getDimensionPixelSize(R.dimen.bottom_menu_bar_height)))
                    }
                }
                addView(this@HomeMenuPresenter.bottomMenuContainer)

                // The activity is the lifecycle owner, so changes are delivered on the main thread
                // while it is active; onDestroy still removes these observers explicitly.
                DownloadFileFacade.getSharedInstance().downloadsLiveData.observe(mActivity, object : Observer<List<DownloadItemData>> {
                    override fun onChanged(datas: List<DownloadItemData>) {
                        if (dataLoaded) {
                            return
                        }

                        // downloadsRunning is true only when a running item was found, so the
                        // check below keeps the indicator on. It is hidden only when neither
                        // downloads nor torrents are running.
                        downloadsRunning = false
                        for (data in datas) {
                            if (data.status.id == DownloadItemData.DownloadStatus.RunningStatus.id) {
                                showDownloadingIndicator()
                                downloadsRunning = true
                                break
                            }
                        }

                        if (downloadsRunning || torrentsRunning) {
                            return
                        }
                        hideDownloadingIndicator()
                    }
                })

                // The view model is scoped to the activity, and it must be assigned before
                // observeTorrents dereferences it.
                viewModel = ViewModelProvider(mActivity).get(org.pridevex.libretorrent.ui.main.MainViewModel::class.java)
                observeTorrents()
            }
        }
        return rootLayout!!
    }

    private fun observeTorrents() {
        var d = createTorrentObservable();
        if (d != null) {
            disposables.add(d)
        }
    }

    private fun createTorrentObservable(): Disposable? {
        // For each emitted snapshot, the torrents are filtered, mapped and sorted on the io
        // scheduler with the view model's current filter and comparator, and one list is delivered
        // on the main thread.
        return viewModel!!.observeAllTorrentsInfo()
                .subscribeOn(Schedulers.io())
                .flatMapSingle { torrents ->
                    Flowable.fromIterable(torrents)
                            .filter(viewModel!!.getTorrentFilter())
                            .map(TorrentListItemMapper.instance)
                            .sorted(viewModel!!.getSortingComparator())
                            .toList()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<TorrentListItem>> { items ->
                    if (!loadFinished && !menuStateSubscribed) {
                        // The first non-empty list that arrives before the engine is marked
                        // started triggers the single engine-state subscription.
                        if (items.isNotEmpty()) {
                            menuStateSubscribed = true
                            subscribeMenuState()
                        }
                    }

                    if (dataLoaded) {
                        return@Consumer
                    }

                    // Same rule as the download observer: a running torrent keeps the indicator
                    // on, and it is hidden only when neither torrents nor downloads are running.
                    torrentsRunning = false
                    for (item in items) {
                        if (item.status.id == DownloadItemData.DownloadStatus.RunningStatus.id) {
                            showDownloadingIndicator()
                            torrentsRunning = true
                            break
                        }
                    }

                    if (torrentsRunning || downloadsRunning) {
                        return@Consumer
                    }
                    hideDownloadingIndicator()
                })
    }

    // Waits for the first "true" state, then lets the view model react and stops re-subscribing
    private fun subscribeMenuState() {
        disposables.add(viewModel!!.observeNeedStartEngine()
                .subscribeOn(Schedulers.io())
                .filter( TrueFilter.instance )
                .subscribe(Consumer<Boolean> { _ ->
                    viewModel!!.startEngine()
                    loadFinished = true
                }))
    }

    /**
     * Returns the existing bar, or a new bar that is not stored in bottomMenu when that field is
     * null, for example after onDestroy.
     */
    fun ensureBottomMenu(): BottomMenuBar {
        return getBottomMenu() ?: BottomMenuBar(mActivity).apply {
            id = R.id.home_page_bottommenu
            setWebMenuListener(this@HomeMenuPresenter)
        }
    }

    /**
     * Example: 65536004 with the low 16 bits cleared by 65535.inv() gives 65536000, so it is
     * handled; 65601536 keeps its value, fails the check and is ignored.
     */
    override fun dispatch(actionId: Int, vararg args: Any?) {
        // Only actions whose high bits match the bottom menu's id range are handled here
        if ((actionId and 65535.inv()) == 65536000) {
            handleMenuAction(actionId, *args)
        }
    }

    private fun handleMenuAction(actionId: Int, vararg args: Any?) {
        if (!menuEnabled) {
            return
        }
        // The current tab is read once, before the action is chosen.
        val tab = TabController.currentTab
        when (actionId) {
            // Goes back once; if the web view then shows the bundled VPN error page, it goes back
            // two more times.
            65536001 -> {
                if (tab != null) {
                    tab.goBack()
                }

                // Step back past the VPN error page as well
                if(TabController.currentWebView?.url?.contains("android_asset/error_vpn_page.dat") == true) {
                    TabController.currentTab?.goBack()
                    TabController.currentTab?.goBack()
                }
            }

            65536002 -> {
                // With no current tab, the action is skipped.
                if (tab?.canGoForward() == true) {
                    tab?.goForward()
                } else {
                    tab?.loadHome()
                }
            }

            65536003 -> {
                if (tab != null) {
                    tab?.stop()
                }
            }

            65536004 -> {
                // On API 23 and lower, JavaScript blurs the focused element in the page before the
                // menu dialog opens.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    TabController.currentTab?.webView?.evaluateJavascript("javascript:document.activeElement.blur()", null)
                }
                BrowserEventReporter.reportBottomClick("menu")
                // Each press creates a new dialog, and menuDialog keeps only the latest one.
                var menuPopup = HomeMenuDialog(mActivity)
                menuPopup.showForTag("create_dialog_menu_tag")
                menuDialog = menuPopup
            }

            65536005 -> {
                BrowserEventReporter.reportBottomClick("multipage")
                AnalyticsReporter.logEvent("browser_multi_page_enter")
                mActivity.showSecondaryTabPanel()
            }

            65536006 -> {
                BrowserNavigator.INSTANCE.openDownloads(mActivity)
            }

            65536008 -> {
                BrowserEventReporter.reportSearchClick("address")
                (mActivity as? MainActivity)?.getHomeRoot()?.apply {
                    if (this != null) {
                        val currentTabUrl = TabController.currentTabKey
                        // If the current tab key parses as a search-engine URL, the search bar
                        // opens with its query; otherwise it opens with the raw key.
                        var search = SearchEngineHelper.INSTANCE.parseSearchUrl(currentTabUrl)
                        if (search == null) {
                            this.showSearch(currentTabUrl, UrlBarLayout.UrlBarState.SearchingState.SEARCHING)
                        } else {
                            this.showSearch(search.getQuery(), UrlBarLayout.UrlBarState.SearchingState.SEARCHING)
                        }
                    }
                }
            }

            65536009 -> {
                BrowserEventReporter.reportBottomClick("vpn")
                var vpnPopup = VpnPopupMenu(mActivity)
                vpnPopup.showWithTag("create_menu_vpn_tag")
                vpnMenuDialog = vpnPopup
            }

            65536011 -> {
                BrowserEventReporter.reportBottomClick("myfiles")
                // Unlike 65536006, this case reports the click and clears the downloads red dot
                // before it opens the same downloads screen.
                bottomMenu?.setDownloadRedPointVisible(false)
                BrowserNavigator.INSTANCE.openDownloads(mActivity)
            }
        }
    }

    fun onPause() {
        bottomMenu?.onPause()
    }

    /**
     * Reapplies the toggle icon only once per restoreOnResume request, and only while the bar
     * still exists.
     */
    fun onResume() {
        var menu = bottomMenu
        if (menu != null) {
            menu.onResume()
            if (restoreOnResume) {
                menu.applyToggleIcon()
                restoreOnResume = false
            }
        }
    }

    /**
     * Dismisses all of pendingMenu's menus when the activity stops.
     */
    fun onStop() {
        if (pendingMenu != null) {
            pendingMenu?.dismissAll()
        }
    }

    /**
     * Tears down the bar's views and drops the reference, so later indicator and resume calls do
     * nothing; clear() disposes the subscriptions but keeps the container usable for new ones.
     */
    fun onDestroy() {
        bottomMenu?.let {
            it.onDestroy()
            it.destroyDrawingCache()
            it.removeAllViews()
        }

        this.bottomMenu = null
        disposables.clear()

        DownloadFileFacade.getSharedInstance().downloadsLiveData.removeObservers(mActivity)
    }

    fun showDownloadingIndicator() {
        bottomMenu?.startDownloadAnimation()
    }

    fun hideDownloadingIndicator() {
        bottomMenu?.stopDownloadAnimation()
    }
}
