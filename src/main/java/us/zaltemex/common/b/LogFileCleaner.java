/*
 * Decides whether a log file is old enough to delete by comparing the time since its last
 * modification with maxAgeMillis.
 */
package us.zaltemex.common.b;

import java.io.File;

public class LogFileCleaner {
    private long maxAgeMillis;

    public LogFileCleaner(long maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }

    /**
     * A file whose lastModified reads 0, as File reports when it cannot read the time, is treated
     * as expired.
     */
    public boolean isExpired(File file) {
        return System.currentTimeMillis() - file.lastModified() > maxAgeMillis;
    }
}
