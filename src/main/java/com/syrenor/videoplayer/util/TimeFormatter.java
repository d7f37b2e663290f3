/*
 * Turns a duration in milliseconds into "mm:ss", or "hh:mm:ss" once it reaches an hour, with each
 * field zero-padded to at least two digits.
 */
package com.syrenor.videoplayer.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TimeFormatter {
    private static int SECONDS_PER_HOUR = 60 * 60;

    public static String formatDuration(int duration) {
        // Any value under one second, including negatives, is raised to 1000, so the shortest
        // output is "00:01".
        if (duration < 1000) {
            duration = 1000;
        }

        int seconds = duration / 1000;
        // Always display minutes and seconds.
        DecimalFormat dateFormat = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        StringBuilder builder = new StringBuilder();
        // Hours appear only from 3600 seconds up. For example, 3725000 ms is 3725 s and gives
        // "01:02:05", while 65000 ms gives "01:05". More than 99 hours prints more hour digits.
        if(seconds/SECONDS_PER_HOUR>0){
            builder.append(dateFormat.format(seconds / SECONDS_PER_HOUR) + ":");
        }
        builder.append(dateFormat.format((seconds % SECONDS_PER_HOUR) / 60) + ":")
                .append(dateFormat.format(seconds % 60));
        return builder.toString();
    }
}
