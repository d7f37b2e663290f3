/*
 * Reads device identifiers: the build serial, the Android ID and the Wi-Fi MAC address. Each
 * public method catches Throwable around the platform calls and returns "" on failure, so callers
 * get a string rather than an exception. The first two otherwise return whatever value the
 * platform supplies.
 */
package us.zaltemex.common.cache;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceIds {
    private static byte[] mBuffer = new byte[1024];

    public static String getSerial(Context context) {
        String serial = "";
        try {
            serial = Build.SERIAL;
        } catch (Throwable e) {
        }
        return serial;
    }

    public static String getAndroidId(Context context) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
        }
        return androidId;
    }

    public static String getWifiMacAddress(Context context) {
        try {
            final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // With Wi-Fi off, or with no WifiManager, the method returns "" without reading any
            // address.
            if (manager != null && manager.isWifiEnabled()) {
                // Below API 23 the address comes from WifiInfo. From API 23 on it is read from the
                // network interfaces instead.
                if (Build.VERSION.SDK_INT < 23) {
                    WifiInfo wifiInfo = manager.getConnectionInfo();
                    return wifiInfo.getMacAddress();
                } else {
                    return getMacFromInterfaces();
                }
            }
        } catch (Throwable e) {
        }
        return "";
    }

    /**
     * Walks the network interfaces and returns the address of the one named wlan0, formatted as
     * colon-separated uppercase hex. It returns "" if no interface has that name or if listing the
     * interfaces throws SocketException.
     */
    private static String getMacFromInterfaces() {
        try {
            Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            while (interfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface = interfaceEnumeration.nextElement();
                byte[] addr = networkInterface.getHardwareAddress();
                if (addr == null || addr.length == 0) {
                    continue;
                }
                StringBuilder buf = new StringBuilder();
                for (byte b : addr) {
                    // Each byte becomes two hex digits and a colon. For example, bytes 0x0A and
                    // 0xFF give "0A:FF:", and the trailing colon is then removed.
                    buf.append(String.format("%02X:", b));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                String result = buf.toString();
                if (TextUtils.equals(networkInterface.getName(), "wlan0")) {
                    return result;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }
}
