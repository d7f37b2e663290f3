/*
 * Shows a bottom-anchored dialog that lists the VPN servers returned by VpnManager, lets the user
 * connect to one, and always appends one more row that closes the menu and expands the home panel.
 * The server list is read once when the dialog is constructed, and the rows are built in onCreate
 * through init and populateMenu. Each server row carries its VpnInfo as the view tag, so the click
 * handler reads it back from the view and hands it to connectVpn. Rows fade in and slide up one
 * after another, and show() moves the window only after super.show() has run.
 */
package com.syrenor.spn.home

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import co.melvono.lib.strongswan.VpnAgent

import com.syrenor.util.DisplayUtils
import com.syrenor.process.MainActivity
import com.syrenor.spn.browser.BrowserEventReporter
import com.syrenor.spn.ui.CustomDialog
import com.syrenor.spn.ui.ToastHelper
import com.syrenor.spn.vpn.VpnInfo
import com.syrenor.spn.vpn.VpnManager
import com.common.unit.ui.NetworkUtil
import com.bumptech.glide.Glide
import com.calmeto.main.start.VpnSettingActivity
import com.calmeto.main.util2.ResourceUtil

import free.speedvpn.video.downloader.R

import java.util.ArrayList

class VpnPopupMenu(
    private val mActivity: Activity
) : CustomDialog(mActivity, R.style.menu_dialog_theme), View.OnClickListener {

    private lateinit var menuRoot: LinearLayout
    private lateinit var itemViews: List<View>
    private var dialogWindow: Window? = null
    /**
     * Read once at construction. Reopening the same dialog reuses this list instead of reading the
     * server list again.
     */
    private var vpnList: List<VpnInfo>?

    init {
        vpnList = VpnManager.getInstance().getServerList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_menu_vpn)
        dialogWindow = window
        init()
    }

    fun init() {
        itemViews = ArrayList()
        menuRoot = findViewById(R.id.ll_menu_root)
        populateMenu()
    }

    private fun populateMenu() {
        // Base offset in milliseconds. Each row adds 20 before it animates, so with two servers
        // the rows start at 260 and 280 ms and the last row at 300 ms.
        var delay = 240
        val data = vpnList
        if (data != null) {
            if (data.isNotEmpty()) {
                for (item in data) {
                    val itemView =
                        LayoutInflater.from(context).inflate(R.layout.item_menu_vpn, null)
                    // The click listener reads the VpnInfo back from the tag rather than from the
                    // loop variable.
                    itemView.tag = item
                    val textView: TextView = itemView.findViewById(R.id.tv_name)
                    val imageView = itemView.findViewById<ImageView>(R.id.iv_icon)
                    bindItem(textView, item.city, imageView, item.icon)
                    itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            dismiss()
                            val item = v.tag as VpnInfo
                            connectVpn(item)
                        }
                    })
                    addView(itemView)
                    delay += 20
                    playEntryAnimation(itemView, delay.toLong(), 0f, 0f, 0.3f, 0f)
                }
            } else {
                // With no servers to show, a fetch-and-connect starts at once while the dialog
                // still opens with only the last row in it.
                VpnManager.getInstance().fetchAndConnect(mActivity, null)
            }

        } else {
            VpnManager.getInstance().fetchAndConnect(mActivity, null)
        }


        // This extra row is added whatever the server list holds. It is never given a name or icon
        // here, so it keeps whatever item_menu_vpn defines.
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_menu_vpn, null)
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss();
                // The cast assumes the dialog was created from MainActivity; any other Activity
                // would throw here.
                val homeRoot = (mActivity as MainActivity).getHomeRoot()
                if (homeRoot != null) {
                    homeRoot.expandPanel(false)
                }
                BrowserEventReporter.reportVpnListClick("back")
            }
        })
        addView(itemView)
        delay += 20
        playEntryAnimation(itemView, delay.toLong(), 0f, 0f, 0.3f, 0f)
    }

    private fun connectVpn(item: VpnInfo) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastHelper.showMessage(context, ResourceUtil.getString(R.string.net_desc))
            return
        }
        val vpnAgent: VpnAgent = VpnAgent.getInstance(context)
        val isConnected: Boolean = vpnAgent.isConnected()
        // Set before the same-server check, so it is updated even when the click ends up changing
        // nothing.
        VpnManager.getInstance().autoReconnect = isConnected
        if (isConnected) {
            // 已连接到同一服务器，无需切换
            if (item.hostIp == VpnManager.currentServer.hostIp) {
                return
            }
            // An existing tunnel is torn down before startVpn begins the new one.
            VpnManager.getInstance().disconnect(context)
        }
        BrowserEventReporter.reportVpnListClick("change")
        VpnManager.getInstance().startVpn(
            mActivity,
            VpnSettingActivity::class.java,
            item,
            true,
            false,
            false
        );
    }


    private fun addView(view: View) {
        // Every row spans the menu width and is a fixed 40dp tall.
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DisplayUtils.dpToPx(context, 40f)
        )
        menuRoot.addView(view, params)
    }

    private fun bindItem(textView: TextView, title: String, imageView: ImageView, url: String) {
        textView.setText(title)
        // The same drawable is used while loading and on a failed load, so a bad icon URL still
        // shows an icon.
        Glide.with(context).load(url).placeholder(R.drawable.ic_icon_vpn_connected).error(R.drawable.ic_icon_vpn_connected).into(imageView)
    }

    override fun onClick(v: View) {
        dismiss()
    }

    override fun show() {
        super.show()
        val window: Window? = dialogWindow
        if (window != null) {
            // Clears the dimming that the dialog theme would otherwise draw behind the window.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            // 设置窗口位置
            val layoutParams = window.attributes
            // With BOTTOM|START gravity, x and y are offsets from the bottom-left corner. The menu
            // sits 16dp from the left edge and 66dp above the bottom.
            layoutParams.gravity = Gravity.BOTTOM or Gravity.START
            layoutParams.x = DisplayUtils.dpToPx(mActivity, 16f)
            layoutParams.y = DisplayUtils.dpToPx(mActivity, 66f)
            window.attributes = layoutParams
        }
        BrowserEventReporter.reportVpnListShow()
    }

    /**
     * The offsets are fractions of the view's own size, so a yFrom of 0.3 starts a 40dp row 12dp
     * below its place.
     */
    private fun playEntryAnimation(
        itemView: View,
        delay: Long,
        xFrom: Float,
        xTo: Float,
        yFrom: Float,
        yTo: Float
    ) {
        val set = AnimationSet(true)
        val alphaAnim = AlphaAnimation(0f, 1f)
        alphaAnim.interpolator = DecelerateInterpolator()
        alphaAnim.duration = 400L
        // Both animations share the same start offset. The alpha runs 400 ms and the slide 300 ms,
        // so the row has stopped moving before it is fully opaque.
        alphaAnim.startOffset = delay

        val translateAnim = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            xFrom,
            Animation.RELATIVE_TO_SELF,
            xTo,
            Animation.RELATIVE_TO_SELF,
            yFrom,
            Animation.RELATIVE_TO_SELF,
            yTo
        )

        translateAnim.duration = 300L
        translateAnim.startOffset = delay
        translateAnim.interpolator = DecelerateInterpolator()
        set.addAnimation(alphaAnim)
        set.addAnimation(translateAnim)
        itemView.startAnimation(set)
    }

}
