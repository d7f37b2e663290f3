package us.zaltemex.common.b;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FileNameFormatter {
    ThreadLocal<SimpleDateFormat> formatHolder;

    /**
     * level is not used. The name is the formatted time plus ".txt".
     */
    public String createFileName(int level, long timeMillis) {
        SimpleDateFormat dateFormat = formatHolder.get();
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(new Date(timeMillis)) + ".txt";
    }
}
