/*
 * Runs the stored static callback once, and does nothing while it is null.
 */
package com.common.unit;

public class CallbackRunner {
    private static Runnable callback;

    public static void runCallback() {
        Runnable callback = CallbackRunner.callback;
        if (callback != null) {
            callback.run();
        }
    }
}
