/*
 * Formats the current local time as date, T, time and a numeric UTC offset, shaped like
 * yyyy-MM-ddTHH:mm:ss+0800.
 */
package com.common.unit.ui;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static String getCurrentTimestamp() {
        String strDatetime = "";
        try {
            Date currentTimestamp = new Date();
            // & is not a pattern letter, so it passes through unchanged and is then replaced by T;
            // %tz appends the offset.
            strDatetime = new SimpleDateFormat("yyyy-MM-dd&HH:mm:ss").format(currentTimestamp).replace("&","T") +
                    String.format("%tz", currentTimestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strDatetime;
    }

}
