package com.badlogic.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * Debug logging behind one switch, enabled: while it is off nothing is logged and a LogProvider's
 * text is never built. releaseBuild marks a release build.
 */
public class LogUtils {
    private static final String TAG = "ALog";

    /** True in a release build. */
    public static boolean releaseBuild = true;
    /** Logging on. */
    public static boolean enabled = false;

    /**
     * Supplies a log line only when it is going to be written.
     */
    public interface LogProvider {
        String log();
    }

    public interface LogMessage extends LogProvider {
    }

    public static void logTagged(String tag, String msg) {
        if (enabled && !TextUtils.isEmpty(msg)) {
            Log.d(tag, msg);
        }
    }

    public static void error(String msg) {
        if (enabled && !TextUtils.isEmpty(msg)) {
            Log.e(TAG, msg);
        }
    }

    public static void log(String msg) {
        logTagged(TAG, msg);
    }

    public static void log(LogProvider provider) {
        if (enabled && provider != null) {
            logTagged(TAG, provider.log());
        }
    }

    public static void logLazy(LogProvider provider) {
        log(provider);
    }

    public static void d(String msg) {
        logTagged(TAG, msg);
    }

    public static void d(String tag, String msg) {
        logTagged(tag, msg);
    }

    public static void debug(String msg) {
        logTagged(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        logTagged(tag, msg);
    }

    public static void debugLog(String msg) {
        logTagged(TAG, msg);
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled && !TextUtils.isEmpty(msg)) {
            Log.i(tag, msg);
        }
    }

    public static void logInfo(String msg) {
        info(TAG, msg);
    }

    public static void verbose(String msg) {
        if (enabled && !TextUtils.isEmpty(msg)) {
            Log.v(TAG, msg);
        }
    }

    public static void warn(String msg) {
        if (enabled && !TextUtils.isEmpty(msg)) {
            Log.w(TAG, msg);
        }
    }

    /**
     * The line is followed by the caller's class, method and line number.
     */
    public static void trace(String msg) {
        if (enabled) {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            int i = 1;
            while (i < stack.length && LogUtils.class.getName().equals(stack[i].getClassName())) {
                i++;
            }
            StackTraceElement caller = i < stack.length ? stack[i] : null;
            logTagged(TAG, caller == null ? msg : msg + " @" + caller.getClassName() + "." + caller.getMethodName() + "(" + caller.getLineNumber() + ")");
        }
    }

    public static void logTrace(String msg) {
        trace(msg);
    }

    /**
     * Marks the screen a line was logged on.
     */
    public static void recordScreen(String screen) {
        logTagged(TAG, "screen: " + screen);
    }
}
