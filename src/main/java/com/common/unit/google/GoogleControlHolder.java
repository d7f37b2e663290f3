package com.common.unit.google;

/**
 * Holds the events posted around the content controls; they carry no state.
 */
public class GoogleControlHolder {
    public static class Placeholder {
    }

    /**
     * Posted when the content switch in the settings changes.
     */
    public static class ContentSwitchEvent {
    }
}
