/*
 * Turns timestamps into calendar-day counts in the device's default time zone and labels a
 * timestamp as Today, Yesterday or a formatted date relative to now.
 */
package com.syrenor.util;

import com.syrenor.process.BrowserNavigator;

import java.util.Calendar;

public class DateUtils {
    public static long startOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),0,0,0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long daysBetween(long time1,long time2) {
        // Rounding absorbs 23- or 25-hour days around daylight-saving shifts; a timestamp from
        // yesterday gives -1, one from tomorrow gives 1.
        return Math.round((startOfDay(time1)-startOfDay(time2))/(24*60*60*1000.0));
    }

    public static String formatRelativeDate(long timestamp) {
        long daysBetween = daysBetween(timestamp,System.currentTimeMillis());
        if (daysBetween == 0) {
            return "Today";
        } else if (daysBetween == -1) {
            return "Yesterday";
        }
        return BrowserNavigator.INSTANCE.formatDate(timestamp);
    }
}
