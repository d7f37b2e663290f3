/*
 * Shows the current tab's title or URL, a loading progress bar and a stop/refresh button in a
 * browser address bar. It also tints the bar and the status bar to match the page. The
 * constructors inflate the layout and register four callback objects with the shared
 * TabController. Page, chrome, media and tab events then flow through those inner classes into
 * setUrlText, setProgressValue, refreshUrlBarMode and applyStatusBarColor. The host must forward
 * onResume and onPause, which toggle the flag that gates status-bar icon changes, and must call
 * onDestroy to unregister the callbacks.
 */
package com.syrenor.spn.locationbar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.airbnb.lottie.LottieAnimationView
import com.syrenor.base.util.AppUtil
import com.syrenor.util.StatusBarUtils
import com.syrenor.process.BaseSplashActivity
import com.syrenor.process.BrowserNavigator
import com.syrenor.process.MainActivity
import com.syrenor.spn.download.DownloadFileFacade
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.home.HomeRoot
import com.syrenor.spn.tab.NoOpTabListener
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.TabNode
import com.syrenor.spn.tab.WebViewTab
import com.syrenor.spn.tab.BrowserTab
import com.common.unit.DebugConfig
import com.sysatro.cache.LoadRequest.Scheme
import com.tx.webkit.WebChromeClient
import com.tx.webkit.WebView
import com.tx.webkit.WebViewClient
import com.tx.webkit.extension.WebViewExtensionClient
import us.zaltemex.common.cache.Prefs
import kotlin.math.max
import kotlin.math.min

/**
 * Acts as the click listener for its plain child views and as RightFunctionBtn's listener, and
 * shares TabController.instance with any other registered observers.
 */
class WebUrlBar : RelativeLayout, View.OnClickListener, RightFunctionBtn.ClickListener {
    /** Views  */
    private val refreshButton: RightFunctionBtn
    private val offlineUrlText: TextView
    private val offlineUrlDivider: View

    private val urlText: TextView

    private val progressBar: UrlProgressBar

    private val contentLayout: ViewGroup

    private val downloadButton: ImageView
    private val homeButton: ImageView

    /**
     * Public, so callers can drive this animation view from the inflated layout; nothing else in
     * this class touches it.
     */
    var mUrlBarLottie: LottieAnimationView

    /** Other  */
    private val pageClient = PageClient()

    private val mediaClient = MediaClient()
    private val chromeClient = ChromeClient()
    private val tabListener = TabListener()
    /**
     * Floor for the bar's value on page start and on progress reports, so a fresh load shows at
     * least 15 of 100 rather than an empty bar.
     */
    private val progressThreshold = 15

    /**
     * True between onResume and onPause; while false, applyStatusBarColor still colours the bar
     * but leaves status-bar icon lightness alone.
     */
    private var resumed: Boolean = false

    /**
     * Optional view set by the host; when present and the context is a BaseSplashActivity, it gets
     * the same background colour as the bar.
     */
    var statusBarView: View? = null

    /**
     * Setup runs in this order: inflate into this view, find the children, wire the clicks, show
     * the current tab's key as text, then register with TabController. The registrations keep this
     * view reachable from the singleton until onDestroy removes them.
     */
    constructor(context: Context) : super(context) {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        LayoutInflater.from(getContext()).inflate(free.speedvpn.video.downloader.R.layout.urlbar, this, true)

        // Look up the child views.
        refreshButton = findViewById<RightFunctionBtn>(free.speedvpn.video.downloader.R.id.web_url_bar_refresh_button)
        offlineUrlText = findViewById(free.speedvpn.video.downloader.R.id.web_url_bar_offline_url)
        offlineUrlDivider = findViewById(free.speedvpn.video.downloader.R.id.web_url_bar_offline_url_divider)
        urlText = findViewById(free.speedvpn.video.downloader.R.id.web_url_bar_text)
        progressBar = findViewById(free.speedvpn.video.downloader.R.id.web_url_bar_progressbar)

        contentLayout = findViewById(free.speedvpn.video.downloader.R.id.web_url_bar_content_layout)
        downloadButton = findViewById(free.speedvpn.video.downloader.R.id.url_bar_download)
        homeButton = findViewById(free.speedvpn.video.downloader.R.id.url_bar_home)

        mUrlBarLottie = findViewById(free.speedvpn.video.downloader.R.id.url_bar_lottie)

        downloadButton.setOnClickListener(this)
        homeButton.setOnClickListener(this)
        // The refresh button reports through onButtonClick with its current mode, not through
        // onClick.
        refreshButton.listener = this
        urlText.setOnClickListener(this)

        // Initialize the information for the current tab.
        setUrlText(TabController.instance.currentTabKey, "")

        // Attach the listeners.
        TabController.instance.addWebViewClient(pageClient)
        TabController.instance.addWebChromeClient(chromeClient)
        TabController.instance.addTabListener(tabListener)
        TabController.instance.addExtensionClient(mediaClient)

        if (Prefs.getBoolean("mmkv_key_need_show_download_button", true)) {
            downloadButton.visibility = View.GONE
        } else {
            downloadButton.visibility = View.GONE
        }
    }

    /**
     * Performs the same setup as the single-argument constructor, for inflation from XML with
     * attributes.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        LayoutInflater.from(getContext()).inflate(free.speedvpn.video.downloader.R.layout.urlbar, this, true)

        // Look up the child views.
        refreshButton = findViewById<RightFunctionBtn>(free.speedvpn.video.downloader.R.id.web_url_bar_refresh_button)
        offlineUrlText = findViewById(free.speedvpn.video.downloader.R.id.web_url_bar_offline_url)
        offlineUrlDivider = findViewById(free.speedvpn.video.downloader.R.id.web_url_bar_offline_url_divider)
        urlText = findViewById(free.speedvpn.video.downloader.R.id.web_url_bar_text)
        progressBar = findViewById(free.speedvpn.video.downloader.R.id.web_url_bar_progressbar)

        contentLayout = findViewById(free.speedvpn.video.downloader.R.id.web_url_bar_content_layout)
        downloadButton = findViewById(free.speedvpn.video.downloader.R.id.url_bar_download)
        homeButton = findViewById(free.speedvpn.video.downloader.R.id.url_bar_home)

        mUrlBarLottie = findViewById(free.speedvpn.video.downloader.R.id.url_bar_lottie)

        downloadButton.setOnClickListener(this)
        homeButton.setOnClickListener(this)

        refreshButton.listener = this
        urlText.setOnClickListener(this)

        // Initialize the information for the current tab.
        setUrlText(TabController.instance.currentTabKey, "")

        // Attach the listeners.
        TabController.instance.addWebViewClient(pageClient)
        TabController.instance.addWebChromeClient(chromeClient)
        TabController.instance.addTabListener(tabListener)
        TabController.instance.addExtensionClient(mediaClient)

        if (Prefs.getBoolean("mmkv_key_need_show_download_button", true)) {
            downloadButton.visibility = View.GONE
        } else {
            downloadButton.visibility = View.GONE
        }
    }

    private fun updateOfflineBar(url: String?) {
        when (Scheme.resolve(url)) {
            Scheme.FILE, Scheme.CONTENT -> {
                offlineUrlText.visibility = GONE
                offlineUrlDivider.visibility = GONE
            }
            else -> {
                offlineUrlText.visibility = GONE
                offlineUrlDivider.visibility = GONE
            }
        }
    }

    /**
     * This method sets the URL text.
     *
     * @param url   The url to set.
     * @param title The title of the url.
     */
    private fun setUrlText(url: String?, title: String?) {
        // Skip new-tab pages.
        if (BrowserNavigator.INSTANCE.isNewTabUrl(url)) {
            return
        }

        // Limit the title to 50 characters.
        var result = title ?: ""
        // Keeps only the first 50 characters, so a 60-character title keeps characters 0 to 49 and
        // drops the last 10.
        if (result.length > 50) {
            result = result.substring(0, 50)
        }


        // Fallback to URL if the title becomes empty
        if (result.isEmpty()) {
            // A null or empty title shows the URL instead; if both are null the text becomes the
            // empty string.
            result = url ?: ""
        }

        urlText.text = result
        // Observers of stringSignal receive exactly the text shown, after truncation and fallback.
        TabController.instance.stringSignal.notifyObservers(result)
    }

    /**
     * Stop mode requires the current tab to report loading and its key not to be a new-tab URL. A
     * null current tab, a finished load or a new-tab page all give refresh mode.
     */
    private fun refreshUrlBarMode() {
        val currentTab = TabController.instance.currentTab
        val url = TabController.instance.currentTabKey
        if (currentTab?.isLoading() == true && !BrowserNavigator.INSTANCE.isNewTabUrl(url)) {
            refreshButton.setMode(RightFunctionBtn.ButtonMode.MODE_STOP)
        } else {
            refreshButton.setMode(RightFunctionBtn.ButtonMode.MODE_REFRESH)
        }
    }

    private fun setProgressValue(progress: Int) {
        // Progress never moves backwards here. With 40 shown, a report of 30 keeps 40, and a
        // report of 120 is capped at 100.
        val expected = max(progressBar.currentProgress, progress)
        progressBar.setProgress(min(100, expected))
    }

    override fun onClick(v: View) {
        // Tapping the text opens search only when the context is a MainActivity with a HomeRoot;
        // otherwise the tap does nothing.
        if (v == urlText) {
            val activity = context as? MainActivity
            val homeRoot: HomeRoot? = activity?.getHomeRoot()
            if (homeRoot != null) {
                val str = TabController.instance.currentTabKey
                val engine: SearchEngineHelper.SearchQuery? = SearchEngineHelper.INSTANCE.parseSearchUrl(str)
                // When the current key parses as a search-results URL, the search box is prefilled
                // with the extracted query instead of the whole URL.
                if (engine == null) {
                    homeRoot.showSearch(str, UrlBarLayout.UrlBarState.SearchingState.SEARCHING)
                } else {
                    homeRoot.showSearch(engine.query, UrlBarLayout.UrlBarState.SearchingState.SEARCHING)
                }
            }
        } else if (v == downloadButton) {
            BrowserNavigator.INSTANCE.openDownloads(context)
        } else if (v == homeButton) {
            // Home is reached by starting the main activity with an action string, not by
            // navigating inside this view.
            BrowserNavigator.INSTANCE.startMainActivityWithAction(context, "com.calmeto.main.start.MainActivity.home")
        }
    }

    /**
     * Colors the bar and the status bar after the page, or with the default color.
     */
    private fun applyStatusBarColor(view: WebView) {
        // Shared by both colour sources. It paints the content background and the optional status
        // bar view, and pushes the colour to intSignal even when the context is not a
        // BaseSplashActivity.
        val setLayout = { c: Int ->
            contentLayout.setBackgroundColor(c)
            (context as? BaseSplashActivity)?.let { ac->
                statusBarView?.setBackgroundColor(c)
                if(resumed){
                    // A light status bar is requested only for colours that are not dark, so white
                    // gets one and mid grey does not; this is skipped while paused.
                    StatusBarUtils.setLightStatusBar(ac, !this.isDarkColor(c))
                }
            }
            TabController.instance.intSignal.notifyObservers(c)
        }

        // The preference chooses between sampling the page and the fixed g6_d colour resource.
        if (AppPreferences.getAutoBottomBarDiscolorFollowWebpage()) {
            setLayout.invoke(captureWebViewColor(view))
        } else{
            setLayout.invoke(resources.getColor(free.speedvpn.video.downloader.R.color.g6_d))
        }
    }

    /**
     * 截取WebView画面并根据图片返回色值
     */
    private fun captureWebViewColor(view: WebView?): Int {
        // A null view, or one with zero width or height, returns the default colour.
        // Bitmap.createBitmap would reject a zero-sized bitmap.
        view?:return resources.getColor(free.speedvpn.video.downloader.R.color.g6_d)

        if(view.width < 1 || view.height < 1){
            return resources.getColor(free.speedvpn.video.downloader.R.color.g6_d)
        }
        // Only the top 500 pixels of the page are drawn, at the view's full width and in a 16-bit
        // format; view.draw renders the view's current content onto that bitmap.
        val bitmap = Bitmap.createBitmap(view.width, 500, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        view.draw(canvas)

        // 取出位图的颜色
        val pixel = bitmap.getPixel(3, 3)

        DebugConfig.log("201230b-BrowserView-captureWebViewAndChange-Thread.currentThread().name->"+Thread.currentThread().name)
        return pixel
    }

    /**
     * This is a weighted brightness on the 0–255 scale. Mid grey (128,128,128) gives 128, which
     * counts as dark. White gives 255, which does not.
     */
    private fun isDarkColor(color: Int): Boolean {
        // For example, pure red (255,0,0) gives about 76 and counts as dark, while pure yellow
        // (255,255,0) gives about 226 and does not.
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) < 192
    }

    fun onPause() {
        resumed = false
        progressBar.onPause()
    }

    fun onResume() {
        resumed = true
        // Re-applies the colour on return, since icon lightness was not updated while paused. Tabs
        // whose current node is not a WebViewTab, or has no WebView, keep the existing colour.
        TabController.instance.currentTab?.currentNode?.let {
            if (it is WebViewTab) {
                it.getWebView()
            } else {
                null
            }
        }?.let { applyStatusBarColor(it) }
        progressBar.onResume()
    }

    fun onDestroy() {
        // Must be called once the bar is discarded; otherwise TabController keeps all four
        // callbacks and keeps updating this view.
        TabController.instance.removeWebViewClient(pageClient)
        TabController.instance.removeWebChromeClient(chromeClient)
        TabController.instance.removeTabListener(tabListener)
        TabController.instance.removeExtensionClient(mediaClient)

        // Requires the context to be a FragmentActivity, or the cast throws.
        // LiveData.removeObservers removes every observer tied to that activity on itemLiveData,
        // not only ones from this view.
        DownloadFileFacade.getSharedInstance().itemLiveData.removeObservers(context as FragmentActivity)
    }

    override fun onButtonClick(mode: RightFunctionBtn.ButtonMode) {
        // While AppUtil.isBlocked() is true, both stop and refresh presses are ignored.
        if (AppUtil.isBlocked()) {
            return
        }
        // Any mode other than stop or refresh does nothing.
        when (mode) {
            RightFunctionBtn.ButtonMode.MODE_STOP -> {
                val currentTab = TabController.instance.currentTab
                currentTab?.stop()
            }
            RightFunctionBtn.ButtonMode.MODE_REFRESH -> {
                val refreshIt = TabController.instance.currentTab
                refreshIt?.refresh()
            }
            else -> {}
        }
    }

    fun onStart() {
    }

    fun onStop() {
    }

    // WebViewClient wrappers
    inner class PageClient : WebViewClient() {
        /**
         * Pages under the new-tab URL are ignored by every page callback, so the bar keeps its
         * previous text and colour.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Skip new-tab pages.
            if (BrowserNavigator.INSTANCE.startsWithNewTabUrl(url)) {
                return
            }
            // Show the progress again if it had finished.
            if (progressBar.isFinished) {
                progressBar.showProgress()
            }
            // A new load starts at no less than 15; because setProgressValue never decreases, an
            // unfinished bar at 60 stays at 60.
            setProgressValue(max(progressThreshold, progressBar.currentProgress))
            refreshUrlBarMode()
            // The URL serves as the title until onReceivedTitle or onPageFinished supplies a real
            // one.
            setUrlText(url, url)

            updateOfflineBar(url)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            if (BrowserNavigator.INSTANCE.startsWithNewTabUrl(url)) {
                return
            }
            // Take the text from the current tab.
            val currentTab = TabController.instance.currentTab
            if (currentTab != null) {
                setUrlText(currentTab.url, currentTab.displayTitle)
            }
            refreshUrlBarMode()
            // Forcing 100 marks the load complete whatever progress was last reported.
            setProgressValue(100)
            // A null view returns here after text, mode and progress are already updated, so only
            // the colour step is skipped.
            applyStatusBarColor(view?:return)
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            if (BrowserNavigator.INSTANCE.startsWithNewTabUrl(url)) {
                return
            }
            refreshUrlBarMode()
            // History updates recolour the bar and refresh the button mode without waiting for
            // onPageFinished.
            applyStatusBarColor(view?:return)
        }
    }

    // MediaClient wrapper
    inner class MediaClient : WebViewExtensionClient() {
        /**
         * Only HLS playback is passed to the current tab's recordResponse, followed by a mode
         * refresh; other media starts run only the superclass handler.
         */
        override fun onMediaPlayerStartPlay(view: WebView, mediaId: Int, url: String, isHlsMedia: Boolean) {
            super.onMediaPlayerStartPlay(view, mediaId, url, isHlsMedia)

            if (isHlsMedia) {
                val tab = TabController.instance.currentTab
                if (tab != null) {
                    tab.recordResponse(url)
                    refreshUrlBarMode()
                }
            }
        }
    }

    // ChromeClient wrapper
    inner class ChromeClient : WebChromeClient() {
        /**
         * The title arrives with the WebView's own URL, so setUrlText falls back to that URL when
         * the title is null or empty.
         */
        override fun onReceivedTitle(view: WebView?, title: String?) {
            if (BrowserNavigator.INSTANCE.startsWithNewTabUrl(view?.url)) {
                return
            }
            setUrlText(view?.url, title)
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            if (BrowserNavigator.INSTANCE.startsWithNewTabUrl(view?.url)) {
                return
            }
            // A finished bar is shown again only when a new load reports under 15, such as 5 after
            // a completed page, and is then set to 15. A late report of 80 on a finished bar only
            // raises the value.
            if (newProgress < progressThreshold && progressBar.isFinished) {
                progressBar.showProgress()
            }
            setProgressValue(max(progressThreshold, newProgress))
        }
    }

    // Tab Listener wrapper
    inner class TabListener : NoOpTabListener() {
        /**
         * Text is reloaded for the tab passed in. Progress, mode, colour and the offline row
         * update only when its current node is a WebViewTab with a non-null WebView.
         */
        override fun onTabReset(tab: BrowserTab) {
            setUrlText(tab.url, tab.displayTitle)
            val node = tab.currentNode
            if (node is WebViewTab) {
                val view = node.getWebView()
                if (view != null) {
                    progressBar.reset()
                    refreshUrlBarMode()
                    applyStatusBarColor(view)
                    updateOfflineBar(tab.url)
                }
            }

        }

        override fun onTabSwitched(tab: BrowserTab, curNode: TabNode, previewReplacement: Boolean) {
            // Switches to tabs that are not current are ignored. For the current tab, progress
            // restarts from reset, and the colour is left as it was when the node has no WebView.
            if (TabController.instance.isCurrentTab(tab)) {
                setUrlText(tab.url, tab.displayTitle)
                progressBar.reset()
                refreshUrlBarMode()
                val incomingNode = tab.currentNode as? WebViewTab
                val webView = incomingNode?.getWebView()
                if (webView != null) {
                    applyStatusBarColor(webView)
                }
                updateOfflineBar(tab.url)
            }
        }

        override fun onTabHidden(tab: BrowserTab) {
            // Handles hiding of the current tab like a switch, but without updating the text.
            if (TabController.instance.isCurrentTab(tab)) {
                progressBar.reset()
                refreshUrlBarMode()
                val incomingNode = tab.currentNode as? WebViewTab
                val webView = incomingNode?.getWebView()
                if (webView != null) {
                    applyStatusBarColor(webView)
                }
                updateOfflineBar(tab.url)
            }
        }
    }
}
