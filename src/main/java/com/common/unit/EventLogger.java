package com.common.unit;

/**
 * An analytics event with one parameter, reported through AnalyticsReporter.
 */
public class EventLogger {
    public static void logEvent(String event, String param, String value) {
        AnalyticsReporter.logEventWithParam(event, param, value);
    }
}
