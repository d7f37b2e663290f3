package com.calmeto.main.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logcat logger that also appends to config.fileName in the log directory while config.enabled is
 * set and the message's level reaches config.level.
 */
public class Logger {
    private static LoggerConfig config = new LoggerConfig();

    public static class LoggerConfig {
        public String fileName = "log.txt";
        /** android.util.Log priority; messages below it are not written to the file. */
        public int level = Log.VERBOSE;
        public boolean enabled;
    }

    public static void initialize(String logDirectory, LoggerConfig loggerConfig) {
        FileLogger.setLogDirectory(logDirectory);
        config = loggerConfig;
    }

    public static LoggerConfig getConfig() {
        return config;
    }

    public static void log(String tag, String message) {
        Log.e(tag, message);
        LoggerConfig c = config;
        if (c.enabled && Log.ERROR >= c.level && FileLogger.getLogDirectory() != null) {
            FileLogger.writeLog(FileLogger.getLogDirectory(), c.fileName, tag + ": " + message, true,
                    System.currentTimeMillis());
        }
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }
}
