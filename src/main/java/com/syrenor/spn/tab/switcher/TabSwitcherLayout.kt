/*
 * Builds a full-screen tab switcher over the main activity. It inflates a grid layout, picks the
 * normal or private background and fills a two-column RecyclerView with TabItem entries built from
 * TabController's tabs. Each preview is a fresh capture, which is also saved to ImageLoader's disk
 * cache with encoded bounds and URL, or else a shared white fallback bitmap. Once the adapter is
 * attached, loadTabBitmaps asks ImageLoader for stored previews, and its callbacks swap bitmaps
 * into matching items and refresh the grid. Every button and adapter callback ends in
 * mainActivity.hideSecondaryTabPanel, each with its own arguments.
 */
package com.syrenor.spn.tab.switcher

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrenor.base.util.ViewCapture
import com.syrenor.util.StatusBarUtils
import com.syrenor.process.BrowserNavigator
import com.syrenor.process.MainActivity
import com.syrenor.spn.browser.BrowserEventReporter
import com.syrenor.spn.mode.PrivateModeSwitch
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.TabSwitchLayout
import com.syrenor.spn.tab.TabSwitcherView.TabItem
import com.syrenor.spn.tab.BrowserTab
import com.common.unit.AnalyticsReporter
import com.common.unit.ui.DensityUtil
import com.sysatro.cache.ImageLoader
import com.sysatro.cache.ImageRequest
import com.sysatro.cache.withData
import com.sysatro.bitmap.ErrorRequest
import com.sysatro.bitmap.asMain
import com.jakewharton.rxbinding3.view.clicks
import com.calmeto.main.view.BurnAnimationCallback
import free.speedvpn.video.downloader.R
import java.util.concurrent.TimeUnit
import us.zaltemex.common.a.BaseApplication

/**
 * Takes a MainActivity rather than a plain Context because captures, tab bounds and closing the
 * panel all go through that activity. It handles clicks on its own controls and also receives the
 * adapter's tab actions.
 */
@SuppressLint("NonConstantResourceId")
class TabSwitcherLayout(
        private val mainActivity: MainActivity,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(mainActivity, attrs, defStyleAttr), View.OnClickListener,
        TabSwitcherAdapter.TabActionListener {

    private lateinit var rootView: View
    private lateinit var tabRecyclerView: RecyclerView
    private lateinit var tabContainer : FrameLayout
    private lateinit var backIcon: ImageView
    private lateinit var changeModeLayout: LinearLayout
    private lateinit var changeModeText: TextView
    private lateinit var changeModeIcon: ImageView
    private lateinit var defaultBackground: RelativeLayout
    private lateinit var privateBackground: RelativeLayout
    private lateinit var privateContent: RelativeLayout
    private lateinit var burnLayout : LinearLayout
    private lateinit var closeAllLayout: LinearLayout
    private lateinit var closeAllText: TextView
    private lateinit var addIcon: ImageView
    private lateinit var burnAnimView: ImageView

    /**
     * Only buildTabItems fills this list, and that same instance is handed to the adapter, so item
     * fields changed here show in the grid after notifyDataSetChanged.
     */
    private val tabItems = ArrayList<TabItem>()
    private lateinit var tabAdapter: TabSwitcherAdapter

    /**
     * Lazily created by getDefBitmap and then reused by every item that got no capture.
     */
    private var defaultBitmap: Bitmap? = null

    /**
     * True while a load for the shared home-page key is in flight, so loadTabPreview starts it at
     * most once. The home result callback and buildTabItems clear it.
     */
    private var homeLoading = false

    init {
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Runs from init so every lateinit view is assigned before any click or load callback can
        // fire.
        initViews()
    }

    private fun initViews() {
        // Root view setup
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT,
                StatusBarUtils.getStatusBarHeight(context))
        layoutParams.addRule(ALIGN_PARENT_TOP)

        rootView = LayoutInflater.from(mainActivity).inflate(R.layout.tab_switcher_grid, null)
        // The top padding equal to the status bar height keeps the grid content below the status
        // bar.
        rootView.setPadding(0, StatusBarUtils.getStatusBarHeight(context), 0, 0)
        addView(rootView)

        // RecyclerView (Grid Layout)
        tabRecyclerView = rootView.findViewById(R.id.rv_tab_switcher)
        tabContainer = rootView.findViewById(R.id.fl_container_tabs)
        backIcon = rootView.findViewById(R.id.iv_back)
        backIcon.setOnClickListener(this)

        changeModeLayout = rootView.findViewById(R.id.ll_change_mode)
        changeModeIcon = rootView.findViewById(R.id.iv_change_mode)
        changeModeText = rootView.findViewById(R.id.tv_change_mode)
        changeModeLayout.setOnClickListener(this)
        // Must come after the three change-mode views are looked up, because it styles them
        // straight away.
        updateChangeModeView()
        privateBackground = rootView.findViewById(R.id.rl_bg_private)
        defaultBackground = rootView.findViewById(R.id.rl_bg_default)
        privateContent = rootView.findViewById(R.id.rl_private_content)

        burnLayout = rootView.findViewById(R.id.ll_burn)
        burnLayout.setOnClickListener(this)

        closeAllText = rootView.findViewById(R.id.tv_close_all)
        closeAllLayout = rootView.findViewById(R.id.ll_close_all)
        closeAllLayout.setOnClickListener(this)

        // Showing the normal background or the private background based on the isPrivate flag
        if (PrivateModeSwitch.getInstance().isEnabled()) {
            privateBackground.visibility = View.VISIBLE
            defaultBackground.visibility = View.GONE
            if (TabController.tabCount > 1){
                tabContainer.visibility = View.VISIBLE
                privateContent.visibility = View.GONE
            }else {
                tabContainer.visibility = View.GONE
                privateContent.visibility = View.VISIBLE
            }
        } else {
            tabContainer.visibility = View.VISIBLE
            privateBackground.visibility = View.GONE
            defaultBackground.visibility = View.VISIBLE
        }

        addIcon = rootView.findViewById(R.id.tab_switch_add_tab)
        // Clicks on the add button are throttled to one per 500 ms
        addIcon.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS).subscribe {
            mainActivity.hideSecondaryTabPanel(TabController.tabCount, true, false, true)
        }

        // Added after rootView so it draws above the grid at full size. It stays GONE until the
        // burn animation starts.
        burnAnimView = ImageView(context)
        burnAnimView.scaleType = ImageView.ScaleType.CENTER_CROP
        burnAnimView.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        burnAnimView.visibility = View.GONE
        addView(burnAnimView)

        // Setup GridLayoutManager and Adapter
        tabRecyclerView.layoutManager = GridLayoutManager(mainActivity, 2)
        // Add spacing between items by using the GridSpacingDecoration
        tabRecyclerView.addItemDecoration(
            GridSpacingDecoration(
                DensityUtil.dp2px(
                    BaseApplication.getContext(), 16f
                ), DensityUtil.dp2px(BaseApplication.getContext(), 26f)
            )
        )

        // The adapter gets the private flag once, at construction, along with the list from
        // buildTabItems. loadTabBitmaps has to follow because it updates items the adapter already
        // holds.
        tabAdapter = TabSwitcherAdapter(mainActivity, PrivateModeSwitch.getInstance().isEnabled(), buildTabItems())
        tabAdapter.setTabActionListener(this)
        tabRecyclerView.adapter = tabAdapter

        loadTabBitmaps()
    }

    private fun updateChangeModeView() {
        val isPrivate = PrivateModeSwitch.getInstance().isEnabled()

        // Only the background depends on the mode. The icon tint and text colour are the same
        // purple in both modes.
        changeModeLayout.setBackgroundResource(if (isPrivate) R.drawable.bg_private_selected else R.drawable.bg_private_normal)
        changeModeIcon.imageTintList = ColorStateList.valueOf(getColor(R.color.md_purple_A700))
        changeModeText.setTextColor(getColor(R.color.md_purple_A700))
    }

    @ColorInt
    private fun getColor(@ColorRes colorRes: Int) : Int {
        return resources.getColor(colorRes)
    }

    // This function loads tab preview images for each TabItem when necessary
    private fun loadTabBitmaps() {
        // The requested flag keeps an item from being fetched twice. Placeholder (home-page) items
        // all load from the one shared tab key instead of their own key, and the index lets the
        // callback look the tab up again.
        for (index in tabItems.indices) {
            val itemInfo = tabItems[index]
            if (itemInfo.cached && !itemInfo.requested) {
                itemInfo.requested = true
                loadTabPreview(if (itemInfo.placeholder) TabSwitchLayout.getTabKey() else itemInfo.key, index)
            }
        }
    }

    // Build TabItem list based on tab data
    private fun buildTabItems(): ArrayList<TabItem> {
        // Clears the home-load guard because a new set of items is about to be requested.
        homeLoading = false
        val tabCount = TabController.tabCount
        val curTabIndex = TabController.currentIndex

        Log.e("yhdx", "tabCount : $tabCount")
        Log.e("yhdx", "curTabIndex : $curTabIndex")

        // All new-tab-page tabs share one capture and one scaled rect. With three home tabs, only
        // the first calls captureTabBitmap and the other two copy scaledRect into their own range.
        var sharedBitmap: Bitmap? = null
        val scaledRect = Rect()
        for (index in 0 until tabCount) {
            val tabItem = TabItem()
            val currentTab = TabController.getTabAt(index)!!

            var overlayBitmap: Bitmap? = null
            val bitmapRange = Rect()

            val bitmap = if (BrowserNavigator.INSTANCE.isNewTabUrl(currentTab.url)) {
                if (sharedBitmap == null) {
                    sharedBitmap = captureTabBitmap(currentTab, 10, 20, scaledRect)
                }
                bitmapRange.set(scaledRect)
                sharedBitmap
            } else {
                // A web tab gets its own capture, with the tab's favicon kept as the overlay drawn
                // over it.
                val currentBitmap = captureTabBitmap(currentTab, 10, 20, bitmapRange)
                overlayBitmap = currentTab.favicon
                currentBitmap
            }

            // A null capture falls back to the white 10x20 bitmap, with a range covering all of
            // it, 0,0,10,20.
            if (bitmap == null) {
                val defaultBitmap = getDefBitmap()
                bitmapRange.set(0, 0, defaultBitmap.width, defaultBitmap.height)
                tabItem.setLoadedBitmap(defaultBitmap)
            } else {
                tabItem.bitmap = bitmap
                tabItem.overlayBitmap = overlayBitmap
            }

            tabItem.setBitmapRange(bitmapRange)
            // The tab title is the item key. updateTabBitmap matches on it and stops at the first
            // item with that title.
            tabItem.key = currentTab.title
            tabItem.darkTitle = curTabIndex == index
            tabItem.title = getTabTitle(currentTab)
            // Placeholder marks new-tab pages. updateCurrentTabBitmap gives all of them the same
            // home preview.
            tabItem.placeholder = BrowserNavigator.INSTANCE.isNewTabUrl(currentTab.url)
            tabItems.add(tabItem)
        }
        return tabItems
    }

    // Capture bitmap of a tab view
    private fun captureTabBitmap(tab: BrowserTab?, width: Int, height: Int, bitmapRect: Rect): Bitmap? {
        if (tab == null) return null

        var bitmap: Bitmap? = null

        if (TabController.currentTab == tab) {
            if (BrowserNavigator.INSTANCE.isNewTabUrl(tab.url)) {
                val overviewView = mainActivity.homeRoot?.currentTabOrHome?.getView()
                if (overviewView != null) {
                    bitmapRect.set(mainActivity.getTabBounds(tab))
                    // Clips away the part of the view below the tab bounds. For example, a 2000px
                    // view with bounds top 100 and height 1700 gives clipBottom 200. When the
                    // bounds are as tall as the view, -1 is passed instead.
                    val clipBottom = if (bitmapRect.height() < overviewView.height) overviewView.height - bitmapRect.height() - bitmapRect.top else -1
                    bitmap = ViewCapture.captureViews(width, height, -1, -1, clipBottom, TabSwitchLayout.getScale(), arrayOf(overviewView))
                    if (bitmap != null) {
                        bitmapRect.set(mainActivity.getTabBounds(tab))
                        // scaleRect changes bitmapRect in place and returns it, so the caller's
                        // range ends up scaled, including the clamp below. For example, scale 0.5
                        // turns 0,100,1080,1900 into 0,50,540,950.
                        val scaledRect = scaleRect(bitmapRect, TabSwitchLayout.getScale())
                        // If the scaled bounds are wider than the captured bitmap, the whole
                        // bitmap is used as the range.
                        if (scaledRect.width() > bitmap.width) {
                            scaledRect.set(0, 0, bitmap.width, bitmap.height)
                        }
                        // Home captures are stored under the shared tab key, not the tab title, so
                        // every placeholder item loads the same entry.
                        ImageLoader.saveBitmap(ImageLoader.toLocalUrl(TabSwitchLayout.getTabKey()), bitmap, TabSwitchLayout.encodeMetadata(scaledRect, tab.url))
                    }
                }
            } else {
                // The browser view must exist before it is read. The !! throws if homeRoot or
                // browserView is null.
                mainActivity.homeRoot!!.ensureBrowserView()
                val browserView = mainActivity.homeRoot!!.browserView
                bitmap = browserView!!.captureBitmap(width, height, TabSwitchLayout.getScale())
                if (bitmap != null) {
                    bitmapRect.set(mainActivity.getTabBounds(tab))
                    val scaledRect = scaleRect(bitmapRect, TabSwitchLayout.getScale())
                    if (scaledRect.width() > bitmap.width) {
                        scaledRect.set(0, 0, bitmap.width, bitmap.height)
                    }
                    ImageLoader.saveBitmap(ImageLoader.toLocalUrl(tab.title), bitmap, TabSwitchLayout.encodeMetadata(scaledRect, tab.url))
                }
            }
        } else if (!BrowserNavigator.INSTANCE.isNewTabUrl(tab.url)) {
            // When a cached entry already exists, no capture is made and null is returned, so the
            // item starts with the default bitmap.
            if (!ImageLoader.hasDiskCache(ImageLoader.toLocalUrl(tab.title))) {
                bitmap = tab.captureBitmap(width, height, TabSwitchLayout.getScale())
                if (bitmap != null) {
                    // For background tabs the range is the whole bitmap, not scaled tab bounds.
                    bitmapRect.set(0, 0, bitmap.width, bitmap.height)
                    ImageLoader.saveBitmap(ImageLoader.toLocalUrl(tab.title), bitmap, TabSwitchLayout.encodeMetadata(bitmapRect, tab.url))
                }
            }
        }
        return bitmap
    }

    // Get the title of the tab
    private fun getTabTitle(tab: BrowserTab): String {
        return if (BrowserNavigator.INSTANCE.isNewTabUrl(tab.url)) {
            resources.getString(R.string.home_page)
        } else {
            tab.displayTitle
        }
    }

    // Default bitmap for empty or error tab
    private fun getDefBitmap(): Bitmap {
        defaultBitmap?.let { return it }

        val bitmap = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(0xFFFFFFFF.toInt())
        defaultBitmap = bitmap
        return bitmap
    }

    private fun updateCurrentTabBitmap(bitmap: Bitmap?, rect: Rect?) {
        // Ignores a missing, recycled or rangeless result so a stale callback can't put a dead
        // bitmap into the grid.
        if (bitmap == null || bitmap.isRecycled || rect == null) return

        for (tabItem in tabItems) {
            if (tabItem.placeholder) {
                // Before the shared home preview replaces it, the old bitmap of each non-cached
                // placeholder is recycled.
                if (!tabItem.cached) {
                    tabItem.bitmap!!.recycle()
                }
                tabItem.bitmap = bitmap
                tabItem.setBitmapRange(rect)
            }
        }
        tabRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Updates the first item whose key matches and returns true. It returns false for an empty
     * key, an unusable bitmap, a null rect or no match. The old bitmap is recycled only when the
     * item is neither placeholder nor cached, the bitmap is a different instance and it is not
     * already recycled.
     */
    private fun updateTabBitmap(key: String?, normalBitmap: Bitmap?, overlayBitmap: Bitmap?, rect: Rect?): Boolean {
        if (normalBitmap != null && !normalBitmap.isRecycled && rect != null && !TextUtils.isEmpty(key)) {
            for (tabItem in tabItems) {
                if (key == tabItem.key) {
                    if (!tabItem.placeholder && !tabItem.cached && tabItem.bitmap !== normalBitmap && !tabItem.bitmap!!.isRecycled) {
                        tabItem.bitmap!!.recycle()
                    }
                    tabItem.bitmap = normalBitmap
                    tabItem.overlayBitmap = overlayBitmap
                    tabItem.setBitmapRange(rect)
                    tabRecyclerView.adapter?.notifyDataSetChanged()
                    return true
                }
            }
        }
        return false
    }

    // Tab preview loading method
    private fun loadTabPreview(key: String?, index: Int) {
        // Only the shared home key is guarded. Other keys are never de-duplicated here, apart from
        // the requested flag in loadTabBitmaps.
        if (TabSwitchLayout.getTabKey() == key) {
            if (homeLoading) {
                return
            }
            homeLoading = true
        }

        val loaderRequest = ImageRequest.Builder().apply {
            url = ImageLoader.toLocalUrl(key ?: "")
            setDiskCache(com.sysatro.bitmap.ImageRequest { currentBitmap ->
                val bitmapRange = Rect()
                val originalUrl = StringBuffer()
                // The cached entry's tags carry the metadata saved at capture time, which
                // parseTabInfo reads back into a range and a URL.
                if (currentBitmap.tags is ByteArray) {
                    parseTabInfo(currentBitmap.tags as ByteArray, bitmapRange, originalUrl)
                }
                val currentTab = TabController.getTabAt(index)
                val originalUrlStr = originalUrl.toString()
                // The cached preview is only used while the tab still shows the page it was taken from
                if (currentTab != null && (TextUtils.isEmpty(originalUrlStr) || currentTab.url.contains(
                        originalUrlStr, false
                    ))
                ) {
                    // An empty range means no bounds were stored. It then covers the whole loaded
                    // bitmap, or 10x20 when the bitmap is missing.
                    if (bitmapRange.height() == 0 && bitmapRange.width() == 0) {
                        bitmapRange.set(
                            0, 0, if (currentBitmap.bitmap != null) currentBitmap.bitmap!!.width else 10, if (currentBitmap.bitmap != null) currentBitmap.bitmap!!.height else 20
                        )
                    }
                    // The home key updates every placeholder and releases the guard. Any other key
                    // needs a second request for a thumbnail, decoded by ThumbnailDecoder from the
                    // tab's original URL.
                    if (TabSwitchLayout.getTabKey() == key) {
                        updateCurrentTabBitmap(currentBitmap.bitmap, bitmapRange)
                        homeLoading = false
                    } else {
                        val subRequest = ImageRequest.Builder().apply {
                            val finalUrl = currentTab.webView?.originalUrl ?: currentTab.url
                            withData(finalUrl, ThumbnailDecoder.INSTANCE::decodeThumbnail)
                            isProgressive = true
                            isCacheDisk = true
                            setDiskCache(com.sysatro.bitmap.ImageRequest {
                                updateTabBitmap(key, currentBitmap.bitmap, it.bitmap, bitmapRange)
                            }.asMain())
                            // If the thumbnail fails, the cached preview is still applied, just
                            // without an overlay.
                            eventListener = ErrorRequest { updateTabBitmap(key, currentBitmap.bitmap, null, bitmapRange) }.asMain()
                        }
                        ImageLoader.loadBitmap(subRequest.build2())
                    }
                }
            }.asMain())
            isProgressive = false
        }
        ImageLoader.loadBitmap(loaderRequest.build2())
    }

    // Parse tab information from byte array
    private fun parseTabInfo(tab: ByteArray, bitmapRange: Rect, originalUrl: StringBuffer) {
        // Splits on a literal "|" and drops trailing empty parts. The first part must be in Rect
        // flatten form, four numbers such as "0 0 100 200", or the !! throws; the second part, if
        // present, is the page URL.
        val tabStr = String(tab)
        val items = tabStr.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (items.isNotEmpty()) {
            bitmapRange.set(Rect.unflattenFromString(items[0])!!)
        }
        if (items.size > 1) {
            originalUrl.append(items[1])
        }
    }

    // Scale the rectangle based on the given scale factor
    private fun scaleRect(rect: Rect, scaleFactor: Float): Rect {
        // Changes the given rect and returns that same instance rather than a copy.
        rect.left = Math.round(rect.left * scaleFactor)
        rect.top = Math.round(rect.top * scaleFactor)
        rect.right = Math.round(rect.right * scaleFactor)
        rect.bottom = Math.round(rect.bottom * scaleFactor)
        return rect
    }

    private fun hasOpenTabs(): Boolean {
        // Counts only private tabs, so it tells the mode switch whether private mode would open
        // with no tabs.
        return TabController.privateTabCount > 0
    }

    // Click listener for tab switcher actions
    override fun onClick(v: View) {
        when (v) {
            backIcon -> {
                // Handle back action
                mainActivity.hideSecondaryTabPanel(TabController.tabCount, false, false, true)
            }

            changeModeLayout -> {
                // On leaving normal mode with no private tabs, the code switches to private mode,
                // opens a tab and switches back, so private mode starts with at least one tab.
                if (!PrivateModeSwitch.getInstance().isEnabled() && !hasOpenTabs()) {
                    PrivateModeSwitch.getInstance().toggle()
                    TabController.openNewTab(TabController.tabCount, true, true)
                    PrivateModeSwitch.getInstance().toggle()
                }
                // This checks the mode before the toggle below, so being in private mode here
                // reports leaving it.
                if (PrivateModeSwitch.getInstance().isEnabled()) {
                    BrowserEventReporter.reportPrivateModeOff()
                    AnalyticsReporter.logEvent("browser_private_mode_exit")
                } else {
                    BrowserEventReporter.reportPrivateModeOn("button")
                    AnalyticsReporter.logEventWithParam("browser_private_mode_enter", "source", "button")
                }
                // Now the mode changes: the tab lists, the bottom bar and the rebuilt switcher
                // follow it.
                PrivateModeSwitch.getInstance().toggle()
                mainActivity.hideSecondaryTabPanel(
                    TabController.tabCount, false, false, true, true
                )
            }

            closeAllLayout -> {
                BrowserEventReporter.reportMultiPageClear()
                // Passes -1 as the index with the third flag true, the same call onAllTabsClosed
                // makes.
                mainActivity.hideSecondaryTabPanel(-1, false, true, true)
            }
            burnLayout -> {
                // Record & start burn logic
                BrowserEventReporter.reportPrivateModeBurn()
                AnalyticsReporter.logEvent("browser_private_mode_burn")
                startBurnAnimation()
            }
        }
    }

    private fun startBurnAnimation() {
        // The cast throws if the resource is not an AnimationDrawable.
        val animDrawable = ResourcesCompat.getDrawable(
            resources,
            R.drawable.anim_burn_fire, null
        ) as AnimationDrawable
        // The overlay stays hidden until the animation actually starts.
        val callback = object : BurnAnimationCallback(animDrawable) {
            override fun onAnimationStart() {
                burnAnimView.visibility = VISIBLE
            }

            // When the frames finish, the animation stops and the overlay is filled with a plain
            // black colour drawable before the panel closes, with the flags true, true, false.
            override fun onAnimationFinished() {
                stop()
                burnAnimView.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.color.black,
                        null
                    )
                )
                mainActivity.hideSecondaryTabPanel(TabController.tabCount, true, true, false)
            }
        }
        // The callback drawable has to be set on the overlay before start() so its frames draw
        // there.
        burnAnimView.setImageDrawable(callback)
        callback.start()
    }


    /**
     * The adapter reports that its last tab was closed. This behaves like the close-all button.
     */
    override fun onAllTabsClosed() {
        mainActivity.hideSecondaryTabPanel(-1, false, true, true)
    }

    override fun onTabClicked(tabIndex: Int) {
        // Closes the panel on the chosen index, with the same flags as the back button.
        mainActivity.hideSecondaryTabPanel(tabIndex, false, false, true)
    }
}
