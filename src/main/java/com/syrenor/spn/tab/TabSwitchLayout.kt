/*
 * Builds a full-screen tab switcher over the browser and feeds it a thumbnail for each open tab.
 * show() walks every tab in TabController and captures or falls back to a bitmap through
 * createTabBitmap. Captures are also saved to ImageLoader's disk cache with a "rect|url" record
 * that onTabBitmapRequested parses back when the switcher asks for a tab's image later.
 * TabSwitcherView reports transitions through the TabActionListener callbacks, and this layout
 * relays them to the registered TabAnimationListeners. show() and animateTab each add a one-shot
 * listener that fades the bottom bar with the transition progress. Bottom-bar buttons, the popup
 * menu and the burn animation hand tab changes back to MainActivity.switchTab.
 */
package com.syrenor.spn.tab

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.AnimationDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.syrenor.util.BitmapUtils
import com.syrenor.util.DisplayUtils
import com.syrenor.util.StatusBarUtils
import com.syrenor.process.BrowserNavigator
import com.syrenor.process.MainActivity
import com.syrenor.spn.activity.SpnSettingActivity
import com.syrenor.spn.mode.PrivateModeSwitch
import com.syrenor.spn.ui.ItemPopupMenu
import com.syrenor.spn.ui.OnMenuItemClickListener
import com.common.unit.AnalyticsReporter
import com.sysatro.bitmap.ErrorRequest
import com.sysatro.bitmap.asMain
import com.sysatro.cache.ImageLoader
import com.sysatro.cache.ImageRequest
import com.sysatro.cache.withData
import com.calmeto.main.view.BurnAnimationCallback
import free.speedvpn.video.downloader.R
import java.lang.ref.WeakReference

/**
 * Relative layout that stacks a status-bar strip, the switcher, a mode-dependent empty-state view,
 * a shadow and a burn overlay. It is both the click listener for its own buttons and the action
 * listener of the switcher it creates.
 */
class TabSwitchLayout(
    private val mContext: MainActivity,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(mContext, attrs, defStyleAttr), View.OnClickListener, TabSwitcherView.TabActionListener {

    /**
     * Every callback has an empty default body, so a subclass overrides only the ones it needs, as
     * the anonymous listeners in show() and animateTab do.
     */
    abstract class TabAnimationListener {
        open fun onAnimationStart() {}
        open fun onAnimationEnd() {}
        open fun onAnimationProgress(progress: Float) {}
    }

    companion object {
        private const val HOME_CACHE_KEY = "home_bitmap_cache"
        private const val BITMAP_SCALE = 0.5f
        private const val MENU_NEW_TAB = 1
        private const val MENU_CLOSE_ALL = 2
        private const val MENU_SETTINGS = 3

        /**
         * Key of the single disk-cache entry shared by every new-tab page, unlike web tabs, which
         * are cached under their title.
         */
        fun getTabKey(): String = HOME_CACHE_KEY

        fun getScale(): Float = BITMAP_SCALE

        fun getMenuNewTabIdValue(): Int = MENU_NEW_TAB

        fun getMenuCloseAllIdValue(): Int = MENU_CLOSE_ALL

        fun getMenuSettingsIdValue(): Int = MENU_SETTINGS

        // Stored alongside the cached thumbnail as "rect|url"
        fun encodeMetadata(rect: Rect, url: String): ByteArray {
            // Rect.flattenToString gives the text form that Rect.unflattenFromString reads back in
            // parseMetadata. Both sides use Kotlin's UTF-8 default for the byte conversion.
            val sb = StringBuilder()
            sb.append(rect.flattenToString())
            sb.append("|")
            sb.append(url)
            return sb.toString().toByteArray()
        }
    }

    /**
     * Created eagerly, unlike the lateinit views, because buildLayout configures and adds it
     * rather than finding it in an inflated layout.
     */
    private var statusBarView: View = View(context)
    private lateinit var bottomBarView: View
    private lateinit var mTabSwitcherView: TabSwitcherView

    private lateinit var addTabButton: ImageView
    private lateinit var moreButton: ImageView
    private lateinit var doneButton: TextView

    private lateinit var privateModeLayout: LinearLayout
    private var privateModeIcon: ImageView? = null
    private var privateModeText: TextView? = null

    /**
     * Only one of burnLayout and closeAllText is set, depending on whether private mode was on
     * when the layout was built; the other stays null.
     */
    private var burnLayout: LinearLayout? = null
    private var closeAllText: TextView? = null

    private lateinit var burnOverlay: ImageView
    /**
     * Filled on first use by getDefBitmap and then reused, so animateTab can recognise the
     * fallback by identity.
     */
    private var defaultBitmap: Bitmap? = null

    private lateinit var clipRect: RectF
    private lateinit var bitmapRect: RectF

    /**
     * Listeners notified of switcher transitions. show() and animateTab add entries that remove
     * themselves when the transition ends.
     */
    private lateinit var animationListeners: MutableList<TabAnimationListener>

    private lateinit var shadowView: View
    /**
     * Set while a load of the shared home-page thumbnail is pending, so repeated requests for that
     * key start only one load.
     */
    private var homeLoading: Boolean = false

    private lateinit var paint: Paint

    /**
     * Kotlin runs property initializers and init blocks in source order. This block must stay
     * after the declarations above; otherwise initializers such as privateModeIcon = null or
     * homeLoading = false would run after buildLayout and overwrite what it set.
     */
    init {
        init()
    }

    private fun init() {
        animationListeners = ArrayList()
        clipRect = RectF()
        bitmapRect = RectF()
        paint = Paint().apply { isAntiAlias = true }

        // Draws the whole layout, including its children, through a hardware layer.
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        buildLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reapplied on every attach, so the background is transparent each time the layout is
        // shown in a window.
        setBackgroundResource(android.R.color.transparent)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Child order sets the drawing order: views added later draw over earlier ones. The shadow and
     * the burn overlay are added last, so they sit above the switcher and the empty-state view.
     */
    private fun buildLayout() {
        val statusBarHeight = StatusBarUtils.getStatusBarHeight(context)
        var layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, statusBarHeight
        ).apply {
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
        }
        statusBarView.id = R.id.tab_switch_status_bar_id
        statusBarView.layoutParams = layoutParams
        statusBarView.setBackgroundColor(resources.getColor(R.color.white))
        addView(statusBarView)

        val inflater = LayoutInflater.from(context)
        // With attachToRoot set to true, inflate returns this layout itself, so the findViewById
        // calls below search the whole layout and find the bottom bar's children.
        val bottomContent = inflater.inflate(
            R.layout.tab_switch_bottom_bar,
            this,
            true
        )
        bottomBarView = bottomContent.findViewById(R.id.tab_switch_bottom_bar_layout)
        addTabButton = bottomContent.findViewById(R.id.tab_switch_add_tab)
        moreButton = bottomContent.findViewById(R.id.tab_switch_more)
        doneButton = bottomContent.findViewById(R.id.tv_done)
        privateModeLayout = bottomContent.findViewById(R.id.ll_change_mode)
        privateModeIcon = bottomContent.findViewById(R.id.iv_change_mode)
        privateModeText = bottomContent.findViewById(R.id.tv_change_mode)

        addTabButton.setOnClickListener(this)
        moreButton.setOnClickListener(this)
        doneButton.setOnClickListener(this)
        privateModeLayout.setOnClickListener(this)

        // Reads the private-mode flag once at build time; nothing in this class recolours the
        // toggle later.
        updateModeColors()

        mTabSwitcherView = TabSwitcherView(context)
        mTabSwitcherView.setTabActionListener(this)
        mTabSwitcherView.id = R.id.tab_switch_content_view
        layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        ).apply {
            // The switcher starts 48dp below the status-bar strip and ends at the top of the
            // inflated bottom bar. Both relative rules depend on the ids set above.
            topMargin = DisplayUtils.dpToPx(context, 48.0F)
            addRule(RelativeLayout.BELOW, R.id.tab_switch_status_bar_id)
            addRule(RelativeLayout.ABOVE, R.id.tab_switch_bottom_bar_layout)
        }
        mTabSwitcherView.layoutParams = layoutParams

        if (PrivateModeSwitch.getInstance().isEnabled()) {
            // Inflated without a parent, so the XML root's layout params are dropped; the explicit
            // params below replace them.
            val defaultPrivateRoot = inflater.inflate(R.layout.tab_default_private_mode, null)
            burnLayout = defaultPrivateRoot.findViewById(R.id.ll_burn)
            burnLayout?.setOnClickListener(this)

            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            ).apply { addRule(RelativeLayout.ABOVE, R.id.tab_switch_bottom_bar_layout) }
            defaultPrivateRoot.layoutParams = layoutParams

            // With more than one tab, the private empty-state view is added first and lies under
            // the switcher. With one tab or none, it is added after the switcher and covers it.
            if (TabController.instance.tabCount > 1) {
                addView(defaultPrivateRoot)
                addView(mTabSwitcherView)
            } else {
                addView(mTabSwitcherView)
                addView(defaultPrivateRoot)
            }
        } else {
            val defaultRoot = inflater.inflate(R.layout.tab_default, null)
            closeAllText = defaultRoot.findViewById(R.id.tv_close_all)
            closeAllText?.setOnClickListener(this)

            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            ).apply { addRule(RelativeLayout.ABOVE, R.id.tab_switch_bottom_bar_layout) }
            defaultRoot.layoutParams = layoutParams

            addView(defaultRoot)
            addView(mTabSwitcherView)
        }

        shadowView = View(context).apply {
            setBackgroundResource(R.drawable.abc_menu_shadow)
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(context, 8.0F)
            ).apply { addRule(RelativeLayout.ABOVE, R.id.tab_switch_bottom_bar_layout) }
        }
        addView(shadowView)

        burnOverlay = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            visibility = View.GONE
        }
        addView(burnOverlay)
    }

    /**
     * Private mode gives the selected background with a white icon and label. Normal mode gives
     * the plain background with a purple icon and label.
     */
    private fun updateModeColors() {
        val isPrivate = PrivateModeSwitch.getInstance().isEnabled()
        privateModeLayout.setBackgroundResource(
            if (isPrivate) R.drawable.bg_private_selected else R.drawable.bg_private_normal
        )
        privateModeIcon?.imageTintList = ColorStateList.valueOf(
            getColor(if (isPrivate) R.color.white else R.color.md_purple_A700)
        )
        privateModeText?.setTextColor(
            getColor(if (isPrivate) R.color.white else R.color.md_purple_A700)
        )
    }

    private fun getColor(colorRes: Int): Int {
        return resources.getColor(colorRes)
    }

    /**
     * Returns a thumbnail for one tab and writes its visible region into rect, or returns null so
     * the caller falls back. The current tab is always captured live. Another tab is captured only
     * when it is not a new-tab page and has no disk-cache entry under its title. rect is an output
     * parameter and ends up holding scaled coordinates.
     */
    private fun createTabBitmap(tab: BrowserTab?, width: Int, height: Int, rect: Rect): Bitmap? {
        if (tab == null) {
            return null
        } else if (TabController.instance.currentTab == tab) {
            if (BrowserNavigator.INSTANCE.isNewTabUrl(tab.url)) {
                val homeLayout = mContext.homeRoot
                val view = homeLayout?.currentTabOrHome?.getView()
                if (view != null) {
                    rect.set(mContext.getTabBounds(tab))
                    // The fifth argument comes from the tab bounds. For example, a view 2000 px
                    // tall with bounds top 100 and height 1500 gives 2000 - 1500 - 100 = 400. When
                    // the bounds are at least as tall as the view, it is -1.
                    val bmp = BitmapUtils.captureViews(
                        width,
                        height,
                        -1,
                        -1,
                        if (rect.height() < view.height) view.height - rect.height() - rect.top else -1,
                        BITMAP_SCALE,
                        view
                    )
                    if (bmp != null) {
                        // scaleRect changes rect in place, so scaledRect is the same object as the
                        // caller's rect. Bounds (0,100,1080,2000) become (0,50,540,1000).
                        rect.set(mContext.getTabBounds(tab))
                        val scaledRect = scaleRect(rect, BITMAP_SCALE)
                        // If the scaled bounds are wider than the captured bitmap, the recorded
                        // region becomes the whole bitmap instead.
                        if (scaledRect.width() > bmp.width) {
                            scaledRect.set(0, 0, bmp.width, bmp.height)
                        }
                        ImageLoader.saveBitmap(
                            ImageLoader.toLocalUrl(HOME_CACHE_KEY),
                            bmp,
                            encodeMetadata(scaledRect, tab.url)
                        )
                    }
                    return bmp
                }
            } else {
                // Expects mContext.homeRoot to be set and forces its browser view to exist before
                // capturing; the !! operators throw if either is missing.
                mContext.homeRoot!!.ensureBrowserView()
                val browserView = mContext.homeRoot!!.browserView!!
                val bmp = browserView.captureBitmap(width, height, BITMAP_SCALE)
                if (bmp != null) {
                    rect.set(mContext.getTabBounds(tab))
                    val scaledRect = scaleRect(rect, BITMAP_SCALE)
                    if (scaledRect.width() > bmp.width) {
                        scaledRect.set(0, 0, bmp.width, bmp.height)
                    }
                    ImageLoader.saveBitmap(
                        ImageLoader.toLocalUrl(tab.title),
                        bmp,
                        encodeMetadata(scaledRect, tab.url)
                    )
                }
                return bmp
            }
            // Reached only when the current tab is a new-tab page whose home view is not
            // available.
            return null
        } else if (!BrowserNavigator.INSTANCE.isNewTabUrl(tab.url) &&
            !ImageLoader.hasDiskCache(ImageLoader.toLocalUrl(tab.title))
        ) {
            val bmp = tab.captureBitmap(width, height, BITMAP_SCALE)
            if (bmp != null) {
                // A background capture records the whole bitmap as its region, without consulting
                // the tab bounds.
                rect.set(0, 0, bmp.width, bmp.height)
                ImageLoader.saveBitmap(
                    ImageLoader.toLocalUrl(tab.title),
                    bmp,
                    encodeMetadata(rect, tab.url)
                )
            }
            return bmp
        } else {
            return null
        }
    }

    /**
     * Populates the switcher with one item per tab and expands the current one. homeLoading is
     * cleared first so home-page thumbnail requests can start again.
     */
    fun show(rootView: View) {
        homeLoading = false
        bottomBarView.visibility = View.VISIBLE
        mTabSwitcherView.visibility = View.VISIBLE

        if (mTabSwitcherView.width != rootView.width) {
            // The switcher height is the root height minus the bottom menu bar dimension, passed
            // straight to onSizeChanged when the widths differ.
            val height = rootView.height - resources.getDimensionPixelSize(R.dimen.bottom_menu_bar_height)
            mTabSwitcherView.onSizeChanged(rootView.width, height, 0, 0)
        }

        val tabCount = TabController.instance.tabCount
        val activeIndex = TabController.instance.currentIndex
        val tabItems = ArrayList<TabSwitcherView.TabItem>()
        val metadataRect = Rect()
        var homeBitmap: Bitmap? = null

        for (i in 0 until tabCount) {
            val tabItem = TabSwitcherView.TabItem()
            val tab = TabController.instance.getTabAt(i)!!
            val itemRect = Rect()
            var bitmap: Bitmap?
            var favicon: Bitmap?

            if (BrowserNavigator.INSTANCE.isNewTabUrl(tab.url)) {
                // All new-tab pages share one captured home bitmap and its region in metadataRect.
                // If the capture returns null, the next new-tab page tries again.
                if (homeBitmap == null) {
                    homeBitmap = createTabBitmap(tab, 10, 20, metadataRect)
                }
                bitmap = homeBitmap
                itemRect.set(metadataRect)
                favicon = null
            } else {
                bitmap = createTabBitmap(tab, 10, 20, itemRect)
                favicon = tab.favicon
            }

            // With no thumbnail, the item gets the shared 10x20 white default through
            // setLoadedBitmap, and its region covers all of it.
            if (bitmap == null) {
                bitmap = getDefBitmap()
                itemRect.set(0, 0, bitmap.width, bitmap.height)
                tabItem.setLoadedBitmap(bitmap)
            } else {
                tabItem.bitmap = bitmap
                tabItem.overlayBitmap = favicon
            }

            tabItem.setBitmapRange(itemRect)
            tabItem.key = tab.title
            // Only the item at TabController's current index gets a dark title.
            tabItem.darkTitle = activeIndex == i
            tabItem.title = getTabTitle(tab)
            tabItem.placeholder = BrowserNavigator.INSTANCE.isNewTabUrl(tab.url)
            tabItems.add(tabItem)
        }

        // Fades the bottom bar in step with the expand transition and unregisters itself when the
        // transition ends.
        addListener(object : TabAnimationListener() {
            override fun onAnimationEnd() {
                removeListener(this)
            }

            override fun onAnimationProgress(progress: Float) {
                bottomBarView.alpha = progress
            }
        })

        mTabSwitcherView.setTabs(tabItems)
        mTabSwitcherView.expandTab(activeIndex)
    }

    /**
     * Prepares the current tab's item for the switcher's add or remove animation. With add true, a
     * new item is built and added. Otherwise the existing item at the current index is used, then
     * removed and collapsed. Returns early when no such item exists.
     */
    fun animateTab(add: Boolean, webView: View?) {
        val currentTab = TabController.instance.ensureCurrentTab(true)
        val tabIndex = TabController.instance.currentIndex
        val item = if (add) TabSwitcherView.TabItem() else mTabSwitcherView.getTabAt(tabIndex)

        if (item == null) return

        val metadataRect = Rect()
        // The switcher's stored bitmap for this tab is reused only if its recorded region equals
        // the current scaled bounds. Rect equality compares all four coordinates.
        var bitmap: Bitmap? = mTabSwitcherView.getTabBitmap(currentTab!!.title, metadataRect)
        val bounds = scaleRect(mContext.getTabBounds(currentTab), BITMAP_SCALE)

        if (bitmap == null || metadataRect != bounds) {
            if (BrowserNavigator.INSTANCE.isNewTabUrl(currentTab.url)) {
                if (bitmap == null) bitmap = getDefBitmap()
                // A new-tab page keeps any bitmap it already has, or the default, and its region
                // is reset to the full bitmap size.
                bounds.set(0, 0, bitmap!!.width, bitmap.height)
            } else {
                // The web view's measured size is used when one is given, otherwise 10x20.
                // createTabBitmap overwrites bounds with freshly scaled tab bounds.
                bitmap = createTabBitmap(
                    currentTab,
                    webView?.measuredWidth ?: 10,
                    webView?.measuredHeight ?: 20,
                    bounds
                )
                if (bitmap == null) {
                    bitmap = getDefBitmap()
                    bounds.set(0, 0, bitmap.width, bitmap.height)
                }
                mTabSwitcherView.updateTabBitmap(currentTab.title, bitmap, null, bounds)
            }
        }

        // Fades the bottom bar with progress and clears the switcher's tabs when the transition
        // ends.
        addListener(object : TabAnimationListener() {
            override fun onAnimationEnd() {
                removeListener(this)
                mTabSwitcherView.clearTabs()
            }

            override fun onAnimationProgress(progress: Float) {
                bottomBarView.alpha = progress
            }
        })

        // Reference comparison with the shared default decides whether the item gets the fallback
        // through setLoadedBitmap or a real thumbnail.
        if (bitmap == getDefBitmap()) {
            item.setLoadedBitmap(bitmap)
        } else {
            item.bitmap = bitmap
        }

        item.setBitmapRange(bounds)
        item.placeholder = BrowserNavigator.INSTANCE.isNewTabUrl(currentTab.url)
        item.key = currentTab.title
        item.darkTitle = true
        item.title = getTabTitle(currentTab)

        if (add) {
            mTabSwitcherView.addTab(item)
        } else {
            mTabSwitcherView.removeTab(item)
            mTabSwitcherView.collapseTab(tabIndex)
        }
    }

    // Reads back the "rect|url" metadata written by encodeMetadata
    private fun parseMetadata(data: ByteArray, rect: Rect, url: StringBuffer) {
        // The regex escapes the pipe, so the split is on a literal '|'. Empty data splits to a
        // single empty string, which dropLastWhile removes; then neither rect nor url is touched.
        val raw = String(data)
        val parts = raw.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (parts.isNotEmpty()) {
            rect.set(Rect.unflattenFromString(parts[0]))
        }

        if (parts.size > 1) {
            url.append(parts[1])
        }
    }

    /**
     * Scales the rect in place and returns the same instance. Math.round rounds halves up, so 101
     * * 0.5 = 50.5 becomes 51.
     */
    private fun scaleRect(rect: Rect, factor: Float): Rect {
        rect.left = Math.round(rect.left * factor)
        rect.top = Math.round(rect.top * factor)
        rect.right = Math.round(rect.right * factor)
        rect.bottom = Math.round(rect.bottom * factor)
        return rect
    }

    override fun onTabBitmapRequested(tabKey: String?, index: Int) {
        // Only the shared home key is de-duplicated; requests for web-tab keys always start a
        // load.
        if (TabSwitchLayout.getTabKey() == tabKey) {
            if (this.homeLoading) return
            this.homeLoading = true
        }

        // The callback holds the switcher only weakly and does nothing if it has already been
        // collected.
        val weakSwitcherView = WeakReference(mTabSwitcherView)
        ImageLoader.loadBitmap(ImageRequest.Builder().apply {
            url = ImageLoader.toLocalUrl(tabKey ?: "")
            setDiskCache(com.sysatro.bitmap.ImageRequest { result ->
                val view = weakSwitcherView.get() ?: return@ImageRequest

                val outRect = Rect()
                val urlBuffer = StringBuffer()
                if (result.getTags() is ByteArray) {
                    parseMetadata(result.getTags() as ByteArray, outRect, urlBuffer)
                }

                val tab = TabController.instance.getTabAt(index)
                val urlStr = urlBuffer.toString()

                // A cached entry is used only if the tab still exists at that index and its
                // recorded URL is empty or equals the tab's current URL, so a thumbnail from an
                // earlier page is ignored.
                if (tab != null && (TextUtils.isEmpty(urlStr) || TextUtils.equals(tab.url, urlStr))) {
                    // A zero-size region recorded in the cache is replaced by the bitmap's own
                    // size, or 10x20 when there is no bitmap.
                    if (outRect.height() == 0 && outRect.width() == 0) {
                        val w = result.getBitmap()?.width ?: 10
                        val h = result.getBitmap()?.height ?: 20
                        outRect.set(0, 0, w, h)
                    }

                    if (TabSwitchLayout.getTabKey() == tabKey) {
                        view.setPlaceholderBitmap(result.getBitmap(), outRect)
                        // homeLoading is cleared only here; if the cached home entry is rejected
                        // above, it stays set until show() clears it.
                        homeLoading = false
                    } else {
                        // Starts a second, disk-cached, progressive load keyed by the tab's
                        // original URL, or its URL if it has no web view. The switcher then gets
                        // the cached thumbnail plus that result, or null when the load fails.
                        val loader = BitmapLoader.instance
                        ImageLoader.loadBitmap(ImageRequest.Builder().apply {
                            withData(
                                tab.webView?.originalUrl ?: tab.url,
                                loader::loadBitmap
                            )
                            setProgressive(true)
                            setCacheDisk(true)
                            setDiskCache(com.sysatro.bitmap.ImageRequest { res ->
                                view.updateTabBitmap(tabKey, result.getBitmap(), res.getBitmap(), outRect)
                            }.asMain())
                            eventListener = ErrorRequest { _ ->
                                view.updateTabBitmap(tabKey, result.getBitmap(), null, outRect)
                            }.asMain()
                        }.build2())
                    }
                }
            }.asMain())
            setProgressive(false)
        }.build2())
    }

    /**
     * New-tab pages are titled with the home_page string rather than their own title.
     */
    private fun getTabTitle(tab: BrowserTab): String = if (BrowserNavigator.INSTANCE.isNewTabUrl(tab.url)) {
        resources.getString(R.string.home_page)
    } else {
        tab.displayTitle
    }

    private fun getDefBitmap(): Bitmap {
        if (defaultBitmap != null) return defaultBitmap!!

        // A 10x20 opaque white bitmap, created once and returned on every later call.
        defaultBitmap = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888)
        defaultBitmap?.eraseColor(Color.WHITE)
        return defaultBitmap!!
    }

    fun addListener(listener: TabAnimationListener) {
        // Adding the same listener twice has no effect, so each one is notified once per event.
        if (!animationListeners.contains(listener)) {
            animationListeners.add(listener)
        }
    }

    fun removeListener(listener: TabAnimationListener) {
        animationListeners.remove(listener)
    }

    override fun onTabClicked(index: Int) {
        mContext.switchTab(index, false, false, true)
    }

    override fun onTabRemoved(index: Int) {
        // Out-of-range indices are ignored. After the removal, the item at TabController's new
        // current index is marked with a dark title.
        if (index < 0 || index >= TabController.instance.tabCount) return

        val tab = TabController.instance.getTabAt(index)
        TabController.instance.removeTab(tab)

        val currentIndex = TabController.instance.currentIndex
        mTabSwitcherView.getTabAt(currentIndex)?.darkTitle = true
    }

    override fun onAllTabsClosed() {
        // Passes -1 as the index to MainActivity.switchTab when the switcher reports that all tabs
        // are closed.
        mContext.switchTab(-1, false, true, true)
    }

    override fun onTransitionStart(isIncognito: Boolean) {
        // Dispatch runs over a copy of the list, so listeners that remove themselves in a callback
        // do not disturb the loop.
        ArrayList(animationListeners).forEach { it.onAnimationStart() }
    }

    override fun onTransitionEnd(isIncognito: Boolean) {
        ArrayList(animationListeners).forEach { it.onAnimationEnd() }
    }

    override fun onTransitionProgress(progress: Float) {
        ArrayList(animationListeners).forEach { it.onAnimationProgress(progress) }
    }

    override fun onClick(v: View) {
        // Matches by equality against the stored views. The nullable burnLayout and closeAllText
        // branches can match only in the mode whose empty-state view was built.
        when (v) {
            addTabButton -> {
                mContext.switchTab(TabController.instance.tabCount, true, false, true)
            }

            moreButton -> {
                val menu = ItemPopupMenu(context)
                menu.addItem(R.string.open_new_tab, MENU_NEW_TAB)
                menu.addItem(R.string.close_all_tab, MENU_CLOSE_ALL)
                menu.addItem(R.string.home_menu_setting, MENU_SETTINGS)

                menu.setOnMenuItemClickListener(object : OnMenuItemClickListener {
                    override fun onMenuItemClick(itemId: Int, data: Any?) {
                        if (itemId == MENU_NEW_TAB) {
                            mContext.switchTab(TabController.instance.tabCount, true, false, true)
                        } else if (itemId == MENU_CLOSE_ALL) {
                            mTabSwitcherView.dismissAllTabs()
                        } else if (itemId == MENU_SETTINGS) {
                            context.startActivity(Intent(context, SpnSettingActivity::class.java))
                        }
                    }
                })

                // The menu is placed using the screen's short and long sides for the current
                // orientation.
                val shortSide = DisplayUtils.getShortSideByOrientation(v.context)
                val longSide = DisplayUtils.getLongSideByOrientation(v.context)
                menu.showAtWithoutBottomBar(shortSide, longSide)
            }

            privateModeLayout -> {
                if (!PrivateModeSwitch.getInstance().isEnabled() && !hasPrivateTabs()) {
                    // PrivateModeSwitch is toggled on and straight back off, so only the openNewTab call
                    // runs with private mode enabled. The checks below still read the mode that
                    // was active before the click.
                    PrivateModeSwitch.getInstance().toggle()
                    TabController.instance.openNewTab(TabController.instance.tabCount, true, true)
                    PrivateModeSwitch.getInstance().toggle()
                }

                // Logs an exit event if private mode was on before the click and an enter event
                // otherwise. The tab switch below is animated in both cases.
                if (PrivateModeSwitch.getInstance().isEnabled()) {
                    AnalyticsReporter.logEvent("browser_private_mode_exit")
                } else {
                    AnalyticsReporter.logEventWithParam(
                        "browser_private_mode_enter",
                        "source",
                        "button"
                    )
                }

                mContext.switchTabAnimated(TabController.instance.tabCount, false, false, true, true)
            }

            doneButton -> {
                mContext.switchTab(TabController.instance.tabCount, false, false, true)
            }

            closeAllText -> {
                AnalyticsReporter.logEvent("browser_close_all")
                mTabSwitcherView.dismissAllTabs()
            }

            burnLayout -> {
                AnalyticsReporter.logEvent("browser_private_mode_burn")
                playBurnAnimation()
            }
        }
    }

    /**
     * Plays the fire animation on the overlay above all other children. When it finishes, the
     * overlay is filled with black and MainActivity is asked to switch tabs.
     */
    private fun playBurnAnimation() {
        val animationDrawable = ResourcesCompat.getDrawable(
            resources,
            R.drawable.anim_burn_fire,
            null
        ) as AnimationDrawable

        val callback = object : BurnAnimationCallback(animationDrawable) {
            override fun onAnimationStart() {
                burnOverlay.visibility = View.VISIBLE
            }

            override fun onAnimationFinished() {
                stop()
                // ResourcesCompat returns a color resource as a ColorDrawable, so the overlay
                // becomes solid black.
                burnOverlay.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.color.black,
                        null
                    )
                )
                mContext.switchTab(TabController.instance.tabCount, true, true, false)
            }
        }

        burnOverlay.setImageDrawable(callback)
        callback.start()
    }

    /**
     * True when TabController reports at least one private tab.
     */
    private fun hasPrivateTabs(): Boolean {
        var count = 0
        TabController.instance.privateTabCount.let { count = it }
        return count > 0
    }

    /**
     * Returns true for every touch, so touches no child handles end here and are never passed up
     * to the parent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = true
}
