/*
 * Reads the telephony device id only when the app holds READ_PHONE_STATE. Otherwise it returns
 * null or a default supplied by the caller.
 */
package com.calmeto.main.util2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

public class PhoneInfoUtil {

    public static boolean enabled = false;
    public static String channelNameKey = "kjj_channelName";
    public static String channelIdKey = "kjj_channelId";


    private static Map<String, Integer> counts = new HashMap<>();

    /**
     * 获取设备id：若无法获取设备id，则返回null
     */
    public static String getDeviceId(Context context) {
        return getDeviceIdOr(context, null);
    }

    /**
     * 获取设备id：若无法获取设备id，则返回指定的默认值
     */
    public static String getDeviceIdOr(Context context, String defaultDeviceId) {
        String deviceId = defaultDeviceId;
        PackageManager pm = context.getPackageManager();
        // The permission is checked against the app's own package name.
        boolean permission = (PackageManager.PERMISSION_GRANTED ==
                pm.checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()));
        if (permission) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Once the permission is granted, the default is replaced by whatever getDeviceId
            // returns, including null.
            deviceId = tm.getDeviceId();
        }

        return deviceId;
    }

}
