/*
 * Sends analytics events to Firebase Analytics and attaches the active remote-config test value
 * under "ABTest" to each event. initialize must run first: it starts Firebase and fills the shared
 * static instance that both logging methods read. Each logging method builds a Bundle, sends it
 * and catches any exception, so reporting never throws to the caller.
 */
package com.common.unit.firebase;

import android.app.Application;
import android.os.Bundle;

import com.common.unit.AppHelper;
import com.common.unit.DebugConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

public class AnalyticsHelper {
    /**
     * Null until initialize succeeds; both logging methods read it.
     */
    private static FirebaseAnalytics analytics;

    public static void initialize(Application application) {
        try {
            FirebaseApp.initializeApp(application);
            analytics = FirebaseAnalytics.getInstance(application);
            DebugConfig.log("FirebaseHelper-init-99->");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Firebase事件上报,不带参数的上报
     */
    public static void logEvent(String event) {
        try {
            // Returns early only when analytics is unset and the app is not in debug mode;
            // otherwise it carries on, and any exception raised below lands in the catch.
            if (analytics == null && !AppHelper.isDebugMode())
                return;

            Bundle bundle = new Bundle();
            bundle.putString("ABTest", RemoteConfigHelper.getInstance().getTestConfigValue());
            analytics.logEvent(event, bundle);

            DebugConfig.log("FirebaseHelper-onEvent-a-99->");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logEventWithParams(String event, Map<String, String> params) {
        try {
            if (analytics == null && !AppHelper.isDebugMode())
                return;

            Bundle bundle = new Bundle();
            bundle.putString("ABTest", RemoteConfigHelper.getInstance().getTestConfigValue());
            if (params != null) {
                // Each entry is copied as a string, so a caller key named ABTest replaces the test
                // value put just above.
                for (String key : params.keySet()) {
                    bundle.putString(key, params.get(key));
                }
            }
            analytics.logEvent(event, bundle);

            DebugConfig.log("FirebaseHelper-onEvent-b-99->");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
