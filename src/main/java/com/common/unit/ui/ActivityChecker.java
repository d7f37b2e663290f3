package com.common.unit.ui;

import android.app.Activity;

public class ActivityChecker {
    /**
     * False for a null activity or one that is finishing or destroyed.
     */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
