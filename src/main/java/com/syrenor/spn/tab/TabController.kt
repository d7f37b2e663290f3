/*
 * Manages the browser's tabs for two separate modes, normal and private. Each call picks the tab
 * list, current tab, visit queue and key map for whichever mode PrivateModeSwitch reports at that
 * moment. Tabs are created through openNewTab, openUrlInTab and loadUrlInTab, which all go through
 * addTab and createTab, and are closed through removeTab, detachTab and the close-all methods.
 * Each tab's title holds a storage key, and its state is written to CustomPreference under that
 * key, along with the ordered key list and the current key, so restoreSavedTabs can rebuild normal
 * tabs later. Creating or restoring tabs needs a MainActivity bound by attachActivity, whose
 * pause, resume and destroy events drive saving, reattaching and teardown.
 */
package com.syrenor.spn.tab

import android.app.Activity
import android.content.Context
import android.os.Message
import android.text.TextUtils
import com.syrenor.dao.DaoProvider
import com.syrenor.dao.gen.SearchWordDao
import com.syrenor.dao.gen.Tab
import com.syrenor.process.AppContextHolder
import com.syrenor.process.BrowserNavigator
import com.syrenor.process.MainActivity
import com.syrenor.process.UrlUtils
import com.syrenor.spn.browser.BrowserEventReporter
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.event.CustomPreference
import com.syrenor.spn.locationbar.SearchEngineHelper
import com.syrenor.spn.mode.PrivateModeSwitch
import com.syrenor.spn.ui.ToastHelper
import com.common.unit.AnalyticsReporter
import com.common.unit.DebugConfig
import com.sysatro.dao.query.QueryBuilder
import com.sysatro.lifecycle.LifecycleTracker
import com.sysatro.lifecycle.StateTracker
import com.sysatro.lifecycle.StateTracker.ActivityEvent
import com.sysatro.observe.ObservableValue
import com.calmeto.main.search.suggest.SearchHistory
import com.tx.webkit.WebChromeClient
import com.tx.webkit.WebView
import com.tx.webkit.WebViewClient
import com.tx.webkit.extension.WebViewExtensionClient
import free.speedvpn.video.downloader.R
import org.jalretra.urls.UrlParams
import org.jalretra.urls.YoutubeUrls
import us.zaltemex.common.cache.Prefs
import java.util.Hashtable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tab数据和状态的管理类
 */
object TabController {

    /** Callers reach this object as TabController.instance. */
    @JvmField
    val instance: TabController = this

    val intSignal = ObservableValue<Int>()
    val stringSignal = ObservableValue<String>()

    /**
     * Copy-on-write lists can be iterated while registrations change; the add methods below refuse
     * null and duplicates, and onDestroy empties all four lists.
     */
    val webViewClients: MutableList<WebViewClient> = CopyOnWriteArrayList<WebViewClient>()
    val webChromeClients: MutableList<WebChromeClient> = CopyOnWriteArrayList<WebChromeClient>()
    val extensionClients: MutableList<WebViewExtensionClient> = CopyOnWriteArrayList<WebViewExtensionClient>()
    /**
     * Notified of tab opening, resetting, showing, start and stop by the methods below.
     */
    val tabListeners: MutableList<TabListener> = CopyOnWriteArrayList<TabListener>()

    /**
     * Per-mode cap: createTab refuses a thirteenth tab with a toast, and resolveTabKey hands out
     * at most this many slot keys, suffixes 0 through 11.
     */
    private const val MAX_TAB_COUNT = 12

    /**
     * Read on every access, so switching private mode between two calls changes which set of lists
     * and current tab each method below works on.
     */
    private val isPrivate: Boolean
        get() = PrivateModeSwitch.getInstance().isEnabled
    private var normalCurrentTab: BrowserTab? = null
    private var privateCurrentTab: BrowserTab? = null

    private val normalTabs = ArrayList<BrowserTab>(MAX_TAB_COUNT)
    private val privateTabs = ArrayList<BrowserTab>(MAX_TAB_COUNT)

    /**
     * Most recently selected tabs, oldest first; selectTab keeps at most four entries in each.
     */
    private val normalVisitQueue = ArrayList<BrowserTab>(MAX_TAB_COUNT / 3)
    private val privateVisitQueue = ArrayList<BrowserTab>(MAX_TAB_COUNT / 3)
    private val counter = AtomicInteger(0)
    /**
     * Map a tab id to its storage key for each mode; the same key is stored as the tab's title and
     * names its saved state in CustomPreference.
     */
    private val normalTabKeys = Hashtable<Int, String>()
    private val privateTabKeys = Hashtable<Int, String>()
    /**
     * Set only through setNativeViewRestore for the bound activity, and cleared in onDestroy.
     */
    var nativeViewRestore: ViewRestorer? = null
        private set

    val currentTab: BrowserTab?
        get() = if (isPrivate) privateCurrentTab else normalCurrentTab

    /** The tab shown now, as the screens that act on it call it. */
    fun getSelectedTab(): BrowserTab? = currentTab

    /**
     * Yields the current tab's url, or the navigator's home url when there is no current tab.
     */
    val currentTabKey: String
        get() = currentTab?.url ?: BrowserNavigator.INSTANCE.homeUrl

    // 返回当前Tab在所有Tab中的位置索引（从0开始）
    val currentIndex: Int
        get() = (if (isPrivate) privateTabs else normalTabs).indexOf(currentTab)

    val tabCount: Int
        get() = (if (isPrivate) privateTabs else normalTabs).size

    val privateTabCount: Int
        get() = privateTabs.size

    val currentWebView: WebView?
        get() = currentTab?.webView

    /**
     * @description 设置当前tab并保存其key
     * @param t 当前的tab
     */
    private fun setCurrentTab(t: BrowserTab?) {
        // The key is saved right after the current tab changes, so restoreSavedTabs sees the
        // latest choice; a null tab leaves the previously saved key in place.
        if (isPrivate) {
            privateCurrentTab = t
        } else {
            normalCurrentTab = t
        }
        saveCurrentTabKey()
    }

    /**
     * @description 新开一个tab时，或者从sp中恢复老的tabs时，为tab制定唯一key
     * @param id 要为该id的tab指定一个key
     */
    private fun resolveTabKey(id: Int, tabKey: String?): String {
        // Three steps: a requested key not yet used in this mode is bound to id; otherwise a key
        // already bound to id is reused; otherwise the first free slot key is taken. Example: with
        // slots 0 and 2 taken, a new id gets save_web_tab_key_1, or the private_ form in private
        // mode.
        val tabKeys = if (isPrivate) privateTabKeys else normalTabKeys
        if (!tabKey.isNullOrEmpty() && !tabKeys.containsValue(tabKey)) {
            tabKeys[id] = tabKey
            return tabKey
        }
        var finalKey: String = tabKeys.get(id) ?: ""
        if (finalKey.isNotEmpty()) {
            return finalKey
        }
        val isPrivate = PrivateModeSwitch.getInstance().isEnabled
        // If all twelve slot keys are in use, the loop ends and the last candidate, suffix 11, is
        // returned without being bound to id.
        for (i in 0 until MAX_TAB_COUNT) {
            finalKey = (if(isPrivate) "private_save_web_tab_key_" else "save_web_tab_key_") + i
            if(!tabKeys.containsValue(finalKey)){
                tabKeys[id] = finalKey
                return finalKey
            }
        }
        return finalKey
    }

    /**
     * @description 关闭tab时，移除其相关的信息
     * @param id 要移除的tab的id
     */
    private fun removeTabKey(id: Int): String? {
        val tabKeys = if (isPrivate) privateTabKeys else normalTabKeys
        return tabKeys.remove(id)
    }

    /**
     * @description 保存tab顺序
     */
    private fun saveTabOrder() {
        // Joins the storage keys of this mode's tabs in list order with |, skipping empty ones;
        // e.g. keys _0, _3, _1 give save_web_tab_key_0|save_web_tab_key_3|save_web_tab_key_1.
        // restoreSavedTabs splits this string to rebuild the tabs.
        val tabs = if (isPrivate) privateTabs else normalTabs
        val order = StringBuilder()
        val size = tabCount
        for (i in 0 until size) {
            val key = tabs[i].title
            if (!TextUtils.isEmpty(key)) {
                if (order.isNotEmpty()) {
                    order.append("|")
                }
                order.append(key)
            }
        }
        val finalKey =
            if (isPrivate) "private_save_web_tab_key_order_2" else "save_web_tab_key_order_2"
        CustomPreference.putString(finalKey, order.toString())
    }

    /**
     * @description 保存当前tab
     */
    private fun saveCurrentTabKey() {
        // Stores the current tab's storage key under a fixed name per mode; only the normal-mode
        // name is read back, by restoreSavedTabs.
        if (isPrivate) {
            privateCurrentTab?.let{
                CustomPreference.putString("private_save_web_tab_key_current", it.title)
            }
        } else {
            normalCurrentTab?.let {
                CustomPreference.putString("save_web_tab_key_current", it.title)
            }
        }
    }

    /**
     * @description 从sp中恢复老的tabs
     */
    fun restoreSavedTabs(): Boolean {
        // Returns false with no activity, in private mode, or when either the restore or the
        // tracing preference is off.
        activity?.let {
            if (AppPreferences.getRestoreLastUnclosedTab() && AppPreferences.getEnableTracing() && !isPrivate) {
                val savedTabKey = CustomPreference.getString("save_web_tab_key_current", "")
                val order = CustomPreference.getString("save_web_tab_key_order_2", "")
                // The split makes at most MAX_TAB_COUNT pieces; if the text has more separators,
                // the last piece holds the remaining text, separators included.
                val keys = order.split(Regex("\\|"), MAX_TAB_COUNT)
                var currentTab: BrowserTab? = null
                var lastTab: BrowserTab? = null
                // Takes the tab present before restoring, which may make tab 0 current, so it can
                // be dropped afterwards if it has no history.
                val originalCurrentTab = ensureCurrentTab(false)
                for (key in keys) {
                    if (key.isNotEmpty()) {
                        val data = CustomPreference.getString(key, "")
                        if (data.isNotEmpty()) {
                            // Each key with stored state becomes a background tab rebuilt from
                            // that state; with index -1 it goes right after the current tab, or at
                            // the end when there is none. Empty keys and empty states are skipped.
                            lastTab = addTab(-1, false, key, BrowserTab.restoreTab(it, key, data))
                            if (key == savedTabKey) {
                                currentTab = lastTab
                            }
                        }
                    }
                }
                // Falls back to the last restored tab when the saved current key was not among
                // those restored.
                currentTab = currentTab ?: lastTab
                if (currentTab != null) {
                    selectTab(currentTab)
                    // The earlier tab is removed only when it has neither back nor forward
                    // history, so a blank start tab does not remain beside the restored ones.
                    if (originalCurrentTab != null
                        && originalCurrentTab.canGoBack() == false
                        && originalCurrentTab.canGoForward() == false) {
                        removeTab(originalCurrentTab)
                    }
                    return true
                }
            }
            return false
        } ?: return false
    }

    fun indexOfTab(tab: BrowserTab): Int =
        (if (isPrivate) privateTabs else normalTabs).indexOf(tab)

    /**
     * Matches by hashCode, not by id; findNeighborTab passes a tab's navigationIndex here.
     */
    fun findTabByHash(hashKey: Int): BrowserTab? =
        (if (isPrivate) privateTabs else normalTabs).firstOrNull { it.hashCode() == hashKey }

    /**
     * 获取当前Tab对象，如果没有则默认创建一个
     */
    fun ensureCurrentTab(createIfEmpty: Boolean): BrowserTab? {
        // A current tab is returned as is. Without one, a home tab is created only when the mode
        // has no tabs and createIfEmpty is true.
        if(null == currentTab) {
            // 为空并且允许创建时，创建Home页
            if (tabCount == 0 && createIfEmpty) {
                openNewTab(-1, wantHome = true, changeForeground = true)
            } else {
                // Selects the first tab; with no tabs getTabAt gives null, selectTab ignores it,
                // and null is returned.
                selectTab(getTabAt(0))
            }
        }
        return currentTab
    }

    /**
     * Identity comparison, so an equal but different tab object does not count as current.
     */
    fun isCurrentTab(tab: BrowserTab): Boolean = tab === currentTab

    fun getTabAt(index: Int): BrowserTab? =
        (if (isPrivate) privateTabs else normalTabs).let {
            // An out-of-range index, negative ones included, yields null rather than throwing.
            if (index in it.indices) {
                it[index]
            } else {
                null
            }
        }

    /**
     * @description 接收到主activity的pause生命周期，保存一次current tab
     */
    private fun onPause() {
        // Detach always comes before storeTabState. Tabs stay alive here, and onResume reattaches
        // only the current one.
        val tab = currentTab
        // 将当前tab通过 detached --> storeTabState 保存
        // 注意此时tab并没有执行destroy操作
        val tempTabs = if (isPrivate) privateTabs else normalTabs
        tab?.let {
            it.detach()
            BrowserTab.storeTabState(it)
        }
        // 遍历存在于tabs但既不是当前tab，又没存入sp的其他tabs，分别将其通过
        // detached --> storeTabState 保存
        val size = tabCount
        // tabCount and tempTabs both follow the mode at call time, so the loop stays within the
        // list it indexes.
        for (i in 0 until size) {
            if (tab !== tempTabs[i] && !TextUtils.isEmpty(tempTabs[i].title)
                    && TextUtils.isEmpty(CustomPreference.getString(tempTabs[i].title, ""))) {
                tempTabs[i].detach()
                BrowserTab.storeTabState(tempTabs[i])
            }
        }
    }

    /**
     * @description 接收到主activity的resume生命周期，attach一次current tab
     */
    private fun onResume() {
        // Only the current tab is reattached; background tabs stay detached until selectTab
        // attaches them.
        currentTab?.let{
           it.attach()
        }
    }

    fun canGoBack(): Boolean {
        return currentTab?.goBack() ?: false
    }

    fun canGoForward(): Boolean {
        return currentTab?.canGoForward() ?: false
    }

    fun goBack() {
        currentTab?.let {
            if ((it.currentNode as? StoreNode)?.viewType != StoreNode.ViewType.DefaultViewType.instance) {
                it.loadHome()
            }
        } ?: ensureCurrentTab(createIfEmpty = true)
    }

    /**
     * Calls onStart on every registered listener, in registration order.
     */
    fun notifyListeners() {
        tabListeners.forEach {
            it.onStart()
        }
    }

    /**
     * True when the restore-last-tabs preference is off; onDestroy passes it as clearKey, so saved
     * tab state and order are erased only when restoring is off.
     */
    private val isNotPrivate: Boolean
        get() {
            return !AppPreferences.getRestoreLastUnclosedTab()
        }

    /**
     * Home url followed by a counter that starts at 1 and rises on every call, e.g. the home url
     * plus 1, then plus 2.
     */
    fun generateTabKey(): String = "${BrowserNavigator.INSTANCE.homeUrl}${counter.incrementAndGet()}"

    /**
     * @description 封装了根据tab类型，最终的创建tab操作
     * @param index 新创建的tab在tabs中的索引下标
     * @param context 当前上下文
     * @param key 为该tab分配的唯一key
     * @param node 内容展示节点，为空时创建WebViewTab
     * @return 新创建的tab
     */
    private fun createTab(index: Int, context: Context, key: String?, node: TabNode?): BrowserTab? {
        // The count is checked for the active mode only, so private and normal tabs each have
        // their own limit of twelve.
        if (tabCount >= MAX_TAB_COUNT) {
            ToastHelper.showMessageById(AppContextHolder.getContext(), R.string.max_tab_count)
            return null
        }
        // With no node, a blank WebViewTab is used; the tab is flagged private or normal by the
        // mode at creation.
        val tab = BrowserTab(context, node ?: WebViewTab(context))
        tab.setPrivate(PrivateModeSwitch.getInstance().isEnabled)
        tab.title = resolveTabKey(tab.id, key)
        val tabs = if (PrivateModeSwitch.getInstance().isEnabled) privateTabs else normalTabs
        val curTab = if (PrivateModeSwitch.getInstance().isEnabled) privateCurrentTab else normalCurrentTab
        // A negative index means right after the current tab, or at the end when there is none;
        // e.g. with tabs [A, B, C] and B current, the new tab goes to index 2, between B and C.
        if (index < 0) {
            val offset = if (curTab == null) tabs.size else tabs.indexOf(curTab) + 1
            tabs.add(offset, tab)
        } else {
            tabs.add(index, tab)
        }
        // The new key enters the saved order before onTabOpened fires.
        saveTabOrder()
        for (i in 0 until tabListeners.size) {
            tabListeners[i].onTabOpened(tab)
        }
        return tab
    }

    /**
     * @description 创建呈现home页的新tab
     * @param index 为新创建的tab指定index
     * @param wantHome 与之对应的节点是不是home节点
     * @param changeForeground 新创建的tab是否切换到前台展示
     */
    fun openNewTab(index: Int, wantHome: Boolean, changeForeground: Boolean): BrowserTab? {
        // Null without an activity; with wantHome false the node is null, so createTab makes a
        // plain WebViewTab.
        return activity?.let {
            addTab(index, changeForeground, null, if (wantHome) StoreNode(it, BrowserTab.createHomeBundle()) else null)
        }
    }

    /**
     * @description 创建新tab展示一个url
     * @param index 为新创建的tab指定index
     * @param url 要加载的url
     * @param foreground 新创建的tab是否直接切换到前台
     * @param sourceType 用以区分该操作的来源
     */
    fun openUrlInTab(index: Int, url: String, foreground: Boolean,
                     sourceType: TabNode.SourceType?): BrowserTab? {
        // An empty url adds a default tab with nothing loaded; with no activity, null is returned
        // before any tab is made.
        var tab: WebViewTab? = null
        if (url.isNotEmpty()) {
            activity?.let {
                tab = WebViewTab(it)
            } ?: return null
            sourceType?.let {
                tab!!.source = it
            }
        }
        // The url is loaded only if the tab was accepted, so a refused thirteenth tab loads
        // nothing.
        return addTab(index, foreground, null, tab).also {
            if (it != null) {
                tab?.getWebView()?.loadUrl(url)
            }
        }
    }

    /**
     * @description 新增tab
     * @param index 为新创建的tab指定index
     * @param changeForeground 新创建的tab是否直接切换到前台
     * @param key 为新创建的tab指定与其关联的key标识其唯一性
     * @param node 内容展示节点
     */
    private fun addTab(index: Int, changeForeground: Boolean, key: String?, node: TabNode?): BrowserTab? {
        // Returns null with no activity or when createTab refuses the tab.
        var tab: BrowserTab? = null
        activity?.let {
            tab = createTab(index, it, key, node)?.also {
                if (changeForeground) {
                    selectTab(it)
                } else if (currentTab != null) {
                    // A background WebView tab is measured and laid out to the current tab's view
                    // bounds, so it has a size before it is ever shown; other node types are left
                    // unchanged.
                    val sourceTab = currentTab!!
                    val sourceNode = sourceTab.currentNode
                    val sourceView = sourceNode.nativeView.getView()
                    val newNode = it.currentNode

                    when(newNode) {
                        is WebViewTab -> {
                            newNode.getWebView().measure(sourceView.measuredWidthAndState, sourceView.measuredHeightAndState)
                            newNode.getWebView().layout(sourceView.left, sourceView.top, sourceView.right, sourceView.bottom)
                        }
                    }
                }
            }
        }
        return tab
    }

    /**
     * @description 在新开的tab或者current tab内加载url
     * @param url 要加载的url
     * @param newTab 是否在新开的tab中加载
     * @param background 如果在新开的tab中加载，是否直接在后台
     * @param sourceType 标注加载该url的来源
     * @return true:load url; false:did nothing
     */
    fun loadUrlInTab(
        url: String,
        newTab: Boolean,
        background: Boolean = false,
        sourceType: TabNode.SourceType? = null) : Boolean {
        DebugConfig.d("201104b-TabController-loadUrl-url->$url")
        var done = false
        var failed = false
        var targetTab:BrowserTab? = null
        val tab = currentTab
        val tabList = if (isPrivate) privateTabs else normalTabs
        // With newTab and at least one tab, the url goes to a tab right after the current one;
        // background true keeps the current tab in front. If that tab cannot be made, failed stays
        // true, nothing else loads, and false is returned.
        if (newTab && tabCount > 0) { // Tab > 0,需要新建tab，加载到新tab中
            targetTab = openUrlInTab(tabList.indexOf(tab) + 1, url, !background, sourceType)
            failed = targetTab == null
            done = !failed
        }

        // Reached when newTab is false or the mode has no tabs: the url loads into the current
        // tab, which is created if none exists.
        if (!failed && targetTab == null) { // 直接load
            var ct = ensureCurrentTab(false)
            if (ct == null) {
                // The new tab gets a home node unless the url itself is the new-tab url; the url
                // is then loaded into it.
                ct = openNewTab(-1, wantHome = !BrowserNavigator.INSTANCE.isNewTabUrl(url), changeForeground = true)
            }
            done = ct?.loadUrlWithHeaders(url, null, sourceType) ?: false
        }

        return done
    }

    /**
     * @description 选择将要展示的tab
     */
    fun selectTab(tab: BrowserTab?) {
        // Null, already-current and destroyed tabs are ignored, so listeners get no onTabReset for
        // them.
        if (tab == null || currentTab === tab) return
        if (tab.isDestroyed()) return
        val currentTab = currentTab
        // When nothing is current, the tab becomes current without an attach call; the detach,
        // store and attach cycle runs only when switching away from an existing tab.
        if (currentTab == null) {
            setCurrentTab(tab)
        } else {
            // 1、上一个current tab currentTab执行 detached --->storeTabState
            currentTab.detach()
            BrowserTab.storeTabState(currentTab)
            // 2、将tab设置为current tab
            setCurrentTab(tab)
            // 3、执行tab的attached 操作
            tab.attach()
        }
        for (i in 0 until tabListeners.size) {
            tabListeners[i].onTabReset(tab)
        }

        // Removing and then adding moves the tab to the end, keeping the queue ordered oldest to
        // newest without duplicates.
        val tempVisitQueue = if (isPrivate) privateVisitQueue else normalVisitQueue
        tempVisitQueue.remove(tab)
        tempVisitQueue.add(tab)

        activity?.let {
            // 访问队列中最多保留4个tab
            if (tempVisitQueue.size > 4) {
                // The oldest entry is rebuilt from its saved state at the same index under the
                // same key, which drops its live view; e.g. after selecting A, B, C, D, E the
                // queue is B, C, D, E and A is recreated. A tab with no saved state is only
                // dropped from the queue.
                tempVisitQueue.removeAt(0).run {
                    val outState = CustomPreference.getString(title, "")
                    if (outState.isNotEmpty()) {
                        val key = title
                        val index = indexOfTab(this)
                        // clearKey false keeps the stored state and saved order for the reinsert;
                        // the index was read before removal, so the tab returns to the same place.
                        detachTab(this, false)
                        addTab(index, false, key, BrowserTab.restoreTab(it, key, outState))
                    }
                }
            }
        }
    }

    /**
     * @describe 内部移除tab方法
     * @param clearKey 是否清理该tab保存在sp中的key值
     */
    private fun detachTab(tab: BrowserTab?, clearKey: Boolean): BrowserTab? {
        // Destroys the tab and drops its key and queue entry even when it is not in the mode's
        // list, in which case null is returned.
        tab?.let {
            it.destroy()

            val key = removeTabKey(it.id)
            // An empty string is what restoreSavedTabs and the eviction in selectTab treat as no
            // saved state, so a cleared tab is never rebuilt.
            if (!key.isNullOrEmpty() && clearKey) {
                CustomPreference.putString(key, "")
            }

            val visitQueue = if (isPrivate) privateVisitQueue else normalVisitQueue
            val tabs = if (isPrivate) privateTabs else normalTabs

            visitQueue.remove(it)

            return if (tabs.remove(it)) {
                if (clearKey) {
                    saveTabOrder()
                }
                // Clears the current tab without choosing another one; removeTab selects the
                // replacement before calling here.
                if (currentTab === it) {
                    if (isPrivate) {
                        privateCurrentTab = null
                    } else {
                        normalCurrentTab = null
                    }
                }
                it
            } else {
                null
            }
        }
        return null
    }

    // 移除该状态下的所有tabs
    private fun closeAllTabs(clearKey: Boolean) {
        val tabs = if (isPrivate) privateTabs else normalTabs
        // Always takes index 0; each successful detachTab shrinks the list, which ends the loop.
        while (tabs.size > 0) {
            detachTab(tabs[0], clearKey)
        }
    }

    /**
     * Listeners get onStop after the optional home tab is opened, whether or not one was opened.
     */
    fun closeAllAndReset(openHome: Boolean, clearKey: Boolean) {
        closeAllTabs(clearKey)
        if (openHome) {
            openNewTab(-1, wantHome = true, changeForeground = true)
        }
        for (i in 0 until tabListeners.size) {
            tabListeners[i].onStop()
        }
    }

    /** Closes every tab of the active mode but keep, which becomes current. */
    fun closeOtherTabs(keep: BrowserTab?) {
        // Selecting keep first makes it current before the others are destroyed. filter works on a
        // copy, so detaching during forEach is allowed. A null keep is ignored by selectTab, and
        // then every tab is closed.
        selectTab(keep)
        (if (isPrivate) privateTabs else normalTabs).filter { it !== keep }.forEach { detachTab(it, true) }
    }

    /** After the tab switcher is gone the current tab is shown again. */
    fun onSwitcherClosed() {
        // Does nothing when no tab is current.
        currentTab?.let { tab -> tabListeners.forEach { it.onTabShown(tab) } }
    }

    // 真正的tab移除方法
    fun removeTab(tab: BrowserTab?) {
        tab?.let {
            // The replacement is selected before the tab is detached, so current never refers to a
            // destroyed tab. With no neighbor, a foreground home tab is opened, which already
            // selects it. Listeners then get onTabShown for whatever tab is current.
            val next = findNeighborTab(tab)
            val replacement = next ?: openNewTab(-1, wantHome = true, changeForeground = true)
            selectTab(replacement)
            detachTab(tab, true)
            currentTab?.let { shown ->
                tabListeners.forEach {
                    it.onTabShown(shown)
                }
            }
        }
    }

    fun findNeighborTab(tab: BrowserTab?): BrowserTab? {
        // Closing anything other than the current tab keeps the current one, so that tab is
        // returned, and created first if needed.
        if (tab == null) {
            return ensureCurrentTab(true)
        }

        if (tab !== ensureCurrentTab(true)) {
            return ensureCurrentTab(true)
        }

        // Prefers the tab that opened this one, whose id handleNewWindow stored in
        // navigationIndex, then the left neighbor, then the right; e.g. closing index 0 of three
        // gives index 1, and closing the only tab gives null.
        var ret = findTabByHash(tab.navigationIndex)
        if (ret == null) {
            val index = currentIndex
            if (index - 1 >= 0) {
                ret = getTabAt(index - 1)
            } else if (index + 1 < tabCount) {
                ret = getTabAt(index + 1)
            }
        }

        return ret
    }

    // 当前展示的tab需要开辟新的tab展示新的window
    fun handleNewWindow(parent: BrowserTab?, msg: Message?): Boolean {
        val tab = currentTab
        // Only the current tab may open a window, and msg must carry a WebView.WebViewTransport in
        // obj.
        if (tab === parent && msg != null && msg.obj != null && parent != null) {
            val currentIndex = currentIndex
            val node = WebViewTab(parent.context)
            // The new tab is placed right after the current one and brought to the front, its
            // WebView is handed back through the transport, and the message is sent. If addTab
            // refuses, false is returned and msg is not sent.
            addTab(currentIndex + 1, true, null, node)?.let { next ->
                next.navigationIndex = parent.id
                (msg.obj as WebView.WebViewTransport).webView = node.getWebView()
                msg.sendToTarget()
                return true
            }
        }
        return false
    }

    // 清除全部，移除相关全部观察者
    private fun onDestroy() {
        // Listeners still receive onStop from closeAllAndReset before their lists are cleared.
        closeAllAndReset(openHome = false, clearKey = isNotPrivate)
        webChromeClients.clear()
        webViewClients.clear()
        extensionClients.clear()
        tabListeners.clear()
        nativeViewRestore = null
    }

    fun searchOrOpen(urlOrWord: String, action: String, ext: String) {
        // The trimmed text decides between opening a url and searching, but history records the
        // input as typed.
        val searchText = urlOrWord.trim()
        if (UrlUtils.isUrl(searchText)) {
            openUrl(UrlUtils.fixUrlIfNeeded(searchText), "", TabNode.SourceType.InputSource.instance)
        } else {
            SearchHistory.getInstance().addHistory(urlOrWord)
            searchWords(searchText, action, ext)
        }
    }

    // 打开Url
    fun openUrl(url: String, title: String?, from: TabNode.SourceType) {
        if (!TextUtils.isEmpty(url) && (!TextUtils.isEmpty(YoutubeUrls.getYoutubeVideoUrl(url)) || !TextUtils.isEmpty(
                url
            ))
        ) {
            if (TextUtils.isEmpty(UrlParams.getQueryParam(url, "v"))) {
                YoutubeUrls.getShortYoutubeUrl(url)
            }
        }

        // Loads the fixed url, while the history record keeps the url as passed, under
        // ZeroTabType; an empty title is allowed here.
        val findUrl = UrlUtils.fixUrlIfNeeded(url)
        recordAndLoad(findUrl, url, title ?: "", Tab.TabType.ZeroTabType.INSTANCE, from)
    }

    // 搜索关键词
    fun searchWords(words: String, action: String, ext: String) {
        BrowserEventReporter.reportSearchPageClick(action, words, ext)
        if (!TextUtils.isEmpty(words) && (!TextUtils.isEmpty(YoutubeUrls.getYoutubeVideoUrl(words)) || !TextUtils.isEmpty(
                words
            ))
        ) {
            if (TextUtils.isEmpty(UrlParams.getQueryParam(words, "v"))) {
                YoutubeUrls.getShortYoutubeUrl(words)
            }
        }
        // Builds the search url with whichever engine is current at call time.
        val url = SearchEngineHelper.INSTANCE.buildSearchUrl(words, SearchEngineHelper.INSTANCE.currentEngine)
        DebugConfig.d("201209s-TabController-url_will->$url")
        searchWith(words, url)
    }

    /**
     * 根据搜索词搜索
     * @param words     用户输入的关键词
     * @param searchUrl 搜索url  包含用户输入的关键词
     */
    fun searchWith(
        words: String,
        searchUrl: String,
        from: TabNode.SourceType = TabNode.SourceType.AddressSearchSource.instance
    ) {
        // The keywords become the history title, and the original url is left empty.
        recordAndLoad(searchUrl, "", words, Tab.TabType.OneTabType.INSTANCE, from)
    }

    private fun recordAndLoad(
        loadUrl: String,
        originUrl: String,
        keyWords: String,
        type: Tab.TabType,
        sourceType: TabNode.SourceType
    ) {
        // Keyword searches with no words stop here, before analytics or loading; url opens
        // continue even with an empty title.
        if (type == Tab.TabType.OneTabType.INSTANCE && keyWords.isEmpty()) {
            return
        }
        // Reporting failures are ignored, so the page still loads.
        try {

            val params: HashMap<String, String> = HashMap<String, String>()
            params["sq_switch"] = if (Prefs.getBoolean(
                    "mmkv_key_need_show_ses_content",
                    true
                )
            ) "visible" else "invisible"
            params["type"] = "browser"
            params["word"] = keyWords
            params["url"] = loadUrl
            params["source"] = "browser_manual input"
            params["state"] = "normal"
            AnalyticsReporter.logEventWithParams("browser_search_result", params)
        } catch (throwable: Exception) {
            // 上报失败时忽略
        }
        // The url loads into the current tab before any history write, and loads even when history
        // is off or the mode is private.
        loadUrlInTab(loadUrl, false, sourceType = sourceType)

        if (!AppPreferences.getSearchHistoryToggle()) {
            return
        }
        if (isPrivate) {
            return
        }

        // History match: url opens are matched by type and original url, searches by type and
        // keyword. A match gets a new timestamp and its other field refreshed; otherwise a new
        // record is built. Either one is saved once through rxSave.
        var query: QueryBuilder<Tab> = DaoProvider.instance.daoSession.searchWordDao.queryBuilder()
        query = when (type) {
            Tab.TabType.ZeroTabType.INSTANCE -> query
                .where(SearchWordDao.Properties.INSTANCE.typeProperty.eq(type.id))
                .where(SearchWordDao.Properties.INSTANCE.urlProperty.eq(originUrl))

            Tab.TabType.OneTabType.INSTANCE -> query
                .where(SearchWordDao.Properties.INSTANCE.typeProperty.eq(type.id))
                .where(SearchWordDao.Properties.INSTANCE.titleProperty.eq(keyWords))
            else -> query
        }
        query.limit(1)
            .build()
            .map<Tab> { exist ->
                if (!exist.isEmpty()) {
                    exist[0].setTimestamp(System.currentTimeMillis())
                    when (type) {
                        Tab.TabType.ZeroTabType.INSTANCE -> {
                            exist[0].setTitle(keyWords)
                        }
                        Tab.TabType.OneTabType.INSTANCE -> {
                            exist[0].setUrl(originUrl)
                        }
                    }
                    return@map exist[0]
                } else {
                    val newSearch = Tab()
                    newSearch.setTitle(keyWords)
                    newSearch.setUrl(originUrl)
                    newSearch.setTimestamp(System.currentTimeMillis())
                    newSearch.setType(type)
                    return@map newSearch
                }
            }
            .then(DaoProvider.instance.daoSession.searchWordDao.rxSave())
            .runWithoutListener(null)
    }

    /**
     * Each add method ignores null and duplicates; each remove method ignores null.
     */
    fun addWebViewClient(client: WebViewClient?) {
        if (client != null && !webViewClients.contains(client)) {
            webViewClients.add(client)
        }
    }

    fun addWebChromeClient(client: WebChromeClient?) {
        if (client != null && !webChromeClients.contains(client)) {
            webChromeClients.add(client)
        }
    }

    fun addExtensionClient(client: WebViewExtensionClient?) {
        if (client != null && !extensionClients.contains(client)) {
            extensionClients.add(client)
        }
    }

    fun addTabListener(listener: TabListener?) {
        if (listener != null && !tabListeners.contains(listener)) {
            tabListeners.add(listener)
        }
    }

    fun removeWebViewClient(client: WebViewClient?) {
        if (client != null) {
            webViewClients.remove(client)
        }
    }

    fun removeWebChromeClient(client: WebChromeClient?) {
        if (client != null) {
            webChromeClients.remove(client)
        }
    }

    fun removeExtensionClient(client: WebViewExtensionClient?) {
        if (client != null) {
            extensionClients.remove(client)
        }
    }

    fun removeTabListener(listener: TabListener?) {
        if (listener != null) {
            tabListeners.remove(listener)
        }
    }

    /**
     * Set only by attachActivity and cleared on destroy; tab creation and restore stop while it is
     * null.
     */
    private var activity: MainActivity? = null
    private var nativeView: StateTracker? = null

    /**
     * Ignored unless boundActivity is the activity currently bound.
     */
    fun setNativeViewRestore(boundActivity: Activity, nativeViewRestore: ViewRestorer) {
        if (boundActivity == this.activity) {
            TabController.nativeViewRestore = nativeViewRestore
        }
    }

    /**
     * Loads into the current tab or a new one, with no background flag and no source type.
     */
    fun loadUrl(url: String, newTab : Boolean) : Boolean{
        return loadUrlInTab(url,newTab)
    }

    fun attachActivity(activity: MainActivity) {
        if (activity == this.activity) {
            return
        }
        // Switching to another activity first tears down everything tied to the old one, closing
        // all tabs and clearing listeners. It then calls itself again, and this time takes the
        // attach branch.
        val activityRef = this.activity
        if (activityRef != null) { // unbindActivity
            nativeView?.let {
                LifecycleTracker.INSTANCE.untrack(it)
            }
            onDestroy()
            this.activity = null
            this.nativeView = null

            attachActivity(activity)
        } else { // attachActivity
            this.activity = activity
            // Pause, resume and destroy events of the bound activity drive tab saving, reattaching
            // and teardown; destroy also unbinds, like a switch.
            nativeView = StateTracker().bindContext(activity)
            nativeView!!.setEventCallback { event ->
                if (event == ActivityEvent.PauseEvent.INSTANCE) {
                    onPause()
                } else if (event == ActivityEvent.ResumeEvent.INSTANCE) {
                    onResume()
                } else if (event == ActivityEvent.DestroyEvent.INSTANCE) {
                    nativeView?.let {
                        LifecycleTracker.INSTANCE.untrack(it)
                    }
                    onDestroy()
                    this.activity = null
                    this.nativeView = null
                }
            }
            LifecycleTracker.INSTANCE.track(nativeView!!)
            // Replays the state the tracker already holds, so an activity that was paused or
            // resumed before binding still gets onPause or onResume.
            val state = LifecycleTracker.INSTANCE.getActivityState(nativeView!!.activityHash)
            if (state != null) {
                if (state == ActivityEvent.PauseEvent.INSTANCE) {
                    onPause()
                } else if (state == ActivityEvent.ResumeEvent.INSTANCE) {
                    onResume()
                }
            }
        }
    }
}
