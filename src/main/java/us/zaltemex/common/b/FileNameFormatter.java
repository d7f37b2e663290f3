/*
 * Names log files after a calendar day as yyyy-MM-dd.txt, using the default time zone. The level
 * argument does not affect the name.
 */
package us.zaltemex.common.b;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FileNameFormatter {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    ThreadLocal<SimpleDateFormat> formatHolder = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };

    public String createFileName(int level, long timeMillis) {
        SimpleDateFormat dateFormat = formatHolder.get();
        // The zone is set on every call, so a change to the default zone takes effect on the next
        // name.
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(new Date(timeMillis)) + ".txt";
    }
}
