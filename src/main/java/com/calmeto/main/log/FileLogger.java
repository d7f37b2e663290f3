package com.calmeto.main.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log text into files, each entry headed by its time.
 */
public class FileLogger {
    private static volatile String logDirectory;

    static void setLogDirectory(String directory) {
        logDirectory = directory;
    }

    /** The directory given to Logger.initialize, or null before it. */
    public static String getLogDirectory() {
        return logDirectory;
    }

    /**
     * Writes content into dir/fileName (appended or replacing the file), creating the folder.
     * Returns false when the file can't be written.
     */
    public static synchronized boolean writeLog(String dir, String fileName, String content, boolean append, long time) {
        if (dir == null || fileName == null) {
            return false;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(folder, fileName), append), StandardCharsets.UTF_8)) {
            writer.write(stamp + " " + content + "\n");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
