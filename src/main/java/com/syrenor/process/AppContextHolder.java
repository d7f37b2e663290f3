/*
 * Keeps process-wide static references to the Application, the AppInitializer and the
 * MainActivity, plus foreground/background timing, so code without its own Context can reach them.
 * Most getters here are aliases: getAppContext, getApp, getContext and getApplicationContext all
 * return the same field, and getMaxCount, positionStep and getPositionStep all return maxCount.
 * Lookups of the current activity and of activity names go through internalContext, so
 * setInternalContext must have run before them. setForeground is fed by activity start and stop
 * callbacks and keeps the three timing fields consistent with one another.
 */
package com.syrenor.process;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;

public final class AppContextHolder {

    public static Application appContext;

    private static boolean enabledFlag = true;

    private static boolean pendingFlag = false;

    /**
     * Returned by getMaxCount, positionStep and getPositionStep; nothing shown here changes it
     * from 10.
     */
    private static int maxCount = 10;

    public static AppInitializer internalContext;

    private static MainActivity mainActivity;

    public static final Application getAppContext() {
        return appContext;
    }

    public static final void init(Application application) {
        appContext = application;
    }

    public static final Application getApp() {
        return appContext;
    }

    public static final Context getContext() {
        return appContext;
    }

    public static final Context getApplicationContext() {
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

    public static final MainActivity getActivity() {
        return mainActivity;
    }

    public static final void setActivity(MainActivity mainActivity) {
        AppContextHolder.mainActivity = mainActivity;
    }

    /**
     * Writes the same flag as setEnabledFlag, so the two setters overwrite each other.
     */
    public static final void setActivityAlive(boolean alive) {
        enabledFlag = alive;
    }

    public static final Activity getCurrentActivity() {
        // Reads internalContext without a null check, so this needs setInternalContext to have
        // been called; getActiveContext adds that check for callers that can't be sure.
        AppInitializer ai = internalContext;
        WeakReference<Activity> ref = ai.getActivityRef();
        // Activities are held weakly, so this can return null once the activity has been
        // collected, even if the reference itself exists.
        return ref != null ? ref.get() : null;
    }

    public static final Activity getTopActivity() {
        return getCurrentActivity();
    }

    /**
     * The current activity, or null where there is none.
     */
    public static final ContextWrapper getActiveContext() {
        return internalContext == null ? null : getCurrentActivity();
    }

    /**
     * Called from the activity lifecycle: true when an activity starts, false when the last one
     * stops. A return to the foreground after more than BACKGROUND_TIMEOUT_MS in the background
     * marks the background as timed out, until the next activity start.
     */
    public static final void setForeground(boolean foreground) {
        long now = System.currentTimeMillis();
        if (foreground) {
            // Only a foreground call that follows a background call can set the flag. Example: a
            // stop at t=0 and a start at t=45000 gives 45000 > 30000, so the flag is true. Before
            // any stop, backgroundSince is 0, which keeps the flag false.
            backgroundTimeout = !isForeground && backgroundSince > 0
                    && now - backgroundSince > BACKGROUND_TIMEOUT_MS;
        } else {
            // Only the time is recorded on stop; backgroundTimeout keeps its value until the next
            // start recomputes it.
            backgroundSince = now;
        }
        isForeground = foreground;
    }

    public static final boolean isBackgroundTimeout() {
        return backgroundTimeout;
    }

    public static final void setEnabledFlag(boolean enabled) {
        enabledFlag = enabled;
    }

    public static final void setPendingFlag(boolean pending) {
        pendingFlag = pending;
    }

    public static final String getActivityName(int flag) {
        AppInitializer ai = internalContext;

        // Keyed by the int passed in; DottingUtil passes an activity's hashCode. The value is cast
        // to String, so a missing key gives null.
        return (String)ai.getActivityNames().get(flag);
    }

    public static final int getMaxCount() {
        return maxCount;
    }

    /**
     * The gap between the positions of neighbouring items (grid sites, bookmarks).
     */
    public static final int positionStep() {
        return maxCount;
    }

    public static final int getPositionStep() {
        return maxCount;
    }

    public static final long BACKGROUND_TIMEOUT_MS = 30 * 1000L;

    private static boolean isForeground;

    private static long backgroundSince;

    private static boolean backgroundTimeout;
}
