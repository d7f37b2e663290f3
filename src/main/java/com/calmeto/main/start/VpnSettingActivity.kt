/*
 * Shows a pull-to-refresh list of VPN servers and lets the user pick automatic selection or one
 * specific server. Each fetch goes through ServerApi and is handed to VpnManager, which parses it,
 * holds the server list and picks a best server. MAdapter then renders row 0 as the automatic
 * choice, row 1 as a header, and the servers after that. A click on a row updates the auto-link
 * preference, disconnects a running tunnel if the target differs, and posts a VpnStartLinkEvent on
 * the bus. On destroy the current choice is posted as a VpnLinkEvent so other screens can show it.
 */
package com.calmeto.main.start

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.melvono.lib.strongswan.VpnAgent

import com.syrenor.process.AnalyticsFacade
import com.syrenor.spn.vpn.VpnInfo
import com.syrenor.spn.vpn.VpnManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.common.unit.AppHelper
import com.common.unit.DebugConfig
import com.common.unit.GuardedHandler
import com.common.unit.net.GsonRequestCallback
import com.common.unit.ui.BusRegistrar
import com.common.unit.ui.ResUtils
import com.common.unit.ui.ToastUtil
import com.calmeto.main.home.bean.EventbusEvents
import com.calmeto.main.request.ServerApi

import free.speedvpn.video.downloader.R

import us.zaltemex.common.cache.Prefs

class VpnSettingActivity : MusicFloatActivity() {
    /**
     * Taken from VpnManager after each successful response; while null the adapter reports zero
     * rows, so nothing is shown until the first fetch succeeds.
     */
    private var vpnList: List<VpnInfo?>? = null
    private var mAdapter: MAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Check and empty-radio icons, assigned in MAdapter's init, so the adapter must be built
     * before any row is bound.
     */
    private var connectedImg: Drawable? = null
    private var disconnectImg: Drawable? = null
    /**
     * Green round background for the bt mark label, built in initViews before the adapter exists,
     * because view holders read it in their init.
     */
    private var bigImg: Drawable? = null
    private var vpnLinkInfo: VpnInfo? = null
    private val selectHandler = GuardedHandler(true)
    /**
     * Network callbacks are posted through this handler, and onDestroy clears its queue so a late
     * response does not touch a finished activity.
     */
    private val guardedHandler = GuardedHandler(true)
    /**
     * 5 dp and 8 dp converted to pixels once with the application context; they are passed as the
     * padding of the round drawables.
     */
    private var smallPadding: Int = AppHelper.dpToPx(AppHelper.getApplication(), 5f)
    private var bigPadding: Int = AppHelper.dpToPx(AppHelper.getApplication(), 8f)
    /**
     * Tunnel state read from VpnAgent in initViews and read again on every row click, so a click
     * acts on the live state.
     */
    private var hasLinked = false
    /**
     * The spinner is turned on before the first fetch so the list shows loading until
     * fetchVpnInfo's callback or its offline branch turns it off.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activ_vpn_setting)
        configureStatusBar()
        initViews()
        findViewById<SwipeRefreshLayout>(R.id.rvBarRefresh).isRefreshing = true
        fetchVpnInfo()
        AnalyticsFacade.setUserId("sd_vpn_serverList_show")
    }

    private fun configureStatusBar() {
        // From M on, content is laid out under a transparent status bar and the gradient header
        // drawn in initViews shows through it; before M the bar is given a solid colour instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window: Window = this.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE) or (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        } else {
            val window: Window = this.window
            window.statusBarColor = 0xffffcb00.toInt()
        }
    }

    private fun initViews() {
        // Auto-reconnect is enabled only when a tunnel is already up at the moment the screen
        // opens.
        hasLinked = VpnAgent.getInstance(this).isConnected
        VpnManager.getInstance().autoReconnect = hasLinked
        DebugConfig.log("201215r-VpnSettingActivity-initView-vpnLinked->$hasLinked")
        // Auto-link defaults to true when nothing is stored; the stored ip is read under
        // VpnManager's vpnLineKey and becomes an empty string when absent.
        VpnManager.isAutoLink = Prefs.getBoolean("MMKV_KEY_VPN_AUTO", true)
        VpnManager.autoLinkIp = Prefs.getString(VpnManager.getInstance().vpnLineKey, "")
        bigImg = AppHelper.createRoundDrawable(0xff00c853.toInt(), bigPadding)
        val colors = intArrayOf(0xffffcb00.toInt(), 0xffff5500.toInt())
        val gd = GradientDrawable(GradientDrawable.Orientation.TL_BR, colors)
        gd.shape = GradientDrawable.RECTANGLE
        findViewById<FrameLayout>(R.id.topStatusbg).background = gd
        val statusBarHeight: Int = AppHelper.getStatusBarHeight(this)
        val lp: ViewGroup.LayoutParams = findViewById<FrameLayout>(R.id.topStatusbg).layoutParams
        // The header background covers the status bar plus a 56 dp bar, e.g. a 24 px status bar at
        // density 2 gives 24 + 112 = 136 px.
        lp.height = statusBarHeight + AppHelper.dpToPx(this, 56f)
        // MAdapter's init fills connectedImg and disconnectImg, so it has to run before the
        // RecyclerView binds any rows.
        mAdapter = MAdapter(this)
        layoutManager = LinearLayoutManager(this)
        layoutManager!!.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.rvBar).adapter = mAdapter
        findViewById<RecyclerView>(R.id.rvBar).layoutManager = layoutManager
        // Pull-to-refresh and the retry button both restart fetchVpnInfo; retry hides the error
        // layout first so only the spinner is visible during the request.
        findViewById<SwipeRefreshLayout>(R.id.rvBarRefresh).setOnRefreshListener {
            findViewById<SwipeRefreshLayout>(R.id.rvBarRefresh).isRefreshing = true
            fetchVpnInfo()
        }
        findViewById<ImageView>(R.id.topBack).setOnClickListener { finish() }
        findViewById<RelativeLayout>(R.id.error_layout).visibility = View.GONE
        findViewById<TextView>(R.id.error_tv_retry_action).setOnClickListener {
            findViewById<RelativeLayout>(R.id.error_layout).visibility = View.GONE
            findViewById<SwipeRefreshLayout>(R.id.rvBarRefresh).isRefreshing = true
            fetchVpnInfo()
        }
        DebugConfig.log("201215r-VpnSettingActivity-initView-rvBarRefresh.isEnabled->${findViewById<SwipeRefreshLayout>(R.id.rvBarRefresh).isEnabled()}")
    }

    private fun fetchVpnInfo() {
        DebugConfig.log("201215r-VpnSettingActivity-getVpnInfo-01-isNetworkAvailable->" + AppHelper.isNetworkAvailable(DvbApplication.getContext()))
        // No request is made while offline; a toast is shown, the spinner stops and the error layout appears.
        if (!AppHelper.isNetworkAvailable(DvbApplication.getContext())) {
            ToastUtil.show(DvbApplication.getContext(), R.string.vpn_disconnect_tx_tip)
            findViewById<SwipeRefreshLayout>(R.id.rvBarRefresh).isRefreshing = false
            findViewById<RelativeLayout>(R.id.error_layout).visibility = View.VISIBLE
            return
        }
        // Both callbacks hand their work to guardedHandler rather than touching views directly.
        ServerApi.requestVpnInfo(object : GsonRequestCallback() {
            override fun onResponse(response: String) {
                DebugConfig.log("201215r-VpnSettingActivity-getVpnInfo-onResponse-response->$response")
                guardedHandler.post(object : Runnable {
                    override fun run() {
                        // setInfo must run before serverList is read, because it is the step that
                        // fills the list from the raw response.
                        VpnManager.getInstance().setInfo(response)
                        vpnList = VpnManager.getInstance().serverList
                        // If picking the best server throws, the exception is swallowed and the
                        // previous autoLinkServer and autoLinkIp stay in place while the list
                        // still refreshes.
                        try {
                            val bestServer : VpnInfo? = VpnManager.selectBestServer(vpnList)
                            VpnManager.autoLinkServer =  bestServer
                            // A null best server stores an empty ip, the same as nothing stored.
                            VpnManager.autoLinkIp =bestServer?.hostIp ?: ""
                        } catch (ignored: Exception) {
                        }
                        findViewById<SwipeRefreshLayout>(R.id.rvBarRefresh).isRefreshing=false
                        findViewById<RelativeLayout>(R.id.error_layout).visibility = View.GONE
                        DebugConfig.log("201215r-VpnSettingActivity-getVpnInfo-onResponse-vpnList?.size->" + vpnList?.size+ "-VpnManager.autoLinkIp->"+ VpnManager.autoLinkIp)
                      // A full rebind is used because the row count and every check mark can
                      // change with a new list.
                      mAdapter?.refreshAdapter()
                    }
                })
            }

            // On failure the current list is kept on screen and the error layout is shown over it.
            override fun onError(code: Int, message: String?) {
                DebugConfig.log("201215r-VpnSettingActivity-getVpnInfo-onFailure-errMsg->$message-code->$code")
                guardedHandler.post(object : Runnable {
                    override fun run() {
                        findViewById<SwipeRefreshLayout>(R.id.rvBarRefresh).isRefreshing = false
                        findViewById<RelativeLayout>(R.id.error_layout).visibility = View.VISIBLE
                    }
                })
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued callbacks are removed so a response that arrives after destroy never reaches
        // views of this activity.
        guardedHandler.setBlocked(false)
        guardedHandler.removeCallbacksAndMessages(null)
        // Auto mode takes precedence: when it is on, the auto row's labels and the best server's
        // icon are posted, and the server list is not searched.
        when {
            VpnManager.isAutoLink -> {
                val evt = EventbusEvents.VpnLinkEvent()
                evt.icon = VpnManager.autoLinkServer?.icon
                evt.name = ResUtils.getString(this, R.string.auto_title)
                evt.desc = ResUtils.getString(this, R.string.auto_link_hint)
                BusRegistrar.post(evt)
            }
            // The elvis binds tighter than the comparison, so a null list counts as size 0 and
            // this branch is skipped.
            vpnList?.size?:0 >0 -> {
                for (info in vpnList!!) {
                    // The match here is exact equality with currentHost, and only the first match
                    // is posted; if no server matches, no event is sent.
                    if (info!!.hostIp!! == VpnManager.currentHost) {
                        val evt = EventbusEvents.VpnLinkEvent()
                        evt.icon = info.icon
                        evt.name = info.city
                        evt.desc = info.desc
                        BusRegistrar.post(evt)
                        break
                    }
                }
            }
        }
    }

    /**
     * Each row's tag holds its ServerViewHolder, set in onBindViewHolder, which is how the click
     * finds both the server and its position.
     */
    val mItemClickListener: View.OnClickListener = View.OnClickListener {
        DebugConfig.log("201215r-VpnSettingActivity-clickLoadListener-01->")
        if (it.tag is VpnSettingActivity.ServerViewHolder) {
            val holder: VpnSettingActivity.ServerViewHolder? = it.tag as VpnSettingActivity.ServerViewHolder?
            vpnLinkInfo = holder?.vpnInfo
            DebugConfig.log("201215r-VpnSettingActivity-clickLoadListener-01-host_ip->${vpnLinkInfo?.hostIp}"+"-position->"+holder?.selectedPosition)
            AnalyticsFacade.setUserId("sd_vpn_serverList_connect")
            // A click is ignored while a connection attempt is running, when the clicked host
            // contains the current host.
            if (VpnManager.getInstance().isConnecting
                    && vpnLinkInfo?.hostIp != null && vpnLinkInfo?.hostIp!!.contains(VpnManager.currentHost)) {
                return@OnClickListener
            }
            val mposition = holder?.selectedPosition
            // Row 0 turns auto-link on and any other row turns it off, and the choice is stored
            // under the same key initViews reads.
            if (mposition != 0) {
                VpnManager.isAutoLink = false
                Prefs.putBoolean("MMKV_KEY_VPN_AUTO", false)
            } else {
                VpnManager.isAutoLink = true
                Prefs.putBoolean("MMKV_KEY_VPN_AUTO", true)
            }
            hasLinked = VpnAgent.getInstance(this).isConnected
            DebugConfig.log("201215r-VpnSettingActivity-clickLoadListener-vpnLinked->$hasLinked")
            // Clicking the server that is already connected only redraws the check marks; no
            // disconnect or new event happens.
            if (hasLinked && vpnLinkInfo?.hostIp == VpnManager.currentHost) {
                mAdapter?.refreshAdapter()
                return@OnClickListener
            }
            // A different target while connected first disconnects the running tunnel.
            if (hasLinked) {
                VpnManager.getInstance().disconnect(this@VpnSettingActivity)
            }
            val connEvt = EventbusEvents.VpnStartLinkEvent()
            connEvt.hVpnInfo = vpnLinkInfo
            connEvt.isDefautretry = true
            connEvt.isTwoRetryConnect = false
            // onlySetting is true when no tunnel was up before the click, so the event carries the
            // choice without a prior disconnect.
            connEvt.onlySetting = !hasLinked
            BusRegistrar.post(connEvt)
            // Rebinding moves the check mark to the new choice at once, before any connection
            // result arrives.
            mAdapter?.refreshAdapter()
        }
    }

    /**
     * Renders the list as row 0 for the auto choice, row 1 as the header and the servers from row
     * 2 on; it reads vpnList and the check icons from the outer activity.
     */
    inner class MAdapter(private val context: Context) : RecyclerView.Adapter<ServerViewHolder>() {
        private val layoutInflater: LayoutInflater

        private var smallA: Drawable? = null
        private var smallB: Drawable? = null
        private var smallC: Drawable? = null
        private var smallBlue: Drawable? = null
        private var smallOrange: Drawable? = null
        private var smallRed: Drawable? = null
        /**
         * Header rows and missing data return early, leaving the reused views as they were.
         */
        override fun onBindViewHolder(viewHolder: ServerViewHolder, position: Int) {
            viewHolder.selectedPosition = position
            // Position 0 is the automatic choice, position 1 the header; servers start at 2.
            var showInfo: VpnInfo? = null
            if (position == 0) {
                showInfo = VpnManager.autoLinkServer
            } else if (position == 1) {
                return
            } else {
                if (vpnList == null) return
                val index = position - 2
                if (index < 0) return
                showInfo = vpnList!![index]
            }
            if (vpnList == null) return
            if (showInfo == null) return
            viewHolder.vpnInfo = showInfo
            viewHolder.rootView?.tag = viewHolder
            viewHolder.selectImage?.tag = viewHolder
            // In auto mode only row 0 is checked; otherwise server rows whose hostIp contains
            // currentHost are checked and row 0 is not.
            if (VpnManager.isAutoLink) {
                if (position == 0) {
                    viewHolder.selectImage?.setImageDrawable(connectedImg)
                } else {
                    viewHolder.selectImage?.setImageDrawable(disconnectImg)
                }
            } else if (position != 0 && showInfo.hostIp!!.contains(VpnManager.currentHost)) {
                viewHolder.selectImage?.setImageDrawable(connectedImg)
            } else {
                viewHolder.selectImage?.setImageDrawable(disconnectImg)
            }
            // Load levels 1, 2 and 3 get blue, orange and red dots with their matching load icons;
            // any other value is drawn like level 1.
            when (showInfo.serverLoadInt) {
                1 -> {
                    viewHolder.front_point?.background = smallBlue
                    viewHolder.loadStateImage?.background = smallA
                }
                2 -> {
                    viewHolder.front_point?.background = smallOrange
                    viewHolder.loadStateImage?.background = smallB
                }
                3 -> {
                    viewHolder.front_point?.background = smallRed
                    viewHolder.loadStateImage?.background = smallC
                }
                else -> {
                    viewHolder.front_point?.background = smallBlue
                    viewHolder.loadStateImage?.background = smallA
                }
            }
            // Row 0 always uses the auto title and hint and hides the bt mark, even though its
            // server is a real entry with its own city and description.
            if (position == 0) {
                viewHolder.btMarkText?.visibility = View.GONE
                viewHolder.countryText?.setText(R.string.auto_title)
                viewHolder.hintText?.setText(R.string.auto_link_hint)
            } else {
                if (showInfo.isBt==1) {
                    viewHolder.btMarkText?.visibility = View.VISIBLE
                } else {
                    viewHolder.btMarkText?.visibility = View.GONE
                }
                viewHolder.countryText?.text = showInfo.city
                viewHolder.hintText?.text = showInfo.desc
            }
            // Header holders have no countryImage, so this step runs only for item rows; the icon
            // is cropped to a circle with an oval placeholder.
            viewHolder.countryImage?.let {
                Glide.with(this@VpnSettingActivity)
                        .load(showInfo.icon)
                        .apply(RequestOptions.bitmapTransform(com.bumptech.glide.load.resource.bitmap.CircleCrop()))
                        .placeholder(R.drawable.oval_bg).into(it)
            }
        }

        /**
         * The default implementation forwards to the two-argument onBindViewHolder, so payload
         * updates still rebind the whole row.
         */
        override fun onBindViewHolder(holder: ServerViewHolder, position: Int, payloads: MutableList<Any>) {
            super.onBindViewHolder(holder, position, payloads)

        }

        /**
         * Two layouts share the same holder class; the header layout is used for every view type
         * other than itemType.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerViewHolder {
            return if (viewType == itemType) {
                val convertView: View = layoutInflater.inflate(R.layout.activ_vpn_setting_item, parent, false)
                ServerViewHolder(convertView,viewType)
            } else {
                val convertView: View = layoutInflater.inflate(R.layout.activ_vpn_setting_item_b, parent, false)
                ServerViewHolder(convertView,viewType)
            }
        }


        /**
         * Two extra rows are added for the auto row and the header, e.g. 3 servers give 5 rows,
         * and positions 2 to 4 map to list indices 0 to 2.
         */
        override fun getItemCount(): Int {
            return if (vpnList != null) vpnList!!.size + 2 else 0
        }

        fun refreshAdapter() {
            DebugConfig.log("201215r-VpnSettingActivity-MAdapter-notifySelfDataSetChanged-01->")
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 1) headerType else itemType
        }

        /**
         * The check icons are tinted green for the selected state and translucent black for the
         * rest, and the three load dots are built with smallPadding.
         */
        init {
            layoutInflater = LayoutInflater.from(context)
            connectedImg = AppHelper.getTintDrawable(this.context,R.drawable.svg_ic_check_circle_full)
            connectedImg?.setTint(0xff00c853.toInt())
            disconnectImg = AppHelper.getTintDrawable(this.context,R.drawable.svg_ic_icon_radio_button_unchecked)
            disconnectImg?.setTint(0x3d000000)
            smallA = AppHelper.getDrawable(this.context,R.drawable.svg_loadstate_a)
            smallB = AppHelper.getDrawable(this.context,R.drawable.svg_loadstate_b)
            smallC = AppHelper.getDrawable(this.context,R.drawable.svg_loadstate_c)
            smallBlue = AppHelper.createRoundDrawable(0xff00e676.toInt(), smallPadding)
            smallOrange = AppHelper.createRoundDrawable(0xfff57c00.toInt(), smallPadding)
            smallRed = AppHelper.createRoundDrawable(0xffd32f2f.toInt(), smallPadding)
        }
    }

    /**
     * Item rows look up their child views and get the click listener; header rows leave every
     * reference null, so the adapter's null-safe calls skip them.
     */
    inner class ServerViewHolder(itemView: View,viewType: Int) : RecyclerView.ViewHolder(itemView) {
        var vpnInfo: VpnInfo? = null
        /**
         * Holds the adapter position of the last bind; the click listener reads it to tell the
         * auto row (0) from server rows.
         */
        var selectedPosition: Int?=-1

        var rootView: View?=null

        var front_point: View?=null
        var loadStateImage: ImageView?=null
        var countryImage: ImageView?=null
        var selectImage: ImageView?=null
        var countryText: TextView?=null
        var btMarkText: TextView?=null
        var hintText: TextView?=null

        init {
            if(viewType!=headerType){
                rootView=itemView
                    front_point= itemView.findViewById<View>(R.id.frontPoint)
                    loadStateImage= itemView.findViewById<ImageView>(R.id.loadStateImage)
                    countryImage= itemView.findViewById<ImageView>(R.id.countryImage)
                    selectImage= itemView.findViewById<ImageView>(R.id.selectImage)
                    countryText= itemView.findViewById<TextView>(R.id.countryTv)
                    btMarkText= itemView.findViewById<TextView>(R.id.btMarkTv)
                    hintText= itemView.findViewById<TextView>(R.id.hintTv)

                    // Only the row root gets the listener, so a click anywhere on the row selects
                    // its server.
                    rootView!!.setOnClickListener(mItemClickListener)
                btMarkText?.background = bigImg
            }

        }
    }

    companion object {
        // View types of the list: server rows and the header row.
        val itemType = 2
        val headerType = 1
    }
}
