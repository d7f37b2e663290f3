package com.badlogic.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * Debug logging behind one switch, l: while it is off nothing is logged and a LogProvider's text is
 * never built. cbg marks a release build.
 */
public class LogUtils {
    private static final String TAG = "ALog";

    /** True in a release build. */
    public static boolean cbg = true;
    /** Logging on. */
    public static boolean l = false;

    /**
     * Supplies a log line only when it is going to be written.
     */
    public interface LogProvider {
        String log();
    }

    public interface LogMessage extends LogProvider {
    }

    public static void L(String tag, String msg) {
        if (l && !TextUtils.isEmpty(msg)) {
            Log.d(tag, msg);
        }
    }

    public static void fE(String msg) {
        if (l && !TextUtils.isEmpty(msg)) {
            Log.e(TAG, msg);
        }
    }

    public static void log(String msg) {
        L(TAG, msg);
    }

    public static void log(LogProvider provider) {
        if (l && provider != null) {
            L(TAG, provider.log());
        }
    }

    public static void logLazy(LogProvider provider) {
        log(provider);
    }

    public static void d(String msg) {
        L(TAG, msg);
    }

    public static void d(String tag, String msg) {
        L(tag, msg);
    }

    public static void debug(String msg) {
        L(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        L(tag, msg);
    }

    public static void debugLog(String msg) {
        L(TAG, msg);
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        if (l && !TextUtils.isEmpty(msg)) {
            Log.i(tag, msg);
        }
    }

    public static void logInfo(String msg) {
        info(TAG, msg);
    }

    public static void verbose(String msg) {
        if (l && !TextUtils.isEmpty(msg)) {
            Log.v(TAG, msg);
        }
    }

    public static void warn(String msg) {
        if (l && !TextUtils.isEmpty(msg)) {
            Log.w(TAG, msg);
        }
    }

    /**
     * The line is followed by the caller's class, method and line number.
     */
    public static void trace(String msg) {
        if (l) {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            int i = 1;
            while (i < stack.length && LogUtils.class.getName().equals(stack[i].getClassName())) {
                i++;
            }
            StackTraceElement caller = i < stack.length ? stack[i] : null;
            L(TAG, caller == null ? msg : msg + " @" + caller.getClassName() + "." + caller.getMethodName() + "(" + caller.getLineNumber() + ")");
        }
    }

    public static void logTrace(String msg) {
        trace(msg);
    }

    /**
     * Marks the screen a line was logged on.
     */
    public static void recordScreen(String screen) {
        L(TAG, "screen: " + screen);
    }
}
