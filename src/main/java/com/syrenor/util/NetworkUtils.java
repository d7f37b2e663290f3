/*
 * Classifies the active network from ConnectivityManager as a Wi-Fi, mobile or no-network NetType
 * singleton.
 */
package com.syrenor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrenor.spn.event.AppPreferences;

public class NetworkUtils {
    public static AppPreferences.NetType getNetworkType(Context context) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service and a missing active network both count as NoNetwork.
            if (connectivity == null) {
                return AppPreferences.NetType.NoNetwork.INSTANCE;
            } else {
                NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                if (networkInfo == null) {
                    return AppPreferences.NetType.NoNetwork.INSTANCE;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return AppPreferences.NetType.WifiNetwork.INSTANCE;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return AppPreferences.NetType.MobileNetwork.INSTANCE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for active networks that are neither TYPE_WIFI nor TYPE_MOBILE, such as
        // Ethernet, and after exceptions.
        return AppPreferences.NetType.NoNetwork.INSTANCE;
    }
}
