/*
 * Turns byte counts into short text with a unit by dividing by 1024 while the value is above 900,
 * up to PB or Pb/s. For example, 1,500,000 bytes becomes 1464.84 KB, then 1.43 MB, and prints as
 * "1.43MB". Both public entry points pass useHalfUp false, so values below 100 keep two decimals
 * and larger ones keep none. A null context gives "" or 0.
 */
package com.common.unit;

import android.content.Context;

import java.util.Locale;

public class FileSizeFormatter {

    public static String formatFileSize(Context context, long bytes) {
        return formatSizeValue(context, bytes, false, Locale.US);
    }

    private static String formatSizeValue(Context context, long bytes, boolean useHalfUp, Locale locale) {
        if (null == context) {
            return "";
        }
        float oValue = bytes;
        String affix = "B";
        // The cutoff is 900, not 1024, so 950 bytes becomes 0.93 KB instead of 950 B.
        if (oValue > 900) {
            oValue /= 1024;
            affix = "KB";
        }
        if (oValue > 900) {
            oValue /= 1024;
            affix = "MB";
        }
        if (oValue > 900) {
            oValue /= 1024;
            affix = "GB";
        }
        if (oValue > 900) {
            oValue /= 1024;
            affix = "TB";
        }
        if (oValue > 900) {
            oValue /= 1024;
            affix = "PB";
        }
        String ret;

        String value;
        // Below 1 there are always two decimals. A negative count stays in bytes, so -5 prints as
        // "-5.00B".
        if (oValue < 1) {
            value = String.format(locale, "%.2f", oValue);
        } else if (oValue < 10) {
            if (useHalfUp) {
                value = String.format(locale, "%.1f", oValue);
            } else {
                value = String.format(locale, "%.2f", oValue);
            }
        } else if (oValue < 100) {
            if (useHalfUp) {
                value = String.format(locale, "%.0f", oValue);
            } else {
                value = String.format(locale, "%.2f", oValue);
            }
        } else {
            value = String.format(locale, "%.0f", oValue);
        }

        // The number has already been formatted with the given locale. This format only joins
        // strings, so the default locale does not matter here.
        ret = String.format("%s%s", value, affix);
        return ret;
    }


    public static String formatSpeed(Context context, long bytes) {
        return formatSpeedValue(context, bytes, false, Locale.US);
    }

    /**
     * Uses the same scaling and rounding as formatSizeValue, with per-second unit names.
     */
    private static String formatSpeedValue(Context context, long bytes, boolean useHalfUp, Locale locale) {
        if (null == context) {
            return "";
        }
        float oValue = bytes;
        String affix = "b/s";
        if (oValue > 900) {
            oValue /= 1024;
            affix = "Kb/s";
        }

        if (oValue > 900) {
            oValue /= 1024;
            affix = "Mb/s";
        }

        if (oValue > 900) {
            oValue /= 1024;
            affix = "Gb/s";
        }

        if (oValue > 900) {
            oValue /= 1024;
            affix = "Tb/s";
        }

        if (oValue > 900) {
            oValue /= 1024;
            affix = "Pb/s";
        }
        String ret;

        String value;
        if (oValue < 1) {
            value = String.format(locale, "%.2f", oValue);
        } else if (oValue < 10) {
            if (useHalfUp) {
                value = String.format(locale, "%.1f", oValue);
            } else {
                value = String.format(locale, "%.2f", oValue);
            }
        } else if (oValue < 100) {
            if (useHalfUp) {
                value = String.format(locale, "%.0f", oValue);
            } else {
                value = String.format(locale, "%.2f", oValue);
            }
        } else {
            value = String.format(locale, "%.0f", oValue);
        }

        ret = String.format("%s%s", value, affix);
        return ret;
    }

    public static float toMegabytes(Context context, long bytes) {
        if (null == context) {
            return 0;
        }
        // Divides by 1024 twice, so 1,048,576 bytes gives 1.0 and 524,288 gives 0.5.
        return ((float) bytes / 1024f / 1024f);
    }
}
