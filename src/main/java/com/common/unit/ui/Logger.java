/*
 * Sends debug and error messages to logcat only while AppHelper reports debug mode; String.valueOf
 * turns a null message into the text null.
 */
package com.common.unit.ui;

import android.util.Log;

import com.common.unit.AppHelper;

/**
 * Logcat output, written only in debug mode.
 */
public class Logger {
    public static void d(String tag, String msg) {
        if (AppHelper.isDebugMode()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (AppHelper.isDebugMode()) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
