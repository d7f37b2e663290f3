/*
 * Builds the app's prompts: a location-permission prompt for a web origin, two VPN guide dialogs,
 * a manual VPN connect failure dialog, a confirmation before a web URL is handed to another app or
 * the dialer, and a one-time offline notice before playback. The dialog builders return their
 * dialog to the caller, who shows it. openUrlIntent shows its own MenuDialog on AppContextHolder's
 * activity, and checkWifiBeforePlay answers through its callback. The VPN dialogs report each
 * display and click through AnalyticsReporter and start connections through the VpnManager
 * singleton. Nothing is kept between calls, because each listener captures only the locals of the
 * call that built it.
 */
package com.syrenor.spn.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.PhoneNumberUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syrenor.base.permission.PermissionCallback
import com.syrenor.base.permission.PermissionHelper
import com.syrenor.util.DisplayUtils
import com.syrenor.process.AnalyticsFacade
import com.syrenor.process.AppContextHolder
import com.syrenor.process.MainActivity
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.ui.MenuDialog.CheckStyle
import com.syrenor.spn.ui.MenuDialog.MenuItem
import com.syrenor.spn.ui.MenuDialog.MenuDialogBuilder
import com.syrenor.spn.ui.MenuDialog.MenuItemCheckListener
import com.syrenor.spn.ui.MenuDialog.MenuType
import com.syrenor.spn.ui.MenuDialog.MultiCheckListener
import com.syrenor.spn.vpn.VpnManager
import com.common.unit.AnalyticsReporter
import com.common.unit.ui.ResUtils
import com.tx.webkit.GeolocationPermissions
import free.speedvpn.video.downloader.R
import us.zaltemex.common.cache.Prefs
import java.net.URISyntaxException

object SpnDialogHelper {

    fun createGeolocationPrompt(context: Activity, origin: String, callback: GeolocationPermissions.Callback): CustomDialog {
        val uri = Uri.parse(origin)
        val displayOrigin = if ("http" == uri.scheme) {
            origin.substring(7)
        } else {
            origin
        }

        val dialog = CustomDialog(context)
        dialog.setTitle(context.resources.getString(R.string.geolocation_permissions_prompt_title))
        dialog.setContentLayout(R.layout.custom_dialog_geolocation_promote)
        dialog.setCustomMargin(topMargin = DisplayUtils.dpToPx(context, 20f))

        val message = dialog.findViewById<View>(R.id.tip) as TextView
        message.text = context.resources.getString(R.string.geolocation_permissions_prompt_message1, displayOrigin)

        val checkbox = dialog.findViewById<View>(R.id.checkbox) as CheckBox
        // Starts ticked, so the choice is reported as one to remember unless the user clears it.
        checkbox.isChecked = true

        val rememberArea = dialog.findViewById<View>(R.id.remember_area)
        // Tapping anywhere on the row toggles the checkbox, not just the box itself.
        rememberArea.setOnClickListener { v -> checkbox.isChecked = !checkbox.isChecked }

        // The dialog is dismissed before the runtime request, so the answer sent to callback comes
        // from the system permission result, and the checkbox is read at that later moment.
        dialog.setConfirmButton(R.string.geolocation_permissions_prompt_allow) {
            it.dismiss()

            PermissionHelper.getInstance()
                .requestPermissions(context, arrayOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"), object : PermissionCallback {
                    override fun onGranted() {
                        callback.invoke(origin, true, checkbox.isChecked)
                    }

                    override fun onDenied(permission: String) {
                        callback.invoke(origin, false, checkbox.isChecked)
                    }
                })

        }

        // Reports a denial before dismissing, passing the current checkbox state.
        dialog.setCancelButton(R.string.geolocation_permissions_prompt_dont_allow) {
            callback.invoke(origin, false, checkbox.isChecked)
            it.dismiss()
        }

        // Reacting only to ACTION_UP reports one denial per back press rather than one each for
        // down and up. Returning false leaves the default back handling in place.
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                callback.invoke(origin, false, checkbox.isChecked)
            }
            false
        }

        return dialog
    }

    /**
     * 创建vpn指引弹窗
     */
    fun createVpnGuideDialog(
        context: Activity
    ): AlertDialog {
        // The display event is logged when the dialog is built, not when it is shown.
        AnalyticsReporter.logEvent("dl_vpn_404_diaplay")
        val builder = AlertDialog.Builder(context, R.style.dialog)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_vpn_guide, null)
        builder.setView(view)
        val dialog = builder.create()
        view.findViewById<View?>(R.id.iv_close)?.setOnClickListener {
            AnalyticsReporter.logEvent("dl_vpn_404_cancel")
            dialog.dismiss()
        }
        view.findViewById<View?>(R.id.tv_connect)?.setOnClickListener {
            AnalyticsReporter.logEvent("dl_vpn_404_connect")
            VpnManager.getInstance().connectDefault(context, MainActivity::class.java, true)
            // Stores a flag under VpnManager's usedVpnKey recording that the user started a VPN
            // from this guide.
            Prefs.putBoolean(VpnManager.getInstance().usedVpnKey, true)
            dialog.dismiss()
        }
        return dialog
    }

    /**
     * 创建vpn指引弹窗
     */
    fun createVpnGuideDialogWithText(
        context: Activity
    ): AlertDialog {
        // Same dialog as createVpnGuideDialog, except that the body text is replaced and analytics
        // user ids are also set.
        AnalyticsReporter.logEvent("dl_vpn_404_diaplay")
        val builder = AlertDialog.Builder(context, R.style.dialog)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_vpn_guide, null)
        builder.setView(view)
        // The text view id comes from another module's R class. Unlike the close and connect
        // views, this lookup has no null guard, so the inflated layout must contain that id.
        view.findViewById<TextView>(co.melvono.lib.strongswan.R.id.text)
            .setText(ResUtils.getText(context, R.string.vpn_guide))
        val dialog = builder.create()
        view.findViewById<View?>(R.id.iv_close)?.setOnClickListener {
            AnalyticsReporter.logEvent("dl_vpn_404_cancel")
            dialog.dismiss()
        }
        view.findViewById<View?>(R.id.tv_connect)?.setOnClickListener {
            AnalyticsReporter.logEvent("dl_vpn_404_connect")
            VpnManager.getInstance().connectDefault(context, MainActivity::class.java, true)
            Prefs.putBoolean(VpnManager.getInstance().usedVpnKey, true)
            dialog.dismiss()
            AnalyticsFacade.setUserId("sd_vpn_404_connect")
        }
        // Set at build time; a later tap on connect replaces this id with the connect marker.
        AnalyticsFacade.setUserId("sd_vpn_404_show")
        return dialog
    }

    fun  createManualConnectFailDialog(
        context: Activity,
        host:String
    ):AlertDialog{
        // Every event from this dialog carries the host under the "service" parameter, so failures
        // can be grouped by server.
        AnalyticsReporter.logEventWithParam("dl_vpn_connect_manual_fail", "service", host)
        val builder = AlertDialog.Builder(context, R.style.dialog)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_vpn_starterror, null)
        builder.setView(view)
        val dialog = builder.create()
        view.findViewById<View?>(R.id.cancel_tv)?.setOnClickListener {
            AnalyticsReporter.logEventWithParam("dl_vpn_connect_manual_fail_cancel", "service", host)
            dialog.dismiss()
        }
        view.findViewById<View?>(R.id.retry_tv)?.setOnClickListener {
            AnalyticsReporter.logEventWithParam("dl_vpn_connect_manual_fail_retry", "service", host)
            // Retry calls connect rather than connectDefault, and the dialog closes right after
            // the request is made.
            VpnManager.getInstance().connect(context, MainActivity::class.java, false,true)
            dialog.dismiss()
        }
        return dialog
    }

    fun openUrlIntent(context: Context, url: String) {

        var intent: Intent?
        try {
            // URLs with the "intent:" prefix are parsed with URI_INTENT_SCHEME, so their embedded
            // action, package and extras are kept. Any other URL is parsed as a plain data URI.
            if (url.startsWith("intent:")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } else {
                intent = Intent.parseUri(url, 0)
            }
        } catch (e: URISyntaxException) {
            // A malformed URL ends the call silently, with no dialog.
            return
        }
        intent?.let {
            // Adding BROWSABLE and clearing the component, on the intent and on any selector,
            // means only activities that accept browsable links can be chosen, not a component
            // named inside the URI.
            it.addCategory(Intent.CATEGORY_BROWSABLE)
            it.component = null
            it.selector?.let { selector ->
                selector.addCategory(Intent.CATEGORY_BROWSABLE)
                selector.component = null
            }
        }

        var appName: String = ""
        val resolveInfo = context.getPackageManager()
            .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (resolveInfo != null) {
            // A match of 0 is treated as having no single handler, so the "multiple apps" string
            // is shown; otherwise the resolved app's label is used. If nothing resolves, appName
            // keeps its initial value.
            if (resolveInfo.match == 0) {
                appName = context.getResources().getString(R.string.open_app_dialog_multisel)
            } else {
                appName = context.getPackageManager().getApplicationLabel(resolveInfo.activityInfo.applicationInfo).toString()
            }
        }

        val formatStr = context.getResources().getString(R.string.open_app_dialog_info)
        val contentMessage = String.format(formatStr, appName)

        var number: String = ""
        try {
            // Yields a number for dialable intents such as tel: links. Any exception here leaves
            // number at its initial value, which sends the flow to the generic open-app prompt.
            number = PhoneNumberUtils.getNumberFromIntent(intent, context)
        } catch (ex: java.lang.Exception) {
        }

        if (number.length > 0) {
            // The dialog is attached to AppContextHolder's current activity, while strings and the
            // launch use the passed context.
            MenuDialogBuilder(AppContextHolder.getActivity()).setType(MenuType.MESSAGE)
                .setTitle(context.getString(R.string.dial_from_webpage_title))
                .setMessage(number)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.dial_from_webpage_btn), object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        try {
                            // Flags the URI carried are dropped.
                            intent!!.flags = 0
                            context.startActivity(intent)
                        } catch (e: Throwable) {
                            // Any failure to start the dialer, of any Throwable type, shows the
                            // same toast.
                            ToastHelper.showMessage(context, "应用拒绝打开")
                        }
                    }

                })
                .create().show()
        } else {
            // This option lets the user decline the launch. Ticking it switches the positive
            // button to OK, and unticking it restores Open.
            val menuItemSelect = MenuItem(context.getString(R.string.open_app_exit_no_mind), false, object : MenuItemCheckListener {
                override fun onChecked(dialog: MenuDialog, isChecked: Boolean) {
                    if (isChecked) {
                        dialog.setPositiveText(
                            context.getString(R.string.ok),
                            CheckStyle.UNDESIRED
                        )
                    } else {
                        dialog.setPositiveText(
                            context.getString(R.string.open_app_dialog_button_open),
                            CheckStyle.UNDESIRED
                        )
                    }
                }

            })
            MenuDialogBuilder(AppContextHolder.getActivity()).setType(MenuType.MESSAGE_OPTION)
                .setTitle(contentMessage)
                .setCancelable(true)
                .setMessageOption(menuItemSelect)
                .setPositiveCheckButton(
                    context.getString(R.string.open_app_dialog_button_open),
                    object : MultiCheckListener {
                        override fun onMultiCheck(vararg ischecked: Boolean): Boolean {
                            try {
                                // Index 0 holds the state of the single option above. When it is
                                // ticked, nothing is launched and the button simply closes the
                                // flow.
                                if (!ischecked[0]) {
                                    // Task flags are set here and replace any flags the URI
                                    // carried.
                                    intent!!.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    context.startActivity(intent)
                                }
                            } catch (ex: java.lang.Exception) {
                                // Only a SecurityException shows a toast; any other launch
                                // exception is swallowed without feedback.
                                if (ex is SecurityException) {
                                    ToastHelper.showMessage(context, "应用拒绝打开")
                                }
                            }
                            return false
                        }

                    })
                .create().show()
        }

    }

    fun checkWifiBeforePlay(context: Context, call: (Boolean) -> Unit) {
        // The notice appears only on the first call made while the network type is NoNetwork. The
        // flag is set before the callback runs, so for example a first offline call sets the flag,
        // calls back and toasts, and later offline calls only call back.
        if (!AppPreferences.getNetworkPromptShown() && AppPreferences.getCurrentNetType() == AppPreferences.NetType.NoNetwork.INSTANCE) {
            AppPreferences.setNetworkPromptShown(true)
            // Playback is approved with true on both paths; the only difference is the toast,
            // which is shown after the callback.
            call.invoke(true)
            ToastHelper.showMessageById(context, R.string.video_play_dlg_wifi_disconnected)
            return
        }

        call.invoke(true)
    }

}
