package com.common.unit;

import android.os.SystemClock;

import com.badlogic.utils.LogUtils;

/**
 * Marks points of a screen's lifecycle with the uptime, in the debug log. The label is built only
 * while logging is on.
 */
public class ApmTracker {
    public static void track(LogUtils.LogProvider label) {
        if (LogUtils.enabled) {
            LogUtils.log(label.log() + " @" + SystemClock.uptimeMillis());
        }
    }
}
