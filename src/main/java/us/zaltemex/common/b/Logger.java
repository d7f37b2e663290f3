/*
 * Static logging front end. debug, warn and error send the formatted message to Android's Log when
 * the level passes isLoggable, then call writeLog. writeLog also passes the message to the
 * LogWriter set by setWriter when writeToFile is on. The two outputs are gated separately, so file
 * output depends only on writeToFile and on a writer being set, not on minLevel.
 */
package us.zaltemex.common.b;

import android.util.Log;

public class Logger {
    public static boolean writeToFile = false;
    /**
     * When left unassigned it is 0, which is below every Log level constant, so isLoggable is true
     * for all levels.
     */
    private static int minLevel;
    private static LogWriter writer;

    public static void setWriter(LogWriter logWriter) {
        writer = logWriter;
    }

    public static boolean isLoggable(int level) {
        return level >= minLevel;
    }

    /**
     * String.format runs only when arguments are given, so a message containing a literal % and no
     * arguments passes through unchanged. When arguments are given, a malformed format throws
     * IllegalFormatException.
     */
    private static String formatMessage(String format, Object... args) {
        if (args != null && args.length > 0) {
            return String.format(format, args);
        } else {
            return format;
        }
    }

    /**
     * The message is formatted again here, separately from the logcat call.
     */
    public static void writeLog(int level, String tag, String messageForm, Throwable throwable, Object... args) {
        if (writeToFile && writer != null) {
            String message = formatMessage(messageForm, args);
            if (throwable != null) {
                StringBuilder sb = new StringBuilder(message);
                for (StackTraceElement ste : throwable.getStackTrace()) {
                    // Each frame adds a line such as "\n      pkg.Foo.bar(42)". Only the
                    // throwable's own stack frames are written, not its message or its cause.
                    sb.append("\n      ").append(ste.getClassName()).append(".").append(ste.getMethodName()).append("(").append(ste.getLineNumber()).append(")");
                }
                message = sb.toString();
                writer.write(level, tag, message);
            } else {
                writer.write(level, tag, message);
            }
        }
    }


    public static void debug(String tag, String messageForm, Object... args) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, formatMessage(messageForm, args));
        }
        writeLog(Log.DEBUG, tag, messageForm, null, args);
    }


    public static void warn(String tag, String messageForm, Object... args) {
        // Passes a null throwable, so no stack lines are added to the file message.
        warn(tag, null, messageForm, args);
    }

    public static void warn(String tag, Throwable throwable, String messageForm,
                            Object... args) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, formatMessage(messageForm, args), throwable);
        }
        writeLog(Log.WARN, tag, messageForm, throwable, args);
    }


    public static void error(String tag, String messageForm, Object... args) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, formatMessage(messageForm, args));
        }
        writeLog(Log.ERROR, tag, messageForm, null, args);
    }
}
