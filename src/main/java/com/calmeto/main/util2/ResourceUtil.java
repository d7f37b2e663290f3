/*
 * Looks up a string resource through the application context, and returns an empty string instead
 * of throwing if the lookup fails.
 */
package com.calmeto.main.util2;

import android.content.Context;

import com.calmeto.main.start.DvbApplication;

public class ResourceUtil {
    public static String getString(int resId) {
        String retval = "";
        try {
            Context context = DvbApplication.getContext();
            retval = context.getResources().getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }
}
