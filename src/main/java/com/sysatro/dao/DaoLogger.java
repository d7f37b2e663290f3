/*
 * Singleton that writes dao log messages through android.util.Log under the tag cnDAO, at debug,
 * warn and error levels, optionally with a throwable; each method returns Log's own int result.
 */
package com.sysatro.dao;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class DaoLogger {

    /**
     * These match android.util.Log's priority values, from VERBOSE 2 to ASSERT 7.
     */
    private static final int VERBOSE = 2;
    private static final int DEBUG = 3;
    private static final int INFO = 4;
    private static final int WARN = 5;
    private static final int ERROR = 6;
    private static final int ASSERT = 7;

    public static final DaoLogger INSTANCE;
    private static String TAG;

    private DaoLogger() {}

    static {
        TAG = "cnDAO";
        INSTANCE = new DaoLogger();
        TAG = "cnDAO";
    }

    public final int debug(final String msg) {
        Intrinsics.checkParameterIsNotNull(msg, "msg");
        return Log.d(TAG, msg);
    }

    public final int warn(final String msg) {
        Intrinsics.checkParameterIsNotNull(msg, "msg");
        return Log.w(TAG, msg);
    }

    public final int warnWithCause(final String msg, final Throwable th) {
        Intrinsics.checkParameterIsNotNull(msg, "msg");
        Intrinsics.checkParameterIsNotNull(th, "th");
        return Log.w(TAG, msg, th);
    }

    public final int errorWithCause(final String msg, final Throwable th) {
        Intrinsics.checkParameterIsNotNull(msg, "msg");
        Intrinsics.checkParameterIsNotNull(th, "th");
        return Log.e(TAG, msg, th);
    }
}
