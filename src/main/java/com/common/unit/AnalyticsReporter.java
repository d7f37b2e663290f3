/*
 * Sends each analytics event to two backends, the Flurry agent and the Firebase AnalyticsHelper.
 * Each send sits in its own try, so a failure in one backend still lets the other get the event.
 * init builds the Flurry agent with the given context, with its log output off and uncaught
 * exceptions captured. The log methods then send untimed Flurry events through logFlurryEvent and
 * pass the same name and parameters to AnalyticsHelper. reportEvent and reportEventParams are
 * other names for the two parameter variants.
 */
package com.common.unit;

import android.content.Context;

import com.common.unit.firebase.AnalyticsHelper;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsReporter {
    private static final String TAG = AnalyticsReporter.class.getSimpleName();

    public static void init(Context context) {
        try {
            FlurryAgent.Builder builder = new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .withLogLevel(2)
                    .withCaptureUncaughtExceptions(true);
            // Any exception from building the agent is printed and swallowed, so the caller goes
            // on even when Flurry cannot start.
            builder.build(context, "YOUR_FLURRY_API_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logEvent(String event) {
        try {
            // Flurry gets an empty map here, while AnalyticsHelper is given only the event name.
            Map<String, String> params = new HashMap<>();
            logFlurryEvent(event, params, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AnalyticsHelper.logEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logEventWithParams(String event, Map<String, String> params) {
        try {
            logFlurryEvent(event, params, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AnalyticsHelper.logEventWithParams(event, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logEventWithParam(String event, String param, String value) {
        try {
            // Each backend gets its own one-entry map, so neither one sees changes the other makes
            // to its map.
            Map<String, String> params = new HashMap<>();
            params.put(param, value);
            logFlurryEvent(event, params, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Map<String, String> params = new HashMap<>();
            params.put(param, value);
            AnalyticsHelper.logEventWithParams(event, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing false to Flurry records the event as untimed. This catch sits inside the callers'
     * own catches, so a Flurry failure is printed here and never reaches them.
     */
    private static void logFlurryEvent(String event, Map<String, String> params, boolean timed) {
        try {
            FlurryAgent.logEvent(event, params, timed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reportEvent(String event, String param, String value) {
        logEventWithParam(event, param, value);
    }

    public static void reportEventParams(String event, Map<String, String> params) {
        logEventWithParams(event, params);
    }
}
