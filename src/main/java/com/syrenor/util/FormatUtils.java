/*
 * Formats byte counts as readable sizes and groups digits with commas. formatSize and
 * formatSizeWithUnit join the number and unit from formatSizeParts, while formatSizeCompact uses
 * its own truncating rules.
 */
package com.syrenor.util;

import android.util.Pair;

public class FormatUtils {
    // 文件大小的单位
    public static String formatSize(long byt) {
        return formatSizeWithUnit(byt, false);
    }

    public static String formatSizeWithUnit(long byt, boolean shortUnit) {
        Pair<String, String> sizeWithUnit = formatSizeParts(byt, shortUnit);
        return sizeWithUnit.first + sizeWithUnit.second;
    }

    public static Pair<String, String> formatSizeParts(long byt, boolean shortUnit) {
        float size = (float) byt;
        String unit = "B";
        // Each step moves to the next unit only above 900 and divides by 1024, so shown values
        // stay at or below 900: 1,000,000 bytes becomes 976.56 KB, then 0.95 MB.
        if (size > 900) {
            unit = shortUnit ? "K" : "KB";
            size /= 1024;
        }
        if (size > 900) {
            unit = shortUnit ? "M" : "MB";
            size /= 1024;
        }
        if (size > 900) {
            unit = shortUnit ? "G" : "GB";
            size /= 1024;
        }
        if (size > 900) {
            unit = shortUnit ? "T" : "TB";
            size /= 1024;
        }
        if (size > 900) {
            unit = shortUnit ? "P" : "PB";
            size /= 1024;
        }

        String retSize;
        // Below 1 there are always two decimals. With shortUnit there is one decimal below 100 and
        // none from 100 up. String.format uses the default locale's decimal separator.
        if (size < 1) {
            retSize = String.format("%.2f", size);
        } else if (size < 100) {
            retSize = String.format(shortUnit ? "%.1f" : "%.2f", size);
        } else {
            retSize = String.format(shortUnit ? "%.0f" : "%.2f", size);
        }
        return new Pair<>(retSize, unit);
    }

    public static String formatSizeCompact(long byt) {
        String size;
        if (byt <= 0) {
            size = "0B";
        } else if (byt < 1024) {
            // Any positive count below 1024 rounds up to '1K'.
            size = "1K";
        } else if (byt < 1024 * 1024) {
            size = ((byt >> 10) + "K");
        } else if (byt < 1024 * 1024 * 1024) {
            size = "" + (byt / (1024f * 1024));
            if (size.contains(".")) {
                // Cuts the decimal string after one digit instead of rounding: 1.99 MB shows as
                // '1.9M'.
                size = size.substring(0, size.indexOf(".") + 2) + "M";
            }
        } else {
            size = "" + (byt / (1024f * 1024 * 1024));
            if (size.contains(".")) {
                size = size.substring(0, Math.min(size.indexOf(".") + 3, size.length())) + "G";
            }
        }
        return size;
    }

    public static String formatThousands(String text) {
        int len = text.length();
        for (int i = len; i > 3; i -= 3) {
            // Inserts a comma every three characters from the right: '1234567' becomes '1234,567',
            // then '1,234,567'.
            text = text.substring(0, i - 3) + "," + text.substring(i - 3);
        }
        return text;
    }
}
