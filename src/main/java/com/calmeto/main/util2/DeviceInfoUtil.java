package com.calmeto.main.util2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * 该类用于获取设备相关信息：
 * mid：是由 业务id + android id + 设备序列号 组成
 * 业务id：获取设备的imei，若imei为空，再获取mac地址，若mac地址也为空，就使用默认业务id
 * android id：android设备的 android_id
 * 设备序列号：读取 系统属性 ro.serialno
 */

public class DeviceInfoUtil {
    public static int retryCount = 0;
    public static int loadCount = 0;
    private static String midValue = "";
    private static String cidValue = "";
    private static volatile Properties properties;
    public static String defaultBrowserUrl = "http://set_default_browser";
    static boolean loaded = false;

    /**
     * 计算哈希指纹，得到设备mid，由 业务id + android id + 设备序列号 组成
     */
    public static String getMid(Context context) {
        String mid = "";
        try {
            String channelId = getChannelIdOrDefault(context);
            String androidId = getAndroidId(context);
            String serialNo = getSerialNo();
            mid = HashUtil.hashMd5(channelId + androidId + serialNo);
        } catch (Throwable e) {
            mid = "default_mid";
        }

        return mid;
    }

    /**
     * 获取设备Id：
     * 如果没有权限则取默认Id
     * 有权限则取设备ID（也就是imei），此时若拿不到ID则先取mac地址再取默认Id
     */
    public static String getChannelIdOrDefault(Context context) {
        String channelId = null;
        if (context != null) {
            channelId = getImei(context);
            if (TextUtils.isEmpty(channelId)) {
                channelId = getMacAddress(context);
            }
        }
        if (TextUtils.isEmpty(channelId)) {
            channelId = "default";
        }

        return channelId;
    }

    /**
     * 获取IMEI，无权限则返回null
     */
    public static String getImei(Context context) {
        return PhoneInfoUtil.getDeviceId(context);
    }

    /**
     * 获取mac地址，获取不到或捕获异常时返回null
     */
    public static String getMacAddress(Context context) {
        String macAddress = null;
        try {
            if (context != null) {
                WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiMgr != null) {
                    WifiInfo info = wifiMgr.getConnectionInfo();
                    if (info != null) {
                        macAddress = info.getMacAddress();
                    }
                }
            }
        } catch (Exception | Error e) {
        }

        return macAddress;
    }

    public static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 反射调用android.os.SystemProperties获取系统属性（例如：ro.serialno）
     */
    public static String getSerialNo() {
        String serialNo = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serialNo = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
        }

        return serialNo;
    }

    /**
     * 获取渠道id，优先使用已缓存的值
     *
     * @param context
     * @param recall  为true时重新从conf读取且不写入缓存
     */
    public static String getChannel(Context context, boolean recall) {
        String channel = (String) PreferenceUtil.getValue(context, "channel_id", "");
        if (!TextUtils.isEmpty(channel) && !recall) {
            return channel;
        }
        String cid = getCidFromConf(context);
        if (cid != null && !recall) {
            PreferenceUtil.putValue(context, "channel_id", cid);
        }
        return cid;
    }

    private static String getCidFromConf(Context context) {
        String cid = getConfValue(context, "cid");
        if (!TextUtils.isEmpty(cid) && cid.contains("\u0000")) {
            cid = cid.replace("\u0000", "");
        }

        return cid;
    }


    private static String getConfValue(Context context, String key) {
        if (properties == null) {
            synchronized (DeviceInfoUtil.class) {
                if (properties == null) {
                    properties = loadConfProperties(context, "conf");
                }
            }
        }
        String value = properties.getProperty(key, "");
        return value;
    }

    private static Properties loadConfProperties(Context context, String confName) {
        InputStream input = null;
        Properties properties = new Properties();
        try {
            input = context.getResources().getAssets().open(confName);
            properties.load(input);
        } catch (Exception | Error e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }

        return properties;
    }

    public static String getDefaultBrowserPackage(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(defaultBrowserUrl));
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        String defaultBrowserPackageName = null;
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            defaultBrowserPackageName = resolveInfo.activityInfo.packageName;
        }

        return defaultBrowserPackageName;
    }
}
