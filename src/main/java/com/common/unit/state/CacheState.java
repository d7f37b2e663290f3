/*
 * Logs an error under one fixed tag, joining message and detail with a space.
 */
package com.common.unit.state;

import android.util.Log;

public class CacheState {
    private static final String TAG = "CacheState";

    public static void logError(String message, String detail) {
        Log.e(TAG, message + " " + detail);
    }
}
