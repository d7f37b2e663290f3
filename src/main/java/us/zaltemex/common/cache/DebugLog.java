/*
 * Both methods have empty bodies, so calls to them have no effect.
 */
package us.zaltemex.common.cache;

public class DebugLog {
    public static void debug(String tag, String msg) {
    }

    public static void logMessage(String msg) {
    }
}
