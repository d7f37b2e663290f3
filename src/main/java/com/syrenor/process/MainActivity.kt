/*
 * Hosts the browser's main screen and ties it to the tab controller, the VPN layer, the history
 * database and app-wide prompts. onCreate first asks redirectIfNeeded whether this instance should
 * hand its intent to a live older instance or relaunch itself in its own task. Only an instance
 * that stays builds HomeRoot, registers its bus, VPN and network listeners, and then either
 * restores saved tabs from history or processes the launch intent; later intents come through
 * onNewIntent and follow the same processIntent path. Two tab switchers, each with its own
 * animation flag, open and close over the web container, and back presses walk a fixed priority
 * list. The exiting flag marks teardown: onDestroyHook runs once, blocks uiHandler and releases
 * the bus, VPN, history and receiver registrations made in onCreate.
 */
package com.syrenor.process

import io.reactivex.Flowable
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import co.melvono.lib.strongswan.VpnAgent
import co.melvono.lib.strongswan.VpnListener
import co.melvono.lib.strongswan.VpnNotificationHelper
import co.melvono.lib.strongswan.VpnServer
import co.calmeto.lib.ad.AdLoader
import co.calmeto.lib.ad.country.CountryCodes
import com.syrenor.common.config.ConfigLoader
import com.syrenor.base.permission.PermissionHelper as PermissionRequester
import com.syrenor.util.FileUtils
import com.syrenor.util.StatusBarUtils
import com.syrenor.dao.DaoProvider as DaoManager
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.HistoryDao
import com.syrenor.dao.gen.HistoryEntity
import com.syrenor.spn.adblock.AdblockRuleLoader
import com.syrenor.spn.download.DownloadNotificationRegistry
import com.syrenor.spn.home.HomeContentView
import com.syrenor.spn.home.HomeRoot
import com.syrenor.spn.locationbar.UrlBarLayout
import com.syrenor.spn.event.CustomPreference
import com.syrenor.spn.browser.BrowserEventReporter
import com.syrenor.process.SpecialUrlChecker
import com.syrenor.spn.tab.StoreNode
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.TabNode
import com.syrenor.spn.tab.TabSwitchLayout
import com.syrenor.spn.tab.BrowserTab
import com.syrenor.spn.tab.switcher.TabSwitcherLayout
import com.syrenor.spn.ui.PopupMenuBase
import com.syrenor.spn.ui.SpnDialogHelper
import com.syrenor.spn.ui.ToastHelper
import com.syrenor.spn.vpn.VpnNotificationManager as VPNNotificationManager
import com.syrenor.spn.vpn.VpnManager
import com.syrenor.spn.vpn.VpnTypeSelectDialog
import com.syrenor.spn.vpn.bean.VPNStateEnum
import com.common.unit.AnalyticsReporter
import com.common.unit.AppHelper
import com.common.unit.DebugConfig
import com.common.unit.GuardedHandler
import com.common.unit.MIntent
import com.common.unit.net.GsonRequestCallback
import com.common.unit.report.ReportPayload.ReportEvent.Segment
import com.common.unit.ui.ActivityChecker
import com.common.unit.ui.BusRegistrar
import com.common.unit.ui.Logger
import com.sysatro.bitmap.withLifecycle
import com.sysatro.chain.Chain
import com.sysatro.lifecycle.StateTracker
import com.syrenor.dao.DaoProvider as DatabaseProvider
import com.calmeto.main.request.ServerApi
import com.calmeto.main.details.floating.FloatingWindowHelper
import com.calmeto.main.home.bean.EventbusEvents
import com.calmeto.main.home.dialog.ExitDialog
import com.calmeto.main.util.RateUsHelper
import com.calmeto.main.search.suggest.SearchDataCache
import com.calmeto.main.settings.SelectLanguageDialog
import com.calmeto.main.start.BottomNavActivity
import com.calmeto.main.start.DvbApplication
import com.calmeto.main.util2.DeviceInfoUtil
import com.calmeto.main.util2.LocaleUtil
import com.calmeto.main.util2.ResourceUtil
import com.calmeto.main.view.FixDefaultBrowserDialog
import com.calmeto.main.view.SetDefaultBrowserDialog
import com.google.android.material.textfield.TextInputEditText
import com.qihoo.miniabp.MiniAbpService
import com.tx.webkit.WebView
import com.tx.webkit.extension.SdkManager
import com.tx.webkit.extension.WebviewResultHandler
import free.speedvpn.video.downloader.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import org.pridevex.libretorrent.core.model.data.TorrentInfo
import org.pridevex.libretorrent.ui.main.TorrentListItem
import org.pridevex.libretorrent.ui.main.MainViewModel
import us.zaltemex.common.a.BaseApplication
import us.zaltemex.common.cache.DeviceInfo
import us.zaltemex.common.cache.Prefs

class MainActivity : BaseSplashActivity() {
    /**
     * Tab switcher opened by showTabPanel. A new instance is built each time it opens, and
     * hasTabPanel counts it as open only while it has a parent view.
     */
    private var tabPanel: TabSwitchLayout? = null
    /**
     * Second, bottom-bar tab switcher, driven by showSecondaryTabPanel and hideSecondaryTabPanel
     * with their own animations. As with tabPanel, it counts as open only while attached to a
     * parent.
     */
    private var secondaryTabPanel: TabSwitcherLayout? = null
    private var resumed = false
    /**
     * Set once teardown or a redirect starts. onDestroyHook returns at once when it is already
     * set, isDestroyed reports it, and redirectIfNeeded in a newer instance treats an exiting
     * older instance as gone.
     */
    private var exiting = false
    /**
     * Starts true and is cleared in onCreate when an intent is present. While it is true,
     * initContent restores tabs through historyListener instead of processing the intent, and
     * onDestroyHook unregisters that observer.
     */
    private var noLaunchIntent = true
    var homeRoot: HomeRoot? = null
        private set
    /**
     * Kept up to date by the rate dialog's show and dismiss listeners in VpnCallback.onConnected;
     * callers read it through isDialogShowing.
     */
    private var dialogShowing = false
    /**
     * Set while hideSecondaryTabPanel rebuilds the tabs with updateTabNodes, and cleared when the
     * reopened secondary switcher finishes its show animation.
     */
    private var bottomTabSwitching = false
    /**
     * True while tabPanel animates. showTabPanel and switchTabAnimated do nothing while it is set,
     * so two animations never overlap on that panel.
     */
    private var tabAnimating = false
    /**
     * The same guard as tabAnimating, for the show and hide animations of secondaryTabPanel.
     */
    private var bottomTabAnimating = false
    private var vpnCallback: VpnCallback? = null
    /**
     * Number of '|'-separated entries in the saved tab order, read in onCreate. It caps how many
     * history URLs historyListener reopens; for example, a saved value of a|b|c gives 3.
     */
    private var historyTabCount = 0
    private lateinit var networkReceiver: NetworkReceiver
    /**
     * Posts the region-lookup retries. onDestroyHook blocks it and drops any callbacks still
     * pending.
     */
    private val uiHandler = GuardedHandler()

    /**
     * Holds the torrent subscription from observeTorrents. It is filled in onStart and cleared in
     * onStop.
     */
    private val compositeDisposable = CompositeDisposable()
    private var mainViewModel: MainViewModel? = null
    private var startedOnce = false
    /**
     * Counts taps on the switch text of the region dialog; the third tap opens the check dialog.
     */
    private var switchClickCount = 0
    /**
     * Row cap for the history query. A value of 0 or less removes the limit.
     */
    private var tabLimit = 20
    /**
     * Lets onAttachedToWindow read the notch info only on the first attach of this instance.
     */
    private var firstAttach = true
    /**
     * Overlay-permission request waiting for onActivityResult. It holds at most one handler, and a
     * later request replaces an earlier one.
     */
    private var pendingWebviewHandler: WebviewResultHandler? = null
    private var vpnConnected = false

    private var isSetting = false   //是否来自vpnsetting方式的连接
    /**
     * Set in onStop and cleared in onResume. VpnCallback reads it through isStopped to skip the
     * consent screen and the failure UI while the screen is not visible.
     */
    private var stopped = false

    // 恢复上次打开的标签页：读取最近的历史记录后只执行一次
    private val historyListener = object : HistoryDao.HistoryQuery() {
        // Selects history rows ordered by update date, oldest first, with an upper bound of
        // Long.MAX_VALUE on that date, and returns at most tabLimit rows.
        override fun createQuery(): Chain<Any?, List<HistoryEntity>> {
            val query = DaoManager.instance.daoSession.historyDao.queryBuilder()
                .where(HistoryDao.HistoryDaoProperties.properties.updateDateProperty.lessThan(java.lang.Long.MAX_VALUE))
                .orderAsc(HistoryDao.HistoryDaoProperties.properties.updateDateProperty)
            if (tabLimit > 0) {
                query.limit(tabLimit)
            }
            return query.build()
        }

        override fun onChanged(
            added: List<HistoryEntity>,
            updated: List<HistoryEntity>,
            removed: List<HistoryEntity>
        ) {
            val entities = entities
            val n = historyTabCount
            val urls = ArrayList<String>()
            // Each entity is inserted at the front, so the list ends up in the reverse of query
            // order and holds at most historyTabCount URLs. With entities A, B, C and a count of
            // 2, the list becomes [A], then [B, A], and the loop stops there. A count of 0 reopens
            // nothing.
            if (n > 0) {
                for (entity in entities) {
                    urls.add(0, entity.url)
                    if (urls.size >= n) {
                        break
                    }
                }
            }
            // The observer is removed before any tab loads, so the restore runs only on the first
            // notification.
            DaoManager.instance.daoSession.historyDao.unregisterObserver(this)
            var firstUrl = true
            // The first URL is loaded with false and the rest with true, the same flag that
            // open_url passes as enableTab. A failure on one URL is swallowed so the remaining
            // URLs still load.
            for (url in urls) {
                try {
                    if (firstUrl) {
                        TabController.loadUrlInTab(url, false)
                    } else {
                        TabController.loadUrlInTab(url, true)
                    }
                } catch (e: Exception) {
                }
                firstUrl = false
            }
            // The launch intent's key_action is handled only after the restored tabs exist.
            handleIntentAction(intent)
        }
    }


    /**
     * Runs at construction, so both calls on historyListener happen before onCreate can register
     * it in initContent.
     */
    init {
        historyListener.onWorker()
        historyListener.withLifecycle(StateTracker().bindContext(this))
    }

    /**
     * Returns null until initContent has built homeRoot.
     */
    fun getHomeContentView(): HomeContentView? {
        return if (homeRoot != null) {
            homeRoot!!.getHomeContentView()
        } else {
            null
        }
    }

    /**
     * JvmName keeps this explicit getter from clashing on the JVM with the getter that the
     * homeRoot property already generates.
     */
    @JvmName("homeRootOrNull")
    fun getHomeRoot(): HomeRoot?{
        return homeRoot
    }

    fun isDialogShowing(): Boolean {
        return dialogShowing
    }

    fun setDialogShowing(showing: Boolean) {
        dialogShowing = showing
    }

    fun isBottomTabSwitching(): Boolean {
        return bottomTabSwitching
    }

    fun setBottomTabSwitching(value: Boolean) {
        bottomTabSwitching = value
    }

    /**
     * Open means the panel view is attached to a parent; a panel that is built but detached counts
     * as closed.
     */
    fun hasTabPanel(): Boolean {
        return tabPanel?.parent != null
    }

    fun hasSecondaryTabPanel(): Boolean {
        return secondaryTabPanel?.parent != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AnalyticsReporter.logEvent("dl_browser_launch")
        appLaunched = true
        // Runs before super.onCreate so that every later getIntent call sees an MIntent.
        ensureMIntent()
        BaseApplication.versionCode = 1
        // The saved tab order only sets how many history URLs historyListener will reopen; its
        // entries themselves are not used here.
        val s = CustomPreference.getString("save_web_tab_key_order_2", "")
        if (s != null) {
            historyTabCount =
                s.split("\\|".toRegex()).toTypedArray().size
            DebugConfig.trace("201104b-MainActivity-onCreate-tabOrder->$s-num_history->$historyTabCount")
        }
        // When an intent is present, initContent processes it instead of restoring tabs from
        // history.
        if (intent != null) {
            noLaunchIntent = false
        }
        super.onCreate(savedInstanceState)
        appLaunched = true
        // A redirected instance has already finished itself and set exiting. Returning here skips
        // every registration, and onDestroyHook later does nothing for this instance.
        if (redirectIfNeeded()) {
            return
        }
        WebView(this).destroy()
        Logger.d("mtest", "BaseActivity setLanguage")
        LocaleUtil.refreshLanguage(this)
        BusRegistrar.register(this)
        VpnManager.getInstance().setActivity(this)
        VpnManager.getInstance().registerListener(VpnAgent.getInstance(this))
        // The VPN service's own notification opens this screen.
        VpnNotificationHelper.setNotificationActivityClass(MainActivity::class.java)
        // Another live instance that still holds the app-wide slot is torn down here, before this
        // instance takes the slot, so its bus, VPN and receiver registrations do not stay behind.
        val oldActivity = AppContextHolder.getActivity()
        if (oldActivity != null && oldActivity != this && !oldActivity.exiting) {
            oldActivity.onDestroyHook()
        }

        FileUtils.logTime("MainActivity onCreate start")
        AppContextHolder.setActivity(this)
        // The process outlives an ended MainActivity, whose teardown blocked the task handler.
        CoroutineHelper.uiHandler.isBlocked = false
        TabController.attachActivity(this)
        SdkManager.setLoadPolicy(1)
        FileUtils.logTime("MainActivity onCreate 1")
        statusBarTinted = true
        // Clears the app-wide set of running popup classes before this screen builds its views.
        PopupMenuBase.runningPopupClasses.clear()
        // initContent needs noLaunchIntent to be settled. It also builds homeRoot, which the
        // expandPanel call below uses.
        initContent()
        setStatusBarStyle()
        vpnCallback = VpnCallback()
        VpnAgent.getInstance(this).addVpnListener(vpnCallback)     // 监听vpn连接操作
        // Measured here with a fallback source; onResume tries again from the view if both reads
        // left the height at 0 or less.
        readStatusBarHeight()
        if (VpnManager.getInstance().shouldShowVpnButton(this)) {
            connectVpn()
        }
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        networkReceiver = NetworkReceiver()
        // Registered on the application context, so onDestroyHook must unregister it there. An
        // instance that returned early from redirectIfNeeded never registers it.
        applicationContext.registerReceiver(networkReceiver, filter)

        initAdFilter()

        homeRoot?.expandPanel(false)

        // May start a network lookup that retries every REGION_RETRY_DELAY milliseconds until a
        // region arrives.
        checkChinaRegion()

        showLanguageDialogIfNeeded()
        checkDefaultBrowserPrompt()
        // Only for the restore path. An intent that went through processIntent in initContent has
        // already been through handleOpenIntent.
        if (noLaunchIntent) {
            handleOpenIntent(intent)
        }

        // Set at the end of onCreate; observeTorrents, subscribed in onStart, dereferences it.
        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)
    }

    /**
     *  设置透明状态栏
     */
    private fun setStatusBarStyle() {
        // From API 23 the layout draws under a transparent status bar. Earlier versions get a
        // solid status-bar color instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        } else {
            window.statusBarColor = 0xffffcb00.toInt()
        }
    }

    /**
     *  选择语言引导
     */
    private fun showLanguageDialogIfNeeded() {
        // Shown at most once, because the flag is stored right after show; closing the dialog
        // without a choice does not bring it back. Back presses and outside taps cannot cancel it.
        if (LocaleUtil.isChineseOrEnglish()
            && !Prefs.getBoolean("mmkv_key_select_lang_dialog_displayed", false)
        ) {
            val languageDialog = SelectLanguageDialog()
            languageDialog.isCancelable = false
            languageDialog.show(supportFragmentManager, "SelectLanguageDialog")
            Prefs.putBoolean("mmkv_key_select_lang_dialog_displayed", true)
        }
    }

    /**
     * Always uses the downloading variant of the exit dialog, with its title, hint, folder icon
     * and exit_download.json data.
     */
    fun showExitPrompt() {
        // 下载内容退出弹窗
        ResourceUtil.getString(R.string.exit_dialog_title_1)
        ResourceUtil.getString(R.string.exit_dialog_des_1)
        var title = ResourceUtil.getString(R.string.exit_title)
        var hint = ResourceUtil.getString(R.string.exit_hint)
        AnalyticsReporter.logEventWithParam("dl_exit_confirm_display", "condition", "downloading")
        showExitDialog(title, hint, R.drawable.ic_folder_download, "exit_download.json")
        AnalyticsFacade.setUserId("sd_all_exit_show")
    }

    /**
     * The confirm button finishes the activity, then stops the floating window service and clears
     * the search hotkey cache. A failure in that cleanup is printed and ignored, because finish
     * has already been requested.
     */
    private fun showExitDialog(
        title: String,
        hint: String,
        imageResId: Int,
        dataJson: String?
    ) {
        val cancel = ResourceUtil.getString(R.string.main_exit_dialog_neg)
        val confirm = ResourceUtil.getString(R.string.main_exit_dialog_pos)
        ExitDialog(this,
            title,
            hint,
            cancel,
            confirm,
            imageResId,
            dataJson,
            View.OnClickListener {
                finish()
                try {
                    FloatingWindowHelper.stopFloatingService(this)
                    val hotkeyCache = SearchDataCache.getInstance().hotkeyCache
                    hotkeyCache.clear()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }).show()
    }

    /**
     * Installs the ad-block rules under the name safe_mobile_rule with tracing on; the listener it
     * sets does nothing.
     */
    private fun initAdFilter() {
        MiniAbpService.getInstance().setAdFilterTraceEnabled(true)
        val rules = AdblockRuleLoader.loadRules()
        MiniAbpService.getInstance().putAdFilterRules("safe_mobile_rule", rules)
        MiniAbpService.getInstance().setListener(MiniAbpService.Listener {})
    }

    /**
     * Prefers the primary status-bar height and falls back to a second source when the first
     * reports 0 or less. The result is shared through BottomNavActivity.statusBarHeight.
     */
    private fun readStatusBarHeight() {
        val sheight = AppHelper.getStatusBarHeight(this)
        if (sheight > 0) {
            BottomNavActivity.statusBarHeight = sheight
            DebugConfig.trace("MainActivity-getStatusBarHeight-StatusBarHeight-1->" + BottomNavActivity.statusBarHeight)
        } else {
            val temp = AppHelper.getStatusBarHeightFallback(this)
            BottomNavActivity.statusBarHeight = temp
            DebugConfig.trace("MainActivity-getStatusBarHeight-StatusBarHeight-2->" + BottomNavActivity.statusBarHeight)
        }


    }

    /**
     * Called from onResume, once views can be measured. It only fills the shared height if both
     * earlier reads left it at 0 or less.
     */
    private fun readStatusBarHeightFromView() {
        if (BottomNavActivity.statusBarHeight <= 0) {
            BottomNavActivity.statusBarHeight = AppHelper.getStatusBarHeightByView(this)
            DebugConfig.trace("MainActivity-getStatusBarHeightByView-StatusBarHeight->" + BottomNavActivity.statusBarHeight)
        }
    }


    /**
     * The checks run in order, and each one stops the rest. A whitelisted device or the stored
     * china_lp_switch_key flag shows nothing. A China SIM shows the dialog at once. Otherwise the
     * region returned by the server decides.
     */
    fun checkChinaRegion() {
        if (DeviceInfo.isWhitelistedDevice(DvbApplication.getContext())) {
            return
        }

        if (Prefs.getBoolean("china_lp_switch_key", false)) {
            return
        }

        if (DeviceInfo.isChinaSim(DvbApplication.getContext())) {
            showChinaIpDialog()
            return
        }

        DebugConfig.trace("201110i-MainActivity-isChinalp->")
        ServerApi.fetchRegion(object : GsonRequestCallback() {
            override fun onError(code: Int, errMsg: String) {
                DebugConfig.trace("201110i-MainActivity-getRegion onFailure>$errMsg" + "code:" + code)
                // A network error, an empty region or unparsable JSON retries by calling this
                // method again after REGION_RETRY_DELAY. Each retry repeats the local checks first.
                uiHandler.postDelayed({ checkChinaRegion() }, REGION_RETRY_DELAY)
            }

            override fun onResponse(response: String) {
                DebugConfig.trace("201110i-MainActivity-getRegion>$response")
                try {
                    val jsonObject = JSONObject(response)
                    // An empty or missing region is retried, the same as an error. For example,
                    // {"region":"cn"} posts the dialog, {"region":"us"} ends the check with no
                    // retry, and {"region":""} retries after 5000 ms.
                    if (TextUtils.isEmpty(jsonObject.optString("region"))) {
                        uiHandler.postDelayed({ checkChinaRegion() }, REGION_RETRY_DELAY)
                        return
                    } else {
                        if (jsonObject.optString("region") == "cn" ||     // 检测真实ip
                            DeviceInfo.isChinaSim(DvbApplication.getContext())  // 检测 sim 卡
                        ) {
                            // Posted to the main thread, and skipped if the activity is finishing
                            // by the time it runs.
                            uiHandler.post(Runnable {
                                if (isFinishing) {
                                    return@Runnable
                                }
                                showChinaIpDialog()
                            })
                        }
                        return
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    uiHandler.postDelayed({ checkChinaRegion() }, REGION_RETRY_DELAY)
                }
            }
        })
    }

    /**
     * The dialog cannot be cancelled, so only its two buttons react. OK closes it and finishes the
     * activity unless AppHelper.isChinaAllowed is set. Any error while building the dialog is
     * printed, and the screen stays as it is.
     */
    fun showChinaIpDialog() {
        try {
            val mDialog: AlertDialog
            val dialog = AlertDialog.Builder(
                this,
                R.style.dialog
            )
            val inflate = LayoutInflater.from(this)
            val layout = inflate.inflate(R.layout.dialog_common_layout, null)

            dialog.setView(layout)
            mDialog = dialog.create()
            mDialog.setCancelable(false)
            val titleTx = layout.findViewById<TextView>(R.id.titleTv)
            val contentTx = layout.findViewById<TextView>(R.id.contentTv)
            val cancelTx = layout.findViewById<TextView>(R.id.cancel_tv)
            cancelTx.visibility = View.GONE
            val okTx = layout.findViewById<TextView>(R.id.retry_tv)
            val switchTx =  layout.findViewById<TextView>(R.id.switch_tv)
            titleTx.setText(R.string.china_ip_dialog_title)
            contentTx.setText(R.string.china_ip_dialog_content)
            okTx.setText(R.string.privacy_pass_forgot_dialog_ok)
            okTx.setOnClickListener {
                switchClickCount = 0
                mDialog.dismiss()
                if (!AppHelper.isChinaAllowed) {
                    finish()
                }
            }
            // The counter restarts each time this dialog is built, so taps from an earlier showing
            // do not count.
            switchClickCount = 0
            // 连续点击三次切换按钮后弹出校验对话框
            switchTx.setOnClickListener {
                switchClickCount++
                if (switchClickCount >= 3) {
                    showIpCheckDialog()
                    mDialog.dismiss()
                }
            }
            mDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Empty input is ignored. Text equal to the fixed string opens the VPN type dialog and closes
     * this one. Any other text shows a wrong-password toast and leaves the dialog open, and the
     * dialog itself cannot be cancelled.
     */
    private fun showIpCheckDialog() {
        val dialog = AlertDialog.Builder(
            this,
            R.style.dialog
        )
        val inflate = LayoutInflater.from(this)
        val layout = inflate.inflate(R.layout.dialog_check_ip_layout, null)
        dialog.setView(layout)
        val checkIpDialog = dialog.create()
        checkIpDialog.setCancelable(false)
        val textEdit = layout.findViewById<View>(R.id.password_edit_filed) as TextInputEditText
        val okBtn = layout.findViewById<TextView>(R.id.ok_tv)
        okBtn.setOnClickListener {
            if (!TextUtils.isEmpty(textEdit.text.toString())) {
                if ("PASSWORD_PLACEHOLDER" == textEdit.text.toString()) {
                    val dialog = VpnTypeSelectDialog(this)
                    dialog.show()
                    checkIpDialog.dismiss()
                } else {
                    Toast.makeText(
                        this,
                        ResourceUtil.getString(R.string.wrong_password),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }
        }
        checkIpDialog.show()
    }

    /**
     * Builds homeRoot before setContentView uses its root layout. Then exactly one of two things
     * happens: historyListener is registered, and its first change notification restores the tabs,
     * or the launch intent is processed directly.
     */
    private fun initContent() {
        homeRoot = HomeRoot(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw()
        }
        setContentView(homeRoot!!.getRootLayout())
        ConfigLoader.getInstance().init(applicationContext)

        if (noLaunchIntent) {
            DaoManager.instance.daoSession.historyDao.registerObserver(historyListener)
        } else {
            processIntent(intent)
        }
    }

    /**
     * Every intent goes through all five handlers, and each one reacts only to its own action or
     * extra. handleOpenIntent skips intents that carry a key_action extra, which
     * handleIntentAction handles, so a URL is not loaded by both.
     */
    private fun processIntent(intent: Intent?) {
        handleIntentAction(intent)
        handleTorrentServiceIntent(intent)
        handleVpnIntent(intent)
        handleOpenIntent(intent)
        handleHomeIntent(intent)
    }

    private fun handleHomeIntent(intent: Intent?) {
        if ("com.calmeto.main.start.MainActivity.home" == intent?.action) {
            TabController.goBack()
        }
    }

    private fun handleVpnIntent(intent: Intent?) {
        val action = intent?.action
        if (!TextUtils.isEmpty(action) && "com.syrenor.spn.vpn.VpnNotificationManager.ACTIN_VPN" == action) {
            BaseApplication.versionCode = 34
            homeRoot?.expandPanel(false)
        }
    }

    private fun handleTorrentServiceIntent(intent: Intent?) {
        val action = intent?.action
        if (!TextUtils.isEmpty(action) && "org.pridevex.libretorrent.services.TorrentService.ACTIN_MAIN" == action) {
            BaseApplication.versionCode = 32
            BrowserNavigator.INSTANCE.openDownloads(this)
        }
    }

    private fun handleOpenIntent(intent: Intent?) {
        // A null Uri stringifies to "null", so that text means the intent carried no data. The
        // set-default-browser URL is also ignored.
        val uri = intent?.data
        val url = uri.toString()
        val isValidUrl = url != "null" && url != DeviceInfoUtil.defaultBrowserUrl
        if (isValidUrl) {
            val intentAction = intent?.getStringExtra("key_action")
            val hasNoIntentAction = intentAction.isNullOrEmpty()
            if (hasNoIntentAction) {
                TabController.loadUrlInTab(url, false)
                homeRoot?.switchToWeb()
            }
        }
    }

    /**
     * Returns true when this instance has finished itself and handed the intent on. In the first
     * case, an older instance is alive, not finishing and not exiting, and this one is not the
     * task root; the intent goes to the older instance with CLEAR_TOP, except a launcher intent,
     * which is simply dropped. In the second case, there is no live instance, this is not the task
     * root and the intent lacks NEW_TASK; the same intent is restarted in its own task with no
     * transition. Otherwise it returns false.
     */
    private fun redirectIfNeeded(): Boolean {
        val intent = getIntent()
        if (intent != null) {
            var forwardIntent: Intent? = intent
            val oldActivity = AppContextHolder.getActivity()
            if (oldActivity == null || oldActivity.isFinishing
                || oldActivity.exiting || isTaskRoot
            ) {
                forwardIntent = null
            }
            if (forwardIntent != null) {
                finish()
                // Set right after finish, so onDestroyHook skips teardown for this half-built
                // instance and other instances treat it as gone.
                exiting = true
                val categories = forwardIntent.categories
                if (categories == null || !categories.contains(Intent.CATEGORY_LAUNCHER)) {
                    forwardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(forwardIntent)
                }
                return true
            }
            if (AppContextHolder.getActivity() == null || AppContextHolder.getActivity().isFinishing()) {
                if (!isTaskRoot() && (intent.getFlags() and Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                    finish()
                    exiting = true
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                    return true
                }
            }
        }
        return false
    }

    /**
     * A reused instance gets later intents here, and they follow the same path as a launch intent
     * in initContent. getIntent still returns the first intent, because setIntent is not called.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        processIntent(intent)
    }

    override fun applyContentBackground(contentView: View) {
        contentView.setBackgroundColor(0)
        StatusBarUtils.setLightStatusBar(this, true)
    }


    /**
     * Runs on the main thread. It is ignored when the event is null or the activity is no longer
     * alive, and any exception from starting the VPN is swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventbusEvents.VpnStartLinkEvent?) {
        if (event == null || !ActivityChecker.isAlive(this)) {
            return
        }

        try {

            VpnManager.getInstance().startVpn(
                this,
                MainActivity::class.java,
                event.hVpnInfo,
                event.isDefautretry,
                event.isTwoRetryConnect,
                event.onlySetting
            )
        } catch (e: Exception) {

        }
    }


    /**
     * Answers from the exiting flag, not from the framework's own destroyed state.
     */
    override fun isDestroyed(): Boolean {
        return exiting
    }

    /**
     * The exiting guard makes repeated calls return at once, whether they come from the framework
     * or from a newer instance's onCreate. The flag is set partway through, after the bus, VPN and
     * home view have been released.
     */
    override fun onDestroyHook() {
        if (exiting) {
            return
        }
        BusRegistrar.unregister(this)
        VpnManager.getInstance().setActivity(null)
        VpnManager.getInstance().unregisterListener(VpnAgent.getInstance(this))
        homeRoot?.destroy()
        AppContextHolder.setActivityAlive(false)
        DownloadNotificationRegistry.getInstance().release(this)
        exiting = true
        AppContextHolder.setActivity(null)
        // Blocked, as CoroutineHelper.releaseHandler does, so a region reply still on its way
        // posts no retry.
        uiHandler.isBlocked = true
        uiHandler.removeCallbacksAndMessages(null)
        VpnManager.getInstance().clearServers()
        VpnManager.getInstance().disconnect(this)
        AnalyticsReporter.logEventWithParam("dl_vpn_disconnect_auto", "reason","exit")
        VpnAgent.getInstance(this).removeVpnListener(vpnCallback)
        try {
            // The history observer was registered only on the restore path, so it is unregistered
            // only there; errors here are ignored.
            if (noLaunchIntent) {
                DaoManager.instance.daoSession.historyDao.unregisterObserver(historyListener)
            }
        } catch (e: Exception) {
        }

        CoroutineHelper.releaseHandler()
        VpnManager.getInstance().disconnect(this)
        // The last step before the superclass call. Only an instance that got through onCreate and
        // registered the receiver reaches this point.
        applicationContext.unregisterReceiver(networkReceiver)
        super.onDestroyHook()
    }

    fun needEnsureGoogle(): Boolean {
        return false
    }

    /**
     * Always returns true, even when switchTabAnimated did nothing, and never rebuilds the tab
     * nodes.
     */
    fun switchTab(
        index: Int,
        immediately: Boolean,
        removeEmpty: Boolean,
        force: Boolean
    ): Boolean {
        switchTabAnimated(index, immediately, removeEmpty, force, false)
        return true
    }

    /**
     * Acts only while tabPanel is attached and idle; otherwise it returns false. removeEmpty takes
     * precedence and resets all tabs. Otherwise, immediately opens a new tab at index, and if
     * neither is set, the tab at index is selected when it exists.
     */
    fun switchTabAnimated(
        index: Int,
        immediately: Boolean,
        removeEmpty: Boolean,
        force: Boolean,
        updateTabNodes: Boolean
    ): Boolean {
        if (hasTabPanel() && !tabAnimating) {
            val panel = tabPanel
            if (panel != null) {
                if (removeEmpty) {
                    TabController.closeAllAndReset(false, false)
                } else if (immediately) {
                    TabController.openNewTab(index, true, true)
                } else {
                    val tab = TabController.getTabAt(index)
                    if (tab == null) {
                        TabController.currentTab
                    } else {
                        TabController.selectTab(tab)
                    }
                }
                tabPanel?.bringToFront()
                // The end step tells the current tab the switcher is hidden, detaches the cover
                // and this listener, and notifies TabController. With updateTabNodes it also opens
                // a fresh tab, clears SpecialUrlChecker, closes all other tabs and opens a new
                // switcher over them.
                val listener = object : TabSwitchLayout.TabAnimationListener() {
                    override fun onAnimationStart() {
                        tabAnimating = true
                        getHomeRoot()?.getWebContainer()?.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd() {
                        val tab = TabController.currentTab
                        tab?.onSwitcherHidden()
                        tabAnimating = false
                        removeCoverView(panel)
                        tabPanel?.removeListener(this)
                        TabController.onSwitcherClosed()
                        if (updateTabNodes) {
                            TabController
                                .openNewTab(TabController.tabCount, true, true)
                            SpecialUrlChecker.getInstance().clear()
                            TabController
                                .closeOtherTabs(TabController.getSelectedTab())
                            // Cleared so that hasTabPanel reports closed and showTabPanel builds a
                            // new panel.
                            tabPanel = null
                            showTabPanel()
                        }
                    }

                    override fun onAnimationProgress(progress: Float) {}
                }
                // Without force, the listener's start and end run at once on this thread, so the
                // switch completes with no animation and tabAnimating ends up false.
                if (force) {
                    tabPanel?.addListener(listener)
                    tabPanel?.animateTab(removeEmpty || immediately, homeRoot?.getWebContainer())
                } else {
                    listener.onAnimationStart()
                    listener.onAnimationEnd()
                }
                return true
            }
        }
        return false
    }

    /**
     * Each opening builds a new TabSwitchLayout. The web container must exist, because show
     * receives it as non-null, and it is set invisible when the show animation ends.
     */
    fun showTabPanel() {
        if (!hasTabPanel() && !tabAnimating) {
            tabPanel = null
            ensureTabPanel()
            val panel = tabPanel
            if (panel != null) {
                val tab = TabController.currentTab
                tab?.onSwitcherShown()
                addCoverView(panel)
                tabPanel?.bringToFront()
                tabPanel?.addListener(object : TabSwitchLayout.TabAnimationListener() {
                    override fun onAnimationStart() {
                        tabAnimating = true
                    }

                    override fun onAnimationEnd() {
                        tabAnimating = false
                        tabPanel?.removeListener(this)
                        getHomeRoot()?.getWebContainer()?.visibility = View.INVISIBLE
                    }
                })
                tabPanel?.show(homeRoot?.getWebContainer()!!)
            }
        }
    }

    /**
     * Returns the page area for tab: from the status bar height down to the container height, less
     * the bottom bar, which only counts on a new-tab URL. For example, a 1080 x 2000 container, a
     * 60 px status bar and a 150 px bar on a new-tab URL give (0, 60, 1080, 1850). Without a
     * container, the Rect stays empty.
     */
    fun getTabBounds(tab: BrowserTab): Rect {
        val bounds = Rect()
        val tabLayout = homeRoot?.getWebContainer()
        if (tabLayout != null) {
            val top: Int
            top = StatusBarUtils.getStatusBarHeight(AppContextHolder.getAppContext())
            bounds.set(0, top, tabLayout.width, tabLayout.height - getTabBarHeight(tab))
        }
        return bounds
    }

    private fun getTabBarHeight(tab: BrowserTab): Int {
        var tabBarHeight = 0
        if (BrowserNavigator.INSTANCE.isNewTabUrl(tab.url)) {
            val homeContentView = getHomeContentView()
            if (homeContentView != null) {
                val tabBar = homeContentView.getBottomBar()
                if (tabBar != null) {
                    tabBarHeight = tabBar.height
                }
            }
        }
        return tabBarHeight
    }

    /**
     * Builds a panel only when none is held; callers set the field to null first to force a new
     * one.
     */
    private fun ensureTabPanel() {
        if (tabPanel == null) {
            tabPanel = TabSwitchLayout(this)
        }
    }

    private fun ensureSecondaryTabPanel() {
        if (secondaryTabPanel == null) {
            secondaryTabPanel = TabSwitcherLayout(this)
        }
    }

    /**
     * Opens with a 200 ms fade from 0.11 and a scale from 0.5 up to full size. A new
     * TabSwitcherLayout is built each time. When the animation ends, the web container is hidden
     * and bottomTabSwitching is cleared, which ends a rebuild started by hideSecondaryTabPanel.
     */
    fun showSecondaryTabPanel() {
        if (!hasSecondaryTabPanel() && !bottomTabAnimating) {
            secondaryTabPanel = null
            ensureSecondaryTabPanel()
            val panel = secondaryTabPanel
            if (panel != null) {
                val tab = TabController.currentTab
                tab?.onSwitcherShown()
                addCoverView(panel)
                secondaryTabPanel?.bringToFront()

                val animatorAlpha =
                    ObjectAnimator.ofFloat(secondaryTabPanel, "alpha", 0.11f, 1f).apply {
                        interpolator = AccelerateInterpolator()
                    }
                val animatorSX = ObjectAnimator.ofFloat(secondaryTabPanel, "scaleX", 0.5f, 1f).apply {
                    interpolator = AccelerateInterpolator()
                }
                val animatorSY = ObjectAnimator.ofFloat(secondaryTabPanel, "scaleY", 0.5f, 1f).apply {
                    interpolator = AccelerateInterpolator()
                }
                val animatorSet = AnimatorSet()
                animatorSet.play(animatorAlpha)?.with(animatorSX)?.with(animatorSY)
                animatorSet.duration = 200
                // Set before start because the listener is only added after start, and the start
                // callback may already have passed by then.
                bottomTabAnimating = true
                animatorSet.start()

                animatorSet.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        bottomTabAnimating = false
                        getHomeRoot()?.getWebContainer()?.visibility = View.INVISIBLE
                        setBottomTabSwitching(false)
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {
                        bottomTabAnimating = true
                    }
                })

                BrowserEventReporter.reportTabSwitcherShow()
            }
        }
    }

    /**
     * Does nothing unless the secondary panel is attached and idle. The tab choice matches
     * switchTabAnimated, except that immediately also closes the menu and an index with no tab
     * falls back to ensureCurrentTab(true). The panel shrinks to 0.75 and fades to 0.09 over 200
     * ms.
     */
    fun hideSecondaryTabPanel(
        index: Int,
        immediately: Boolean,
        removeEmpty: Boolean = false,
        force: Boolean = false,
        updateTabNodes: Boolean = false
    ) {
        if (hasSecondaryTabPanel() && !bottomTabAnimating) {
            // Marks a rebuild in progress; showSecondaryTabPanel clears it when the reopened panel
            // finishes appearing.
            if (updateTabNodes) {
                bottomTabSwitching = true
            }
            val panel = secondaryTabPanel
            if (panel != null) {
                if (removeEmpty) {
                    TabController.closeAllAndReset(false, false)
                } else if (immediately) {
                    homeRoot?.closeMenu()
                    TabController.openNewTab(index, true, true)
                } else {
                    val tab = TabController.getTabAt(index)
                    if (tab == null) {
                        TabController.ensureCurrentTab(true)
                    } else {
                        TabController.selectTab(tab)
                    }
                }
                secondaryTabPanel?.bringToFront()

                val animatorAlpha =
                    ObjectAnimator.ofFloat(secondaryTabPanel, "alpha", 1f, 0.09f).apply {
                        interpolator = AccelerateInterpolator()
                    }
                val animatorSX =
                    ObjectAnimator.ofFloat(secondaryTabPanel, "scaleX", 1f, 0.75f).apply {
                        interpolator = AccelerateInterpolator()
                    }
                val animatorSY =
                    ObjectAnimator.ofFloat(secondaryTabPanel, "scaleY", 1f, 0.75f).apply {
                        interpolator = AccelerateInterpolator()
                    }
                val animatorSet = AnimatorSet()
                animatorSet.play(animatorAlpha)?.with(animatorSX)?.with(animatorSY)
                animatorSet.duration = 200
                bottomTabAnimating = true
                animatorSet.start()

                animatorSet.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                        bottomTabAnimating = false
                        val tab = TabController.currentTab
                        tab?.onSwitcherHidden()
                        removeCoverView(panel)
                        TabController.onSwitcherClosed()
                        // Rebuild path: a fresh tab is opened at the end and all others are
                        // closed, another tab is opened if none remain, and then the panel is
                        // rebuilt and shown again.
                        if (updateTabNodes) {
                            TabController.openNewTab(TabController.tabCount, true, true)
                            SpecialUrlChecker.getInstance().clear()
                            TabController.closeOtherTabs(TabController.getSelectedTab())
                            if (TabController.tabCount == 0) {
                                TabController
                                    .openNewTab(TabController.tabCount, true, true)
                            }
                            secondaryTabPanel = null
                            showSecondaryTabPanel()
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {
                        bottomTabAnimating = true
                    }

                })

                // On a plain close, the web container reappears, growing from half size and fading
                // in while the panel exits. On a rebuild it stays hidden, because the panel
                // reopens.
                if (!updateTabNodes) {
                    homeRoot?.getWebContainer()?.visibility = View.VISIBLE

                    val pageAnimatorAlpha =
                        ObjectAnimator.ofFloat(homeRoot?.getWebContainer(), "alpha", 0.11f, 1f).apply {
                            interpolator = AccelerateInterpolator()
                        }
                    val pageAnimatorSX =
                        ObjectAnimator.ofFloat(homeRoot?.getWebContainer(), "scaleX", 0.5f, 1f).apply {
                            interpolator = AccelerateInterpolator()
                        }
                    val pageAnimatorSY =
                        ObjectAnimator.ofFloat(homeRoot?.getWebContainer(), "scaleY", 0.5f, 1f).apply {
                            interpolator = AccelerateInterpolator()
                        }
                    val pageAnimatorSet = AnimatorSet()
                    pageAnimatorSet.play(pageAnimatorAlpha)?.with(pageAnimatorSX)?.with(pageAnimatorSY)
                    pageAnimatorSet.duration = 200
                    pageAnimatorSet.start()

                    pageAnimatorSet.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {}

                        override fun onAnimationEnd(animation: Animator) {
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationStart(animation: Animator) {

                        }

                    })
                }

                // The bottom bar count is refreshed now, before the end callback has rebuilt the
                // tabs.
                if (updateTabNodes) {
                    getHomeContentView()?.getBottomBar()?.updateTabCount()
                }
            }
        }
    }

    /**
     * Handles back in a fixed order and never calls the superclass, so back alone never finishes
     * the activity; leaving goes through the exit dialog. The order is: end grid edit mode; on the
     * home view, show the exit prompt at the first page or else return to it; close the secondary
     * switcher, then the tab switcher; let homeRoot consume the press; close an open menu; and
     * finally call expandPanel(false).
     */
    override fun onBackPressed() {
        val gridSiteLayout = homeRoot?.getHomePager()?.gridSiteView
        if (gridSiteLayout?.isEditing() == true) {
            homeRoot?.getHomePager()?.gridSiteView?.exitEditMode()
            return
        }
        if (homeRoot!!.isShowingHome()) {
            if (homeRoot!!.isAtFirstPage()) {
                showExitPrompt()
            } else {
                homeRoot?.backToFirstPage()
            }
        } else if (hasSecondaryTabPanel()) {
            hideSecondaryTabPanel(
                TabController.currentIndex,
                false,
                removeEmpty = false,
                force = true
            )
        } else if (hasTabPanel()) {
            switchTab(TabController.currentIndex, false, false, true)
        } else {
            if (homeRoot != null) {
                if (homeRoot!!.handleBackPress()) {
                    return
                }
            }
            if (homeRoot != null) {
                // With a menu open, the press is always consumed, and the menu is closed only when
                // its container has children.
                if (homeRoot!!.hasOpenMenu()) {
                    try {
                        val rlMenu =
                            homeRoot?.getHomePager()?.findViewById<View>(R.id.rlContainer) as ViewGroup?
                        if (rlMenu != null) {
                            if (rlMenu.childCount > 0) {
                                homeRoot?.closeMenu()
                                homeRoot?.getHomePager()?.closeContainer()
                                return
                            } else {
                                return
                            }
                        } else {
                            return
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return
                    }
                }
            }
            homeRoot?.expandPanel(false)
        }
    }

    /**
     * needReconnect is turned back on here after onStop cleared it. The VPN view is reset whenever
     * the agent reports no connection.
     */
    override fun onResume() {
        super.onResume()
        readStatusBarHeightFromView()
        stopped = false
        VpnManager.getInstance().needReconnect=true
        resumed = true
        Logger.d("mtest", "isConnect: $vpnConnected")
        val agent = VpnAgent.getInstance(this)
        if (!agent.isConnected) {
            homeRoot?.getVpnView()?.resetState(false)
        }
        VpnAgent.getInstance(this).isConnecting
        homeRoot?.onHostResume()
    }

    /**
     * The notch info is kept in a static field on BottomNavActivity and is computed only while
     * that field is still null.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (firstAttach) {
            firstAttach = false
            if (BottomNavActivity.notchInfo == null){
                BottomNavActivity.notchInfo = AppHelper.getNotchInfo(this)
            }

        }
    }

    /**
     * Dispatches on the key_action extra; other values, and null, do nothing. search_notify and
     * search run 200 ms later on the web container, so they are skipped when homeRoot or its
     * container is missing.
     */
    private fun handleIntentAction(intent: Intent?) {
        when (intent?.getStringExtra("key_action")) {
            "search_notify" -> {
                homeRoot?.getWebContainer()?.postDelayed({
                    try {
                        if (ActivityChecker.isAlive(this)) {

                            getHomeRoot()?.backToFirstPage()

                        }
                    } catch (e: Exception) {
                    }
                    TabController.goBack()
                    // Does nothing unless the secondary switcher is open; it is not forced, so any
                    // close happens without waiting on the panel listener.
                    hideSecondaryTabPanel(
                        TabController.tabCount,
                        removeEmpty = false,
                        immediately = false,
                        force = false,
                        updateTabNodes = false
                    )
                    getHomeRoot()?.getHomePager()?.homeUrlBar?.getClickAction()?.invoke()
                }, 200)
            }
            "open_url" -> {
                // enableTab decides whether the URL opens in a new tab. With one tab, it is true
                // unless that tab's current node is a StoreNode of the default view type. With 0
                // tabs or 2 to 11 tabs it is true, and at 12 or more it is false. For example, 5
                // tabs open a new tab, while 12 reuse the current one.
                var enableTab = false
                if (TabController.tabCount == 1) {
                    val t = TabController.getSelectedTab()
                    val node = t?.currentNode
                    val storeNode = node as? StoreNode

                    enableTab =
                        storeNode?.getViewType() != StoreNode.ViewType.DefaultViewType.instance
                } else if (TabController.tabCount < 3*4) {
                    enableTab = true
                }

                val url = intent!!.data?.toString() ?: null
                // The new-tab literal opens an empty tab when allowed and then goes back, instead
                // of loading the literal as a page.
                if (url == "chrome-native://newtab/") {
                    if (enableTab) {
                        TabController
                            .openNewTab(TabController.tabCount, true, true)
                    }
                    TabController.goBack()
                } else {
                    intent.data?.let {  it ->
                        val url = it.toString()
                        TabController
                            .loadUrlInTab(
                                url,
                                enableTab,
                                false,
                                parseTabType(intent.getStringExtra("from"))
                            )
                    }

                }
            }
            "search" -> {
                homeRoot?.getWebContainer()?.postDelayed({

                    try {
                        if (ActivityChecker.isAlive(this)) {
                            getHomeRoot()?.backToFirstPage()
                        }
                    } catch (e: Exception) {
                    }

                    // Opens search with an empty query in the compact URL bar state.
                    getHomeRoot()?.openSearch("", UrlBarLayout.UrlBarState.CompactState.COMPACT)
                }, 200)
            }
        }
    }

    /**
     * Maps the "from" extra by source name, as BrowserNavigator sends it. For example, "shortcut"
     * gives ShortcutSource. Null, empty or unknown names give OtherSource.
     */
    private fun parseTabType(sourceType: String?): TabNode.SourceType {
       return when {
            sourceType == null || sourceType == "" -> TabNode.SourceType.OtherSource.instance
            sourceType == TabNode.SourceType.ShortcutSource.instance.name -> TabNode.SourceType.ShortcutSource.instance
            sourceType == TabNode.SourceType.AllSitesSource.instance.name -> TabNode.SourceType.AllSitesSource.instance
            sourceType == TabNode.SourceType.AddressSearchSource.instance.name -> TabNode.SourceType.AddressSearchSource.instance
            sourceType == TabNode.SourceType.OneboxSource.instance.name -> TabNode.SourceType.OneboxSource.instance
            sourceType == TabNode.SourceType.InputSource.instance.name -> TabNode.SourceType.InputSource.instance
            sourceType == TabNode.SourceType.OtherSource.instance.name -> TabNode.SourceType.OtherSource.instance
            else -> TabNode.SourceType.OtherSource.instance
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    /**
     * Permission results go to the shared requester after the superclass has handled them.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionRequester.getInstance().handleResult(permissions, grantResults)
    }

    fun handleWebviewPermission(
        resultHandler: WebviewResultHandler
    ): Boolean {
        // On API 23 and up without overlay permission, the handler is kept, the settings screen
        // opens and false is returned. onActivityResult then confirms or cancels it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "No permission, please authorize", Toast.LENGTH_SHORT).show()
                pendingWebviewHandler = resultHandler
                startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    ), REQUEST_CODE_SHOW_ON_LOCK_SCREEN
                )
                return false
            }
        }
        // When the permission is already held, or below API 23, the handler is confirmed
        // synchronously and true is returned.
        resultHandler.confirm()
        return true
    }

    /**
     * REQUEST_CODE is the VPN consent screen started from VpnCallback.onAuth. RESULT_OK connects;
     * any other result disconnects and posts an auth failure event. That branch does not pass the
     * result to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                VpnAgent.getInstance(this).connect(false)
            } else {
                VpnManager.getInstance().disconnect(this)
                val authEvent = EventbusEvents.VpnConnAuthEvent()
                authEvent.authSuc = false
                BusRegistrar.post(authEvent)
            }
        } else if (requestCode == REQUEST_CODE_SHOW_ON_LOCK_SCREEN) {
            // The handler is taken and cleared first, so each one is resolved once. The permission
            // is checked again instead of using resultCode.
            val handler = pendingWebviewHandler
            pendingWebviewHandler = null
            if (handler != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Settings.canDrawOverlays(this)
            ) {
                handler.confirm()
            } else {
                handler?.cancel()
            }
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // 监听种子下载完成，满足条件时弹出评分引导
    private fun observeTorrents(): Disposable {
        // Re-emits the filtered, sorted torrent list on every change, built on an io thread and
        // delivered on the main thread. An item counts as done when it has succeeded or its
        // progress equals 1000. Finished torrents trigger the rate prompt while RateUsHelper
        // allows it; once it does not, all subscriptions are cleared, which ends this one. An
        // error ends the stream, and onStart subscribes again.
        return mainViewModel!!.observeAllTorrentsInfo()
            .subscribeOn(Schedulers.io())
            .flatMapSingle(Function<List<TorrentInfo>, SingleSource<List<TorrentListItem>>> { torrentInfos ->
                Flowable.fromIterable(torrentInfos)
                    .filter(mainViewModel?.getTorrentFilter())
                    .map(Function<TorrentInfo, TorrentListItem> { TorrentListItem(it) })
                    .sorted(mainViewModel?.getSortingComparator())
                    .toList()
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer<List<TorrentListItem?>> { torrentList ->
                    for (item in torrentList) {
                        if (item == null || (item.status != DownloadItemData.DownloadStatus.SucceededStatus && item.progress != 1000)) {
                            continue
                        }
                        if (item is TorrentInfo
                            && item.stateCode == org.pridevex.libretorrent.core.model.data.TorrentStateCode.FINISHED
                        ) {
                            Logger.d("mtest", "downloaded TorrentInfo:" + item.name)
                            if (!RateUsHelper.canShowAfterDownload()) {
                                compositeDisposable.clear()
                                return@Consumer
                            }
                            RateUsHelper.showAfterDownload(this)
                            continue
                        }
                        Logger.d("mtest", "downloaded :" + item.name)
                    }
                }, Consumer<Throwable> { it.printStackTrace() }
            )
    }

    /**
     * Subscribes only while the after-download rate prompt can still show. The interstitial ad is
     * loaded on every start except this instance's first, so the launch itself loads none.
     */
    override fun onStart() {
        super.onStart()
        if (!RateUsHelper.canShowAfterDownload()) {
            compositeDisposable.clear()
        }else {
            compositeDisposable.add(observeTorrents())
        }
        if (startedOnce) {
            loadInterstitialAd()
        } else {
            startedOnce = true
        }
    }

    protected fun isStopped(): Boolean {
        return stopped
    }

    /**
     * Stopping ends the torrent subscription and turns off VPN retry and reconnect. onResume turns
     * reconnect back on, but not retry.
     */
    override fun onStop() {
        super.onStop()
        compositeDisposable.clear()
        stopped = true
        DebugConfig.d("vpn", "VpnManager.onStop" + VpnManager.getInstance().needRetry)
        VpnManager.getInstance().needRetry=false
        VpnManager.getInstance().needReconnect=false
        homeRoot?.onHostStop()
    }

    /**
     * Called from onCreate when VpnManager says the VPN button should show.
     */
    private fun connectVpn() {
        VpnManager.getInstance().connect(this, MainActivity::class.java, false, false)
    }

    /**
     * Runs on every finish, including redirects and relaunches. After the superclass call, the
     * need-connect flag is cleared and the database provider is reset.
     */
    override fun finish() {
        super.finish()
        Prefs.putBoolean("mmkv_key_need_connect_vpn", false)
        DatabaseProvider.instance.reset()
    }

    /**
     * Wraps an existing intent in an MIntent, or installs an empty MIntent when there is none, so
     * later getIntent calls return non-null.
     */
    fun ensureMIntent() {
        if (getIntent() == null || getIntent() !is MIntent) {
            setIntent(if (getIntent() != null) MIntent(getIntent()) else MIntent())
        }
    }

    override fun setIntent(newIntent: Intent?) {
        super.setIntent(newIntent)
    }

    override fun getIntent(): Intent? {
        val hIntent = super.getIntent()
        if (hIntent != null) {
            DebugConfig.trace("201110i-MainActivity.kt-getIntent-(hIntent instanceof MIntent)->" + (hIntent is MIntent))
        }
        DebugConfig.trace("201110i-MainActivity.kt-getIntent-hIntent->$hIntent")
        return super.getIntent()
    }

    /**
     * finish runs first, so when the new instance's redirectIfNeeded looks at this one, it is
     * finishing and receives no forwarded intent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(messageEvent: EventbusEvents.RelaunchAppEvent?) {
        if (messageEvent == null) { return }
        finish()
        startActivity(getIntent()!!)
        overridePendingTransition(0, 0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(messageEvent: EventbusEvents.DownloadFileSucEvent?) {
        if (messageEvent == null) { return }
        RateUsHelper.showAfterDownload(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(messageEvent: EventbusEvents.HideVpnUiEvent?) {
        if (messageEvent == null) { return }
        if(ActivityChecker.isAlive(this)){
            homeRoot?.getVpnView()?.hide()
        }
    }

    override fun getWindow(): Window {
        val currentWindow = super.getWindow()
        return currentWindow
    }

    /**
     * When the volume-key option is on, both volume keys are consumed, so the system volume does
     * not change: up does nothing, and down opens the volume guide.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if(AppHelper.isVolumeKeyEnabled()){
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                showVolumeHint()
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    fun showVolumeHint(){
        BottomNavActivity.openVolumeGuide(this)
    }

    /**
     * The counter starts at 1 and is raised on each call while it is 30 or less, so it stops at
     * 31. Prompts appear when it reads 5, 15 or 30. A reported default of "android" gives the set
     * dialog; any other package except this app gives the fix dialog; this app itself gives none.
     */
    private fun checkDefaultBrowserPrompt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val count = Prefs.getInt("mmkv_key_default_browser_counter", 1)
            if (count == 5 || count == 15 || count == 30) {
                val defaultBrowser = DeviceInfoUtil.getDefaultBrowserPackage(BaseApplication.getInstance())
                if ("android" == defaultBrowser) {
                    SetDefaultBrowserDialog(this).show()
                } else if ("free.speedvpn.video.downloader" != defaultBrowser) {
                    FixDefaultBrowserDialog(this).show()
                }
            }
            if (count <= 30) {
                Prefs.putInt("mmkv_key_default_browser_counter", count + 1)
            }
        }
    }

    /**
     * Any error while building or loading the ad is ignored.
     */
    fun loadInterstitialAd() {
        try {
            // 加载插屏
            AdLoader.Builder(applicationContext)
                .setSourceTag(CountryCodes.getCountryCode(applicationContext))
                .setPlacement("back_frontend").build().load()
        } catch (e:Exception){

        }

    }

   /**
    * Registered for connectivity changes in onCreate. The VPN is disconnected, with reason
    * neterror logged, when it is connected and there is no active connected network, when the
    * connectivity manager is missing, or when reading the network throws SecurityException.
    */
   private inner class NetworkReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (TextUtils.equals(intent.action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                if (connectivityManager == null) {
                    if (VpnAgent.getInstance(this@MainActivity).isConnected) {
                        AnalyticsReporter.logEventWithParam("dl_vpn_disconnect_auto", "reason", "neterror")
                        VpnManager.getInstance().disconnect(this@MainActivity)
                    }
                    return
                }
                try {
                    val activeNetInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
                    if ((activeNetInfo == null || !activeNetInfo.isConnected)
                        && VpnAgent.getInstance(this@MainActivity).isConnected
                    ) {
                        AnalyticsReporter.logEventWithParam("dl_vpn_disconnect_auto", "reason", "neterror")
                        VpnManager.getInstance().disconnect(this@MainActivity)
                    }
                } catch (e: SecurityException) {
                    if (VpnAgent.getInstance(this@MainActivity).isConnected) {
                        AnalyticsReporter.logEventWithParam("dl_vpn_disconnect_auto", "reason", "neterror")
                        VpnManager.getInstance().disconnect(this@MainActivity)
                    }
                }
            }
        }
    }

    /**
     * Receives the VPN lifecycle callbacks and forwards each one to VpnManager, adding
     * notification state, the retry dialog and analytics on top. connecting is set when an attempt
     * starts and is cleared by onConnected, onDisconnected or onError. The retry and failure UI in
     * onDisconnected and onError runs only while it was set, so a later drop of an established
     * link shows none of it.
     */
    private inner class VpnCallback : VpnListener {
        /**
         * Created once and reused for every later failure.
         */
        private var retryDialog: AlertDialog? = null
        private var connecting = false
        private fun logVpn(message: String?) {
            DebugConfig.d("vpn", "201215r-VPN Demo$message")
        }

        /**
         * The consent screen starts only while the activity is not stopped, and its result returns
         * to onActivityResult under REQUEST_CODE. VpnManager is told in either case.
         */
        override fun onAuth(intent: Intent) {
            logVpn("VPN onAuth")
            if (!isStopped()) {
                startActivityForResult(intent, REQUEST_CODE)
            }
            VpnManager.getInstance().onAuth(intent)
        }

        override fun onConnecting(currentServer: VpnServer) {
            logVpn("VPN onConnecting to $currentServer-currentNode.isSetting->${currentServer.isSetting}\n")
            connecting = true
            isSetting= currentServer.isSetting
            VpnManager.getInstance().onConnecting(currentServer)

            VPNNotificationManager.getInstance().notifyState(
                this@MainActivity,
                VPNStateEnum.CONNECTING
            )
            AnalyticsFacade.setUserId("sd_vpn_connect_start")
            // Start time for the duration reported on success or on error.
            connectStartTime = System.currentTimeMillis()
        }

        private var connectStartTime:Long =0

        override fun onConnected(currentServer: VpnServer) {
            logVpn("VPN onConnected")
            if (!ActivityChecker.isAlive(this@MainActivity)) {
                return
            }
            VpnManager.getInstance().onConnected(currentServer)
            AnalyticsReporter.logEventWithParam("dl_vpn_connect_success","service",currentServer.host)
            if (getHomeRoot() != null) {
                getHomeRoot()?.onVpnConnected()
            }
            connecting = false
            if (retryDialog != null && retryDialog!!.isShowing) {
                if (retryDialog != null && retryDialog!!.isShowing) {
                    retryDialog!!.dismiss()
                }
            }

            VPNNotificationManager.getInstance().notifyState(
                this@MainActivity,
                VPNStateEnum.CONNECTED
            )
            if (RateUsHelper.canShowAfterVpnConnected()) {
                RateUsHelper.showRateUsDialog(
                    this@MainActivity, "auto", DialogInterface.OnShowListener {
                        setDialogShowing(true)
                    }, DialogInterface.OnDismissListener {
                        setDialogShowing(false)
                    }
                )
            }
            // Measured from the last onConnecting. For example, a start at 10,000 ms and a connect
            // at 12,500 ms report 2,500.
            val duration =  (System.currentTimeMillis() - connectStartTime)
            val segment = Segment().apply {
                setSegTimes(duration)
            }
            AnalyticsFacade.registerListener("sd_vpn_connect_success", segment)
        }

        override fun onDisconnected(currentNode: VpnServer) {
            logVpn("VPN onDisconnected isConnecting$connecting-currentNode.isSetting->${currentNode.isSetting}\n")
            if (!VpnManager.getInstance().isManualDisconnect) {
                AnalyticsReporter.logEventWithParam("dl_vpn_connect_fail","service",currentNode.host)
            }
            uiHandler.removeCallbacks(null)
            VpnManager.getInstance().onDisconnected(currentNode)
            if (connecting) {
                connecting = false
                // Once the activity is stopped, no retry or UI is started. The notification is
                // still cancelled before returning.
                if (isStopped()) {
                    VPNNotificationManager.getInstance().cancelNotification(this@MainActivity)
                    return
                }
                // A connection started from the VPN settings path gets no retry and no failure UI.
                if (isSetting) {
                    VPNNotificationManager.getInstance().cancelNotification(this@MainActivity)
                    return
                }
                // A default-retry node reconnects at once and a two-retry node shows a toast. A
                // node with neither shows the failure dialog, unless the user disconnected
                // manually.
                if (currentNode.isDefautretry) {
                    VpnManager.getInstance().connect(
                        this@MainActivity,
                        MainActivity::class.java,
                        false,
                        false
                    )
                }
                if (!currentNode.isTwoRetryConnect && !currentNode.isDefautretry && !VpnManager.getInstance().isManualDisconnect) {
                        if (retryDialog == null) {
                            retryDialog = SpnDialogHelper.createManualConnectFailDialog(
                                this@MainActivity,
                                currentNode.host
                            )
                        }
                        if (!isFinishing && retryDialog?.isShowing != null) {
                            if (retryDialog != null && !retryDialog!!.isShowing) {
                                retryDialog!!.show()
                            }
                        }
                    }
                if (currentNode.isTwoRetryConnect && !VpnManager.getInstance().isManualDisconnect) {
                    ToastHelper.showMessageById(
                        BaseApplication.getContext(),
                        R.string.vpn_disconnect_tx_tip
                    )
                }
            }
            // Reached on every path except the two early returns, which cancel the notification
            // themselves.
            VPNNotificationManager.getInstance().cancelNotification(this@MainActivity)
        }

        override fun onReconnect() {
            VpnManager.getInstance().onReconnect()
        }

        /**
         * Returns 0 for every node.
         */
        override fun onPreConnected(currentNode: VpnServer): Long {
            VpnManager.getInstance().onPreConnected(currentNode)
            return 0
        }

        /**
         * tryNextServer and tryNextPort both return true after forwarding to VpnManager.
         */
        override fun tryNextServer(nextNode: VpnServer): Boolean {
            logVpn("Reconnecting to $nextNode")
            VpnManager.getInstance().tryNextServer(nextNode)
            return true
        }

        override fun tryNextPort(port: Int, proto: String): Boolean {
            logVpn("Reconnecting to $proto:$port")
            VpnManager.getInstance().dispatchTryNextPort(port, proto)
            return true
        }

        /**
         * Works like onDisconnected but without the settings check. The failure is reported with
         * its code and message whether or not an attempt was in progress.
         */
        override fun onError(errorCode: Int, errorMessage: String, currentNode: VpnServer) {
            logVpn("VPN onError $errorCode:$errorMessage" + "isConnecting" + connecting)
            AnalyticsReporter.logEventWithParam("dl_vpn_connect_fail","service",currentNode.host)
            uiHandler.removeCallbacks(null)
            VpnManager.getInstance().onError(errorCode, errorMessage, currentNode)
            if (connecting) {
                connecting = false
                if (isStopped()) {
                    return
                }
                if (currentNode.isDefautretry) {
                    VpnManager.getInstance().connect(
                        this@MainActivity,
                        MainActivity::class.java,
                        false,
                        false
                    )
                }
                if (!currentNode.isTwoRetryConnect && !currentNode.isDefautretry && !VpnManager.getInstance().isManualDisconnect) {
                        if (retryDialog == null) {
                            retryDialog = SpnDialogHelper.createManualConnectFailDialog(
                                this@MainActivity,
                                currentNode.host
                            )
                        }
                        if (!isFinishing && !retryDialog!!.isShowing) {
                            if (retryDialog != null && !retryDialog!!.isShowing) {
                                retryDialog!!.show()
                            }
                        }
                    }
                if (currentNode.isTwoRetryConnect && !VpnManager.getInstance().isManualDisconnect) {
                    ToastHelper.showMessageById(
                        BaseApplication.getContext(),
                        R.string.vpn_disconnect_tx_tip
                    )
                }
            }
            VPNNotificationManager.getInstance().cancelNotification(this@MainActivity)

            // Uses the same start time as onConnected; with no earlier onConnecting, it is
            // measured from 0.
            val duration =  (System.currentTimeMillis() - connectStartTime)
            val segment = Segment().apply {
                setSegTimes(duration)
                setErrcode(errorCode.toString())
                setAction(errorMessage)
            }
            AnalyticsFacade.registerListener("sd_vpn_connect_fail", segment)
        }

        override fun onPrepared() {
            VpnManager.getInstance().onPrepared()
        }

        override fun onRevoke(currentNode: VpnServer) {
            VpnManager.getInstance().onRevoke(currentNode)
        }

        override fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long) {
            VpnManager.getInstance().updateByteCount(inBytes, outBytes, diffIn, diffOut)
        }
    }

    companion object {
        /**
         * Set in onCreate and shared across all instances.
         */
        var appLaunched = false
        /**
         * Request code of the VPN consent screen.
         */
        private const val REQUEST_CODE = 1
        /**
         * Delay in milliseconds between region-lookup retries.
         */
        private const val REGION_RETRY_DELAY = 5000L
        /**
         * Request code of the overlay permission settings screen.
         */
        const val REQUEST_CODE_SHOW_ON_LOCK_SCREEN = 103

    }
}
