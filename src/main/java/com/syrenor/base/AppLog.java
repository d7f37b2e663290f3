/*
 * Forwards debug, info, warning and error messages to android.util.Log under the given tag.
 */
package com.syrenor.base;

import android.util.Log;

/**
 * The app's log calls, handed on to android.util.Log.
 */
public final class AppLog {
    private AppLog() {
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
