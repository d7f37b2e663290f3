package com.badlogic.utils;

/**
 * LogUtils under the name its callers use, with its lazy message type a_3.
 */
public class a_2 extends LogUtils {
    public interface a_3 extends LogUtils.LogProvider {
    }

    public static void a(a_3 message) {
        logLazy(message);
    }
}
