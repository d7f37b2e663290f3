package us.zaltemex.common.b;

import android.util.Log;

/**
 * Names of the android.util.Log priorities as they appear in a log line.
 */
public class LogLevel {
    public static String getLevelName(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                return String.valueOf(level);
        }
    }
}
