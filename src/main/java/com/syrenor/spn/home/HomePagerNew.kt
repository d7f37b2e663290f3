/*
 * Home page shown as a tab's content. Construction inflates the home layout, styles the search
 * button and mark icon, hands the URL bar to HomeBarController and hooks PreDrawListener on the
 * title so it gets a gradient paint. Attaching logs a show event, may set a light status bar and
 * registers for bus events; detaching removes the pre-draw listener and unregisters. resumeView
 * and pauseView share the resume flag so the home-shown report fires at most once per resume, and
 * only when no menu, expanded panel or bottom-tab switch is in progress.
 */
package com.syrenor.spn.home

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.syrenor.util.StatusBarUtils
import com.syrenor.process.AnalyticsFacade
import com.syrenor.process.AppContextHolder
import com.syrenor.process.MainActivity
import com.syrenor.spn.browser.BrowserEventReporter
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.home.gridsite.AddGridSiteActivityNew
import com.syrenor.spn.home.gridsite.GridSiteView
import com.syrenor.spn.locationbar.UrlBarLayout
import com.syrenor.spn.tab.StoreNode
import com.syrenor.spn.tab.TabContent
import com.syrenor.spn.tab.TabController
import com.common.unit.AppHelper
import com.common.unit.ui.BusRegistrar
import com.common.unit.ui.ShapeDrawableUtil
import com.calmeto.main.home.bean.EventbusEvents

import free.speedvpn.video.downloader.R

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomePagerNew : FrameLayout, TabContent {
    val ivMark: ImageView
    val gridSiteView: GridSiteView
    /**
     * Title text shader; PreDrawListener creates it and replaces it when the title width changes.
     */
    var mLinearGradient: LinearGradient? = null
    private var iconSize = 0
    /**
     * Title width the shader was last applied for; 0 until the first pre-draw with a laid-out
     * title.
     */
    var titleWidth: Int = 0
    val dp_2 = AppHelper.dpToPx(AppHelper.application, 2f)
    val dp_24 = AppHelper.dpToPx(AppHelper.application, 24f)
    val search: TextView
    val inLeftIconLayout: RelativeLayout
    val inLeftIconIv: ImageView
    val homeUrlBar: HomeBarController
    /**
     * Set true in onAttachedToWindow.
     */
    var attach = false
    /**
     * Kept so onDetachedFromWindow can remove the same instance that was added.
     */
    var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    var mMenuBarDownloadLottie: LottieAnimationView? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.home_page_layout_new, this, true)
        // The no-op listener makes the root clickable, so taps on empty areas are consumed here.
        findViewById<LinearLayout>(R.id.rootview).setOnClickListener(NoOpClickListener)

        ivMark = findViewById<ImageView>(R.id.ivMark)
        gridSiteView = findViewById<GridSiteView>(R.id.grid_site_view_layout)

        search = findViewById<TextView>(R.id.search)
        // The cast lets a dp_2 stroke be added, and fails if createRoundDrawable returns another
        // Drawable type.
        search.background = (AppHelper.createRoundDrawable(0xFFFF9800.toInt(), dp_24) as GradientDrawable).apply {
            setStroke(dp_2, 0xFFFF6D00.toInt())
        }
        inLeftIconLayout = findViewById<RelativeLayout>(R.id.url_bar_left_icon_layout)
        inLeftIconIv = findViewById<ImageView>(R.id.url_bar_left_icon)
        val urlBar = findViewById<UrlBarLayout>(R.id.url_bar_layout)
        homeUrlBar = HomeBarController(urlBar, this)

        preDrawListener = PreDrawListener(this)
        // The layout must contain a title; the !! throws otherwise.
        findViewById<TextView?>(R.id.title)!!.getViewTreeObserver().addOnPreDrawListener(preDrawListener)

        val shapeDrawable = ShapeDrawableUtil.getShapeDrawable(context, 42f, "#ffffff")
        ivMark!!.background = shapeDrawable

        initIconSize()
    }

    /**
     * Same setup as the one-argument constructor, used when inflated from XML with attributes.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.home_page_layout_new, this, true)
        findViewById<LinearLayout>(R.id.rootview).setOnClickListener(NoOpClickListener)

        ivMark = findViewById<ImageView>(R.id.ivMark)
        gridSiteView = findViewById<GridSiteView>(R.id.grid_site_view_layout)
        search = findViewById<TextView>(R.id.search)
        search.background = (AppHelper.createRoundDrawable(0xFFFF9800.toInt(), dp_24) as GradientDrawable).apply {
            setStroke(dp_2, 0xFFFF6D00.toInt())
        }
        inLeftIconLayout = findViewById<RelativeLayout>(R.id.url_bar_left_icon_layout)
        inLeftIconIv = findViewById<ImageView>(R.id.url_bar_left_icon)
        val urlBar = findViewById<UrlBarLayout>(R.id.url_bar_layout)
        homeUrlBar = HomeBarController(urlBar, this)

        preDrawListener = PreDrawListener(this)
        findViewById<TextView?>(R.id.title)!!.getViewTreeObserver().addOnPreDrawListener(preDrawListener)

        val shapeDrawable = ShapeDrawableUtil.getShapeDrawable(context, 42f, "#ffffff")
        ivMark!!.background = shapeDrawable

        initIconSize()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attach = true
        AnalyticsFacade.logEventContext(AppContextHolder.getContext(), "sdj_browser", "show", "homepage")
        val currentTab = TabController.currentTab
        // Light status bar only when the current tab's node is a StoreNode of the default view
        // type.
        if (currentTab != null && (currentTab.currentNode is StoreNode)) {
            val node = currentTab.currentNode as StoreNode
            if (node.getViewType() == StoreNode.ViewType.DefaultViewType.instance) {
                StatusBarUtils.setLightStatusBar(AppContextHolder.getContext(), true)
            }
        }
        BusRegistrar.register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // The title is looked up again and checked for null before removing the listener.
        if (preDrawListener != null && findViewById<TextView?>(
                R.id.title) != null) {
            findViewById<TextView?>(R.id.title)!!.getViewTreeObserver().removeOnPreDrawListener(preDrawListener)
        }
        BusRegistrar.unregister(this)
    }

    /**
     * Delivered on the main thread, only between register on attach and unregister on detach.
     */
    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventbusEvents.AllSitesGuideEvent) {
        AddGridSiteActivityNew.start(context, false)
    }

    private fun initIconSize() {
        iconSize = AppHelper.dpToPx(context, 20f)
    }

    /**
     * Set by resumeView and cleared by pauseView, so the checks in resumeView run once per resume.
     */
    var resume = false

    /**
     * isActive is read before the guard, so an open menu reports a search page show even on
     * repeated calls. Example: first call, no menu, panel closed, no tab switching sets resume and
     * reports; a second call stops at the guard until pauseView. The context must be a
     * MainActivity or the casts throw.
     */
    override fun resumeView() {
        val mIsActive = isActive
        if (resume) return
        resume = true
        if (mIsActive) return

        val panelExpanded = (context as MainActivity).getHomeRoot()?.isPanelExpanded == true
        if (panelExpanded) return

        val tabSwitching = (context as MainActivity).isBottomTabSwitching()
        if (tabSwitching) return
        reportHomeShown()
    }

    /**
     * True when the home root's menu is showing, and then also reports a search page show; a null
     * home root counts as not showing.
     */
    private val isActive: Boolean
        get() {
            val menuShowing = (context as MainActivity).getHomeRoot()?.isMenuShowing == true
            if (menuShowing) {
                BrowserEventReporter.reportSearchPageShow("home")
                return true
            }

            return false
        }

    /**
     * The index is sent as text, so a missing adapter sends "null", together with the search
     * engine type name.
     */
    fun reportHomeShown() {
        val adapter = gridSiteView.mGridSiteAdapter
        BrowserEventReporter.reportAllShow(adapter?.getLastIndex().toString(), AppPreferences.getSearchEngineType().name)
    }

    /**
     * Empties the search container (R.id.rlContainer) that SearchContainer adds to this page.
     */
    fun closeContainer() {
        findViewById<ViewGroup>(R.id.rlContainer)?.removeAllViews()
    }

    /**
     * Clears the guard so the next resumeView evaluates again.
     */
    override fun pauseView() {
        resume = false
    }

    /**
     * These TabContent overrides only defer to the interface defaults.
     */
    override fun getView(): View {
        return super.getView()
    }

    override fun releaseView() {
        super.releaseView()
    }

    override fun canGoForwardView(): Boolean {
        return super.canGoForwardView()
    }

    override fun canGoBackView(): Boolean {
        return super.canGoBackView()
    }

    override fun goForwardIfPossible(): Boolean {
        return super.goForwardIfPossible()
    }

    override fun goBackIfPossible(): Boolean {
        return super.goBackIfPossible()
    }
}
