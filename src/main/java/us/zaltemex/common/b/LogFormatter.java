/*
 * Formats one log line as time, then the bracketed level name, then a tag padded to 20 characters
 * and followed by a colon, then the message.
 */
package us.zaltemex.common.b;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogFormatter {
    /**
     * One instance is shared by all callers, so formatting locks on it. The pattern holds the day
     * of the month and the time, but no month or year.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("dd-HH:mm:ss", Locale.US);

    public CharSequence formatLine(long timeMillis, int level, String tag, String message) {
        // Pad the tag to a fixed width of 20 characters
        String fixLenTag;
        // For example, the tag "Net" gets 17 spaces and then ":". A tag of 20 or more characters
        // is kept whole with ":" appended, so its line is wider.
        if (tag.length() < 20) {
            StringBuilder sb = new StringBuilder(tag);
            for (int i = sb.length(); i < 20; i++) {
                sb.append(" ");
            }
            sb.append(":");
            fixLenTag = sb.toString();
        } else {
            fixLenTag = tag + ":";
        }
        String time;
        synchronized (timeFormat) {
            time = timeFormat.format(timeMillis);
        }
        return time
                + "[" + LogLevel.getLevelName(level)
                + "]   " + fixLenTag
                + message;
    }
}
