package com.syrenor.process;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

/**
 * Process-wide static holders. The setters must run before getters that dereference these fields.
 */
public final class AppContextHolder {

    public static Application appContext;

    private static boolean enabledFlag = true;

    private static boolean pendingFlag = false;

    private static int maxCount = 10;

    public static AppInitializer internalContext;

    private static MainActivity mainActivity;

    public static final Application getAppContext() {
        return appContext;
    }

    public static final void setAppContext(Application application) {
        appContext = application;
    }

    public static final void setInternalContext(AppInitializer appInit) {
        internalContext = appInit;
    }

    public static final MainActivity getMainActivity() {
        return mainActivity;
    }

    public static final void setMainActivity(MainActivity mainActivity) {
        AppContextHolder.mainActivity = mainActivity;
    }

    /**
     * Throws NullPointerException if setInternalContext was never called. Returns null once the
     * referenced Activity has been collected.
     */
    public static final Activity getCurrentActivity() {
        AppInitializer ai = internalContext;
        WeakReference<Activity> ref = ai.getActivityRef();
        return ref != null ? ref.get() : null;
    }

    public static final void setEnabledFlag(boolean enabled) {
        enabledFlag = enabled;
    }

    public static final void setPendingFlag(boolean pending) {
        pendingFlag = pending;
    }

    /**
     * The flag is a lookup key; callers pass the context's hashCode. internalContext must already
     * be set.
     */
    public static final String getActivityName(int flag) {
        AppInitializer ai = internalContext;

        return (String)ai.getActivityNames().get(flag);
    }

    public static final int getMaxCount() {
        return maxCount;
    }
}
