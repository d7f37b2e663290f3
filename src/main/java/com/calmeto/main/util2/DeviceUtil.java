/*
 * Returns the device model name reported by Android's Build class.
 */
package com.calmeto.main.util2;

import android.os.Build;

public class DeviceUtil {
    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
