package com.common.unit.google;

/**
 * Contains only the empty Placeholder class and declares no state or behaviour.
 */
public class GoogleControlHolder {
    public static class Placeholder {
    }
}
