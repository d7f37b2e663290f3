package com.common.unit.ui;

public class TimeUtil {
    /**
     * The current Unix time in seconds, as text.
     */
    public static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
