/*
 * Checks whether a package is installed; any lookup failure, including an unknown name, gives
 * false.
 */
package com.syrenor.util;

import android.content.Context;

public class PackageUtils {
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
