/*
 * Holds one process-wide Listener in a public static field, and setListener replaces any earlier
 * one.
 */
package com.common.unit;

public class ListenerRegistry {
    public interface Listener {

    }

    public static Listener listener;

    public static void setListener(Listener onListener) {
        listener = onListener;
    }
}
