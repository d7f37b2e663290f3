/*
 * Holds one browser tab as a doubly linked chain of TabNode pages (web pages or native store
 * views) and moves a current pointer along that chain for loads, back and forward. Every move goes
 * through switchNode, which saves the outgoing node's state, pauses and resumes views only while
 * the tab is attached, and binds web nodes to the tab. Loads append a fresh node and cut off
 * forward history, while back and forward first prune empty web nodes and duplicate home pages.
 * The companion writes the whole chain into CustomPreference as Base64-encoded parceled Bundles,
 * along with the index of the current node. restoreTab rebuilds the chain from that string and
 * returns the current node.
 */
package com.syrenor.spn.tab

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.os.Parcel
import android.text.TextUtils
import android.util.Base64
import com.syrenor.util.BitmapUtils
import com.syrenor.process.BrowserNavigator
import com.syrenor.process.CoroutineHelper
import com.syrenor.spn.download.DownloadHelper
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.event.CustomPreference
import com.syrenor.spn.tab.webvideo.TabRequestHandler
import com.syrenor.spn.tab.webvideo.WebVideoBridge
import com.common.unit.FileUtil
import com.tx.webkit.DownloadListener
import com.tx.webkit.ValueCallback
import com.tx.webkit.WebBackForwardList
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Also serves as the WebView download listener, so downloads started by any page in this tab go
 * through onDownloadStart.
 */
class BrowserTab(val context: Context, curNode: TabNode) :
    DownloadListener {
    /**
     * Only switchNode changes this after init, so the pause, resume and bind steps always run with
     * it.
     */
    var currentNode: TabNode
        private set
    var navigationIndex = -1 // Unsaved
    /**
     * Holds the target URL from the start of a load until loading is cleared, because the node's
     * own URI may not reflect it yet.
     */
    private var pendingUrl = ""
    private var loading = false
    /**
     * Set by every saveState and cleared only by storeTabState, which skips writing while it is
     * false.
     */
    private var pendingStore = false
    private var destroyed = false
    /**
     * Only for web page
     */
    private var quiet = false
    /**
     * True between attach and detach, and gates every pauseView and resumeView call so that a
     * detached tab never resumes its views.
     */
    private var resumed = false
    /** The key the tab is saved under. */
    var title = ""
    private var origUrl: String? = null
    private val downloadHelper = VideoDetector()
    private var private = false
    /**
     * Fixed at construction from the identity hash, so it does not change when the current node
     * changes.
     */
    val id = hashCode()
    private var errorCode = 0
    /**
     * A copy-on-write list, so callers can iterate over it while handlers are being added.
     */
    private val interceptors = CopyOnWriteArrayList<TabRequestHandler>()

    init {
        // switchNode reads currentNode, so it must be assigned first.
        currentNode = curNode
        // The force flag is needed because currentNode already equals curNode, and without it the
        // first node would never be bound to this tab.
        switchNode(curNode, true)
        addInterceptor(AppTabHandler(this, context))
        addInterceptor(WebVideoBridge(this, context))
    }


    fun setPendingUrl(url: String) {
        pendingUrl = url
    }

    /**
     * Returns an empty string when not loading, so a stale pendingUrl left over from a finished
     * load is ignored.
     */
    fun getPendingUrlIfLoading(): String {
        return if (loading) pendingUrl else ""
    }

    fun isDestroyed() = destroyed

    fun setLoading(loadingState: Boolean) {
        loading = loadingState
    }

    fun isLoading() = loading

    fun isQuiet() = quiet

    fun setPrivate(private: Boolean) {
        this.private = private
    }

    fun isPrivate() = private

    fun setErrorCode(code: Int) {
        errorCode = code
    }

    fun setOriginalUrl(url: String?) {
        origUrl = url
    }

    fun getTitle2() = title

    val url: String
        get() = getUrl2()

    /**
     * While a load is in flight the pending URL wins, so for example loadUrl("a.com") reports
     * "a.com" even before the new node's URI is updated.
     */
    fun getUrl2(): String {
        val url = currentNode.getUri()
        return if (!TextUtils.isEmpty(getPendingUrlIfLoading()))
            getPendingUrlIfLoading()
        else url
    }

    val displayTitle: String
        get() {
            val nodeTitle = currentNode.getTitle()
            // Falls back to the URL when the node has no title or its title is itself a new-tab
            // URL, so the tab never shows a blank or internal address as its name.
            return if (TextUtils.isEmpty(nodeTitle) || BrowserNavigator.INSTANCE.isNewTabUrl(nodeTitle))
                getUrl2()
            else nodeTitle
        }

    val favicon: Bitmap?
        get() = try {
            currentNode.run {
                // Native store nodes have no favicon, and any exception from the WebView also
                // yields null.
                if (this is WebViewTab) this.getWebView().favicon else null
            }
        } catch (e: Exception) {
            null
        }

    fun captureThumbnail(): Bitmap? {
        // The 10 and 20 are used only when the WebView reports zero width or zero visible height.
        return captureBitmap(10, 20)
    }

    val webView: CustomWebView?
        get() {
            val node = currentNode
            return if (node is WebViewTab) node.getWebView()
            else null
        }

    fun addInterceptor(interceptor: TabRequestHandler) {
        // Duplicates are rejected by equals, so adding the same handler twice leaves a single
        // entry.
        if (!interceptors.contains(interceptor)) {
            interceptors.add(interceptor)
        }
    }

    fun getInterceptors(): List<TabRequestHandler> {
        // Returns the live list itself, so later additions and the clear in destroy are visible
        // through it.
        return interceptors
    }

    /**
     * Only web nodes are told their owning tab, and store nodes need no binding.
     */
    private fun attachNode(node: TabNode) {
        when (node) {
            is WebViewTab -> node.bindTab(this)
            is StoreNode -> {}
        }
    }

    /**
     * Adds a new page after the current one and discards any forward history, so the chain stays
     * linear.
     */
    private fun appendNode(node: TabNode) {
        // Holds the old node, because switchNode replaces currentNode.
        val currentNode = currentNode
        // The node is always newly created by the callers, so the switch succeeds and the old
        // node's state is saved first.
        if (switchNode(node, false)) {
            node.setParent(currentNode)
            // The old node's children are dropped before the new one is linked, which removes the
            // forward pages.
            currentNode.removeChildren()
            currentNode.setChild(node)
            if (!quiet) {
                // Quiet tabs, such as those from createTab, do not notify listeners of the switch.
                TabController.instance.tabListeners.forEach {
                    it.onTabSwitched(this, this.currentNode, true)
                }
            }
        }
    }

    /**
     * Returns false only when the node is already current and force is off, in which case no state
     * is saved and no views are touched.
     */
    private fun switchNode(node: TabNode, force: Boolean): Boolean {
        if (currentNode != node || force) {
            // The outgoing node is saved before the swap, since saveState reads currentNode.
            saveState()
            if (resumed) {
                // The outgoing view is paused only while the tab is attached, so a detached tab
                // stays fully paused.
                currentNode.getNativeView().pauseView()
            }
            currentNode = node
            attachNode(node)
            if (resumed)
                currentNode.getNativeView().resumeView()
            return true
        }
        return false
    }

    fun stop() {
        val node = currentNode
        if (node is WebViewTab) {
            node.getWebView()?.stopLoading()
        }
        // Clearing loading also makes getUrl2 fall back to the node's URI instead of pendingUrl.
        loading = false
        if (!quiet) {
            TabController.instance.tabListeners.forEach { it.onTabHidden(this) }
        }
    }

    fun loadUrl(url: String): Boolean = loadUrlWithHeaders(url, null, null)

    fun loadUrlWithHeaders(
        url: String, requestHeaders: Map<String, String>?, listener: TabNode.SourceType?
    ): Boolean {
        // Empty URLs and these schemes are refused with false and nothing changes, so callers must
        // handle them another way.
        if (TextUtils.isEmpty(url) || url.startsWith("intent:")
            || url.startsWith("content:") || url.startsWith("smdm://")
        ) return false

        // New-tab URLs open the native home page instead of a WebView.
        if (BrowserNavigator.INSTANCE.isNewTabUrl(url)) {
            loadHome()
            return true
        }
        // pendingUrl and loading are set before the node is appended, so listeners notified in
        // appendNode already see the target URL.
        pendingUrl = url
        loading = true
        val node = WebViewTab(context)
        node.setUri(url)
        if (listener != null) {
            node.setSource(listener)
        }
        // The node is appended and bound to the tab before loadUrl, so the page load starts with
        // the tab already owning its WebView.
        appendNode(node)
        if (requestHeaders != null) {
            node.getWebView().loadUrl(url, requestHeaders)
        } else {
            node.getWebView().loadUrl(url)
        }
        return true
    }

    fun loadHome() {
        openNativePage(createHomeBundle())
    }
    fun openNativePage(
        bundle: Bundle,
        content: TabContent? = null,
        listener: TabNode.SourceType? = null
    ) {
        // A missing URL key is replaced by a key from TabController, and a missing title by
        // "native_view", so saveState and storeTabState always find both keys.
        if (bundle.get("node_store_url_key") == null) {
            bundle.putString("node_store_url_key", TabController.instance.generateTabKey())
        }
        if (bundle.get("node_store_title_key") == null) {
            bundle.putString("node_store_title_key", "native_view")
        }
        val node = StoreNode(context, bundle, content)
        // The creation bundle doubles as the node's restore data, which saveState never replaces
        // for store nodes.
        node.setRestoreData(bundle)
        if (listener != null) {
            node.setSource(listener)
        }
        // Native pages have no pending load, so the URL shown falls back to the node's own URI.
        pendingUrl = ""
        loading = false
        appendNode(node)
    }

    fun detach() {
        // This is cleared before pausing, so later switchNode calls neither pause nor resume
        // views.
        resumed = false
        (currentNode as? WebViewTab)?.getWebView()?.webViewExtension?.cancelFling()
        saveState()
        currentNode.getNativeView().pauseView()
    }

    fun attach() {
        resumed = true
        currentNode.getNativeView().resumeView()
    }

    /** The switcher covers the page: its view pauses while the tab stays current. */
    fun onSwitcherShown() {
        // resumed is left unchanged, so onSwitcherHidden can resume the same view afterwards.
        if (resumed) currentNode.getNativeView().pauseView()
    }

    fun onSwitcherHidden() {
        if (resumed) currentNode.getNativeView().resumeView()
    }

    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        // Only when handleVideoDownload returns false is the generic download path used, with the
        // page URL passed as both source and referer.
        if (FileUtil.shouldIgnoreDownload(url)) return
        var handled = downloadHelper.handleVideoDownload(
            webView, getUrl2(), url, userAgent, contentDisposition,
            mimetype, webView?.title ?: "", contentLength
        )
        if (!handled) {
            val activity = context as? Activity
            val downloadParam = DownloadParam()
                .setSrcUrl(getUrl2())
                .setSrcUrlTitle(webView?.title ?: "")
                .setUrl(url)
                .setUserAgent(userAgent)
                .setContentDisposition(contentDisposition)
                .setMimeType(mimetype)
                .setReferer(getUrl2())
                .setTotalBytes(contentLength)
                .setTrace(true).setCaller("webpage")
            // An Activity context gets the interactive onDownloadStart path, and any other context
            // falls back to handleDownload.
            if (activity != null) {
                DownloadHelper.onDownloadStart(activity, downloadParam);
            } else {
                DownloadHelper.handleDownload(downloadParam);
            }
        }
        val node = currentNode
        val curUrl = getUrl2()
        // The elvis binds before the comparison, so a non-web node counts as height 1 and a web
        // node with no height as 0; the tab is kept when the download URL differs and the page
        // shows content.
        if (!TextUtils.equals(curUrl, url) && (node as? WebViewTab)?.getWebView()
                ?.contentHeight ?: 1 > 0
        ) return
        // A tab opened only for the download, with no history, is closed, while otherwise it steps
        // back to the previous node when the view has no in-page history.
        if (!canGoBack()) {
            TabController.instance.removeTab(this)
        } else if (!node.getNativeView().canGoBackView()) {
            goBack()
        }
    }

    fun refresh() {
        val node = currentNode
        if (node is WebViewTab) {
            node.reload()
        }
    }

    /**
     * Back within the page, else to the parent node
     */
    fun goBack(): Boolean {
        // Sends one "com.web.back" broadcast for each registered listener unless the tab is quiet.
        val onBack = {
            onRestore()
            if (!quiet) {
                TabController.instance.tabListeners.forEach {
                    val intent = Intent("com.web.back")
                    context.sendBroadcast(intent)
                }
            }
        }
        if (loading) {
            stop()
        }
        // In-page history is tried first, and only when the view cannot go back does the tab move
        // to a parent node.
        return if (currentNode.getNativeView().goBackIfPossible()) {
            onBack()
            true
        } else {
            var parent = currentNode?.getParent()
            // Empty parents are unlinked as they are passed, so for example for A - B(empty) -
            // C(current), B is destroyed and the tab switches to A.
            while (parent != null && removeEmptyNode(parent)) {
                parent = parent?.getParent()
            }
            if (parent == null) false
            else {
                val switched = switchNode(parent, false)
                // After the switch, the node just left is itself checked and pruned when it turned
                // out to be empty.
                parent.getChild()?.run { removeEmptyNode(this) }
                if (!quiet && switched) {
                    TabController.instance.tabListeners.forEach {
                        it.onTabSwitched(this, currentNode, false)
                    }
                }
                onBack()
                switched
            }
        }
    }

    /**
     * Forward to child
     */
    fun goForward(): Boolean {
        // The view's own forward history comes first, and only then the child node.
        return if (currentNode.getNativeView().goForwardIfPossible()) {
            true
        } else {
            var parent: TabNode? = currentNode?.getChild()
            // The same pruning as goBack, walking toward the children.
            while (parent != null && removeEmptyNode(parent)) {
                parent = parent?.getChild()
            }
            if (parent == null) {
                false
            } else {
                val switched = switchNode(parent, false)
                parent.getParent()?.run { removeEmptyNode(this) }
                if (!quiet && switched) {
                    TabController.instance.tabListeners.forEach {
                        it.onTabSwitched(this, currentNode, false)
                    }
                }
                switched
            }
        }
    }

    /**
     * Unlinks and destroys a node only when it is an empty web page or a home page next to another
     * home page, and returns whether it did so; the node keeps its own links, so callers can keep
     * walking from it.
     */
    private fun removeEmptyNode(node: TabNode): Boolean {
        if (node is WebViewTab) {
            // Nodes still waiting to restore are kept, because their back/forward list says
            // nothing about whether they will have content.
            if (!node.isPendingRestore()) {
                val list: WebBackForwardList = node.getWebView().copyBackForwardList()
                if (list.size == 0) {
                    // The neighbours are joined directly, and null links at either end are skipped
                    // by the safe calls.
                    node.getParent()?.setChild(node.getChild())
                    node.getChild()?.setParent(node.getParent())
                    node.onDestroy()
                    return true
                }
            }
        } else if (node is StoreNode
            && node.getViewType() == StoreNode.ViewType.DefaultViewType.instance
        ) {
            // A home page next to another home page is dropped
            val child = node.getChild()
            val parent = node.getParent()
            if ((child is StoreNode && child.getViewType() == StoreNode.ViewType.DefaultViewType.instance)
                || (parent is StoreNode && parent.getViewType() == StoreNode.ViewType.DefaultViewType.instance)
            ) {
                parent?.setChild(child)
                child?.setParent(parent)
                node.onDestroy()
                return true
            }
        }
        return false
    }
    /**
     * This check prunes empty parents as it walks, so asking whether the tab can go back can
     * change the chain.
     */
    fun canGoBack(): Boolean {
        var parent = currentNode.getParent()
        while (parent != null && removeEmptyNode(parent)) {
            parent = parent.getParent()
        }
        return currentNode.getParent() != null
                || currentNode.getNativeView().canGoBackView()
    }

    fun canGoForward(): Boolean {
        var parent = currentNode
            .getChild()
        while (parent != null && removeEmptyNode(parent)) {
            parent = parent.getChild()
        }
        return currentNode.getChild() != null
                || currentNode.getNativeView().canGoForwardView()
    }

    /**
     * Destroys every node in both directions, from the current node through all children and then
     * through all parents, after stopping and detaching so that no view stays resumed.
     */
    fun destroy() {
        stop()
        detach()
        var curNode: TabNode? = currentNode
        while (curNode != null) {
            curNode.onDestroy()
            curNode = curNode.getChild()
        }
        curNode = currentNode.getParent()
        while (curNode != null) {
            curNode.onDestroy()
            curNode = curNode.getParent()
        }
        interceptors.clear()
        // Set last, so isDestroyed reports true only once all nodes have been destroyed.
        destroyed = true
    }

    private fun onRestore() {
    }

    /**
     * The current node's WebView state is stored as its restore data, together with title and URL
     * under the same keys that native bundles use.
     */
    private fun saveState() {
        pendingStore = true
        val node = currentNode
        if (node is WebViewTab) {
            val state = Bundle()
            node.getWebView().saveState(state)
            // An empty state becomes null restore data, so storeTabState leaves out that node.
            if (!state.isEmpty) {
                state.putString("node_store_title_key", displayTitle)
                state.putString("node_store_url_key", getUrl2())

                node.setRestoreData(state)
            } else node.setRestoreData(null)
        } else if (node is StoreNode) {
        }
    }

    fun saveWebArchive(path: String, callback: ValueCallback<String>) {
        val node = currentNode
        if (node is WebViewTab) {
            node.getWebView()?.saveWebArchive(path, false, callback)
        }
    }

    /**
     * Draws only the visible page area below the top controls and above the bottom bar, falling
     * back to width and height when the view size is zero, and returns null on OutOfMemoryError or
     * for other node types.
     */
    fun captureBitmap(width: Int, height: Int, scale: Float = 1f): Bitmap? {
        try {
            val node = currentNode
            return if (node is WebViewTab) {
                val webView: CustomWebView = node.getWebView()
                val srcWidth = if (width != 0) width else 10
                val srcHeight = if (height != 0) height else 10
                val contentOffset = webView.webViewExtension.topContentOffsetY
                val topControlsOffset = webView.webViewExtension.topControlsOffsetY
                val topControlsHeight = webView.webViewExtension.topControlsHeight
                val bottomBarHeight = webView.webViewExtension.bottomBarHeight
                // For example, a height of 150 and an offset of 0 give a ratio of 0, so with a
                // 2000px view and a 120px bar the capture is 2000-150-0-120-0 = 1730px high.
                val offsetRatio = topControlsOffset.toFloat() / topControlsHeight
                val bottomBarOffset = (bottomBarHeight * offsetRatio).toInt()
                val viewHeight =
                    webView.height - topControlsHeight - topControlsOffset - bottomBarHeight - bottomBarOffset
                var bitmap = Bitmap.createBitmap(
                    if (webView.width > 0) webView.width else srcWidth,
                    if (viewHeight > 0) viewHeight else srcHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                // Shifts the canvas by the scroll position plus the top content offset, so the
                // visible part lands at the bitmap's origin.
                canvas.translate(
                    -webView.scrollX.toFloat(),
                    (-(webView.scrollY + contentOffset)).toFloat()
                )
                webView.draw(canvas)
                // Only factors strictly between 0 and 1 shrink the bitmap, for example 0.5 turns
                // 1080x1730 into 540x865, and any other value keeps full size.
                if (scale > 0 && scale < 1f) {
                    val matrix = Matrix()
                    matrix.setScale(scale, scale)
                    val fullSizeBitmap = bitmap
                    bitmap = Bitmap.createBitmap(
                        bitmap, 0, 0,
                        bitmap.width, bitmap.height, matrix, true
                    )
                    // createBitmap can hand back the same object, so the source is recycled only
                    // when a new bitmap was made.
                    if (bitmap !== fullSizeBitmap) {
                        fullSizeBitmap.recycle()
                    }
                }
                bitmap
            } else if (node is StoreNode) {
                val view = node.getNativeView().getView()
                BitmapUtils.captureView(view)
            } else null
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
        return null
    }

    private var previousUrl = ""
    private var lastResponseUrl = ""
    var lastResponseBody = ""
        private set

    /**
     * Stores the page URL at response time and clears the body, which this class never fills.
     */
    fun recordResponse(url: String) {
        previousUrl = getUrl2()
        lastResponseUrl = url
        lastResponseBody = ""
    }

    companion object Companion {
        /**
         * Marshals the bundle into a Parcel and Base64-encodes the bytes, returning null on any
         * failure, and recycles the parcel in every case.
         */
        private fun encodeBundle(bundle: Bundle): String? {
            var parcel: Parcel? = null
            try {
                parcel = Parcel.obtain()
                parcel.setDataPosition(0)
                bundle.writeToParcel(parcel, 0)
                val bytes = parcel.marshall()
                // Flag 0 is Base64.DEFAULT, which decodeBundle also uses, so both sides agree on
                // the format.
                return Base64.encodeToString(bytes, 0)
            } catch (t: Throwable) {
                return null
            } finally {
                parcel?.recycle()
            }
        }

        private fun decodeBundle(base64Str: String): Bundle? {
            try {
                val bytes = Base64.decode(base64Str, 0)
                val parcel = Parcel.obtain()
                parcel.unmarshall(bytes, 0, bytes.size)
                // Uses the app's class loader so that parcelable values of app classes inside the
                // bundle can be read back.
                val bundle = Bundle(
                    TabController.instance
                        .javaClass
                        .classLoader
                )
                parcel.setDataPosition(0)
                bundle.readFromParcel(parcel)
                parcel.recycle()
                return bundle
            } catch (t: Throwable) {
                return null
            }
        }

        /**
         * The view type marks the page as the default home view, which removeEmptyNode and
         * isEmptyOrSingleNative use to spot home pages.
         */
        fun createHomeBundle(): Bundle {
            val bundle = Bundle()
            bundle.putString("node_store_title_key", "home")
            bundle.putString("node_store_url_key", BrowserNavigator.INSTANCE.homeUrl)
            bundle.putInt(
                "store_native_view_type",
                StoreNode.ViewType.DefaultViewType.instance.getId()
            )
            return bundle
        }

        /**
         * Unknown type ids, including 0 when the key is missing, give null, and restoreTab then
         * skips that entry.
         */
        private fun createNode(context: Context, type: Int, bundle: Bundle?): TabNode? {
            val nodeType = TabNode.NodeType.findById(type)
            return if (nodeType == null) null
            else when (nodeType) {
                is TabNode.NodeType.PageNodeType -> WebViewTab(context, bundle)
                is TabNode.NodeType.StoreNodeType -> StoreNode(context, bundle)
                else -> null
            }
        }

        /**
         * The new tab is quiet, so it sends no switch, hide or back notifications to listeners.
         */
        fun createTab(context: Context): BrowserTab {
            return BrowserTab(context, WebViewTab(context))
                .apply { quiet = true }
        }

        private fun shouldSkipNode(node: TabNode): Boolean {
            return false
        }

        /**
         * True for no bundles or for one bundle that is the default home view, meaning there is
         * nothing worth restoring.
         */
        private fun isEmptyOrSingleNative(bundles: List<Bundle>): Boolean {
            if (bundles.isEmpty()) return true
            return if (bundles.size == 1) {
                val bundle = bundles[0]
                val type = bundle.getInt("store_native_view_type")
                StoreNode.ViewType.companion.findById(type) == StoreNode.ViewType.DefaultViewType.instance
            } else {
                false
            }
        }

        /**
         * Saves the tab's node chain under the tab's save key
         */
        fun storeTabState(tab: BrowserTab) {
            // pendingStore is set by every saveState and cleared here, so a tab with no save
            // since its last store writes nothing.
            if (!tab.pendingStore) return
            // Cleared before the work is done, so a later saveState sets it again and forces a
            // fresh write.
            tab.pendingStore = false
            val nodeBundles = ArrayList<Bundle>()
            var latestNodeBundle: Bundle? = null
            // The first loop walks from the current node down the children and appends, and the
            // second walks up the parents inserting at the front, so the list runs root to leaf.
            var node: TabNode? = tab.currentNode
            while (node != null) {
                if (!shouldSkipNode(node)) {
                    val restoreData = node.getRestoreData()
                    if (restoreData != null) {
                        // The type id is written into the node's own restore bundle, so it is also
                        // present the next time this node is stored.
                        restoreData.putInt("tab_node_data_type_key", node.getNodeType().id)
                        nodeBundles.add(restoreData)
                        // Takes the current node's bundle, or if it has none the nearest child's,
                        // and then the nearest parent's, as the one to restore to.
                        if (latestNodeBundle == null) {
                            latestNodeBundle = restoreData
                        }
                    }
                }
                node = node.getChild()
            }
            node = tab.currentNode.getParent()
            while (node != null) {
                if (!shouldSkipNode(node)) {
                    val restoreData = node.getRestoreData()
                    if (restoreData != null) {
                        restoreData.putInt("tab_node_data_type_key", node.getNodeType().id)
                        nodeBundles.add(0, restoreData)
                        if (latestNodeBundle == null) {
                            latestNodeBundle = restoreData
                        }
                    }
                }
                node = node.getParent()
            }
            if (isEmptyOrSingleNative(nodeBundles)) {
                // An empty string overwrites any earlier saved chain, so restoring it finds
                // nothing.
                CustomPreference.putString(tab.getTitle2(), "")
                return
            }
            CoroutineHelper.workOnLogic {
                // Encode bundles
                var curIndex = -1
                val bundleStrings = ArrayList<String>()
                for (data in nodeBundles) {
                    val encodedNode = encodeBundle(data)
                    if (encodedNode != null) {
                        bundleStrings.add(encodedNode)
                    }
                    // The index counts only bundles that were encoded, for example [A, B(current),
                    // C] gives 1, and if A fails to encode it gives 0.
                    if (data === latestNodeBundle) {
                        curIndex = bundleStrings.size - 1
                    }
                }
                if (curIndex < 0) {
                    // When no bundle matched, the last encoded bundle becomes current.
                    curIndex = bundleStrings.size - 1
                }
                val bundle = Bundle()
                bundle.putStringArrayList("tab_node_data_key", bundleStrings)
                bundle.putInt("tab_node_data_cur_key", curIndex)
                val encoded = encodeBundle(bundle)
                if (encoded != null) {
                    CustomPreference.putString(tab.getTitle2(), encoded)
                }
            }
        }

        /**
         * A non-empty savedKey is used as the encoded chain itself, and only otherwise is the
         * chain read from preferences under tabSaveKey.
         */
        fun restoreTab(context: Context, tabSaveKey: String, savedKey: String?): TabNode? {
            val saved = if (savedKey.isNullOrEmpty()) {
                CustomPreference.getString(tabSaveKey, "")
            } else savedKey
            if (!saved.isNullOrEmpty()) {
                var curNode: TabNode? = null
                val bundle = decodeBundle(saved)
                if (bundle != null) {
                    val latestIndex = bundle.getInt("tab_node_data_cur_key")
                    // Recreate node with type
                    var lastNode: TabNode? = null
                    val bundleStrings = bundle.getStringArrayList("tab_node_data_key")
                    if (bundleStrings != null) {
                        var index = 0
                        // Entries that fail to decode or create still advance index, so index
                        // matches the positions in the stored list.
                        while (index < bundleStrings.size) {
                            val nodeBundle = decodeBundle(bundleStrings[index])
                            if (nodeBundle != null) {
                                val node: TabNode? = createNode(
                                    context,
                                    nodeBundle.getInt("tab_node_data_type_key", 0),
                                    nodeBundle
                                )
                                if (node != null) {
                                    // Each created node is linked after the previous one that was
                                    // created, so gaps left by skipped entries close up.
                                    if (lastNode != null) {
                                        lastNode.setChild(node)
                                        node.setParent(lastNode)
                                    }
                                    if (index == latestIndex) {
                                        curNode = node
                                        lastNode = curNode
                                    } else {
                                        lastNode = node
                                    }
                                }
                            }
                            ++index
                        }
                    }
                    if (curNode == null) {
                        // When the stored index matched no created node, the last node in the
                        // chain is returned instead.
                        curNode = lastNode
                    }
                }
                return curNode
            }
            return null
        }
    }
}
