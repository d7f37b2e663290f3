package com.syrenor.process

import android.content.Context
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager

object AppInfo {

    val versionName: String
        get() = "1.0.2.1001"

    // the device id is read, but an empty string is always returned
    private val imeiLazy: Lazy<String> = lazy {
        try {
            // An exception here, such as a denied permission, is printed and not rethrown.
            val tm = AppContextHolder.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

             tm.deviceId
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ""
    }

    // the mac address is read, but the default value is always returned
    private val macLazy: Lazy<String> = lazy {
        try {
            val wifiManager =
                AppContextHolder.getContext().getSystemService(Context.WIFI_SERVICE) as WifiManager

            wifiManager.connectionInfo?.macAddress
        } catch (e: Exception) {
            e.printStackTrace()
        }
        "TX_DEFAULT_MAC"
    }

    private var cachedImei = ""

    private var cachedMac = ""


}
