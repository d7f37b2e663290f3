/*
 * Forwards analytics calls to one pluggable AnalyticsDelegate held in a static field. Until
 * setDelegate supplies a delegate, or after it is given null, every call is dropped silently and
 * returns normally. Each static method mirrors one interface method and passes its arguments
 * through unchanged.
 */
package com.syrenor.process;

import android.content.Context;

import com.common.unit.report.ReportPayload.ReportEvent.Segment;

import java.util.Map;

public class AnalyticsFacade {

    private static AnalyticsDelegate delegate;

    /**
     * Implemented by whatever reporting backend the app installs. Each method receives exactly the
     * arguments its facade counterpart was given, including nulls.
     */
    public interface AnalyticsDelegate {
        void onResume(Context context);

        void onPause(Context context);

        void logEvent(Context context, String eventName);

        void logEventData(String eventName, String eventType, String eventParam, String throwMsg);

        void logEventContext(Context context, String eventName, String eventType, String eventParam);

        void logEventFull(Context context, String eventName, String eventType, String eventParam, String throwMsg);

        void logEventExtended(Context context, String eventName, String eventType, String eventParam, String throwMsg, String resolution);

        void logEventMap(Context context, String eventName, Map<String, String> extras);

        void flush();

        void setUserId(String userId);

        void registerListener(String eventName, Segment listener);
    }

    /**
     * Replaces any earlier delegate, so later calls go only to the new one; passing null turns all
     * forwarding off.
     */
    public static void setDelegate(AnalyticsDelegate delegate) {
        AnalyticsFacade.delegate = delegate;
    }

    public static void onResume(Context context) {
        // The static field is read once into a local, so the null check and the call see the same
        // object. A setDelegate(null) from another thread between them therefore cannot make the
        // call throw NullPointerException. Every method below uses the same pattern.
        AnalyticsDelegate current = delegate;
        if (current != null) current.onResume(context);
    }

    public static void onPause(Context context) {
        AnalyticsDelegate current = delegate;
        if (current != null) current.onPause(context);
    }

    public static void logEvent(Context context, String eventName) {
        AnalyticsDelegate current = delegate;
        if (current != null) current.logEvent(context, eventName);
    }

    public static void logEventData(String eventName, String eventType, String eventParam, String throwMsg) {
        AnalyticsDelegate current = delegate;
        if (current != null) current.logEventData(eventName, eventType, eventParam, throwMsg);
    }

    public static void logEventContext(Context context, String eventName, String eventType, String eventParam) {
        AnalyticsDelegate current = delegate;
        if (current != null) current.logEventContext(context, eventName, eventType, eventParam);
    }

    public static void logEventFull(Context context, String eventName, String eventType, String eventParam, String throwMsg) {
        AnalyticsDelegate current = delegate;
        if (current != null) current.logEventFull(context, eventName, eventType, eventParam, throwMsg);
    }

    public static void logEventExtended(Context context, String eventName, String eventType, String eventParam, String throwMsg, String resolution) {
        AnalyticsDelegate current = delegate;
        if (current != null) current.logEventExtended(context, eventName, eventType, eventParam, throwMsg, resolution);
    }

    public static void logEventMap(Context context, String eventName, Map<String, String> extras) {
        AnalyticsDelegate current = delegate;
        if (current != null) current.logEventMap(context, eventName, extras);
    }

    public static void flush() {
        AnalyticsDelegate current = delegate;
        if (current != null) current.flush();
    }

    public static void setUserId(String userId) {
        AnalyticsDelegate current = delegate;
        if (current != null) current.setUserId(userId);
    }

    /**
     * The listener is handed to the delegate as is; with no delegate it is never registered and
     * receives nothing.
     */
    public static void registerListener(String eventName, Segment listener) {
        AnalyticsDelegate current = delegate;
        if (current != null) current.registerListener(eventName, listener);
    }
}
