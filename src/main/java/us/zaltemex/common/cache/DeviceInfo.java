/*
 * Exposes device and locale facts: the lowercased model, the configuration's language and country,
 * whether the app is debuggable, and whether the SIM country points to China. A device is
 * whitelisted when it is one exact debuggable test model and build, or when a stored preference
 * switch is on. isChinaSim reports false for any whitelisted device.
 */
package us.zaltemex.common.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class DeviceInfo {
    /**
     * These values are lowercased once, when the class loads.
     */
    private static final String PRODUCT = Build.PRODUCT.toLowerCase();
    private static final String BRAND = Build.BRAND.toLowerCase();
    private static final String MODEL = Build.MODEL.toLowerCase();
    private static final String MANUFACTURER = Build.MANUFACTURER.toLowerCase();
    private static final String DISPLAY = Build.DISPLAY.toLowerCase();

    public static String getModel() {
        return MODEL;
    }

    public static String getLanguage(Context ctx) {
        // Returns the language code of the current configuration's locale, for example "en".
        return ctx.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getCountryCode(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        return locale.getCountry();
    }


    public static boolean isWhitelistedDevice(Context context) {
        // A specific debuggable test device, or the switch stored in preferences
        boolean isTestDevice = false;

        // This local MODEL hides the lowercased constant, so the comparison uses Build.MODEL in
        // its original case.
        String MODEL = Build.MODEL;
        if (isDebuggable(context) && "V1963A".equals(MODEL) && "vivo/PD1963/PD1963:10/QP1A.190711.020/compiler11201606:user/release-keys".equals(Build.FINGERPRINT)) {
            isTestDevice = true;
        }


        // The preference lookup defaults to false when the key was never stored.
        return isTestDevice
                || Prefs.getBoolean("china_lp_switch_key", false);
    }


    /**
     * True when the SIM country ISO contains "cn", compared in lowercase. An empty or missing ISO,
     * or no TelephonyManager, gives false.
     */
    public static boolean isChinaSim(Context context) {
        if (isWhitelistedDevice(context)) {
            DebugLog.debug("telManager", "telManager isAddWhite ");
            return false;
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null
                && !TextUtils.isEmpty(manager.getSimCountryIso()) && manager.getSimCountryIso().toLowerCase().contains("cn")) {
            DebugLog.debug("telManager", "telManager contains cn ");
            return true;
        } else {
            DebugLog.debug("telManager", "telManager no contains cn ");
        }
        return false;
    }


    /**
     * Reads FLAG_DEBUGGABLE from the app's own ApplicationInfo. Any failure, such as the package
     * lookup throwing, gives false.
     */
    public static boolean isDebuggable(Context context) {
        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (pi != null) {
                return 0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
