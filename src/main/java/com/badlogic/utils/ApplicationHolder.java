package com.badlogic.utils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import us.zaltemex.common.a.BaseApplication;

/**
 * The running Application, and the storage permission check.
 */
public class ApplicationHolder {
    public static Application application = BaseApplication.getInstance();

    public static Application getApplication() {
        if (application == null) {
            application = BaseApplication.getInstance();
        }
        return application;
    }

    /**
     * True when the app may read external storage.
     */
    public static boolean hasStoragePermission(Context context) {
        return context != null && context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called first in an activity's onCreate: notes the activity being created in the trace log.
     */
    public static void traceOnCreate() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 1) {
            LogUtils.trace("onCreate " + stack[1].getClassName());
        }
    }
}
