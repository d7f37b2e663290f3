/*
 * Reports whether a package is installed: the package lookup throws NameNotFoundException for an
 * unknown name, which becomes false.
 */
package us.zaltemex.common.cache;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
