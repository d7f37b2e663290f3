// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): not served. Events are
// written to logcat only; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static volatile boolean started;

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (started) {
            Log.d("FlurryAgent", "event " + eventId + " " + parameters + (timed ? " (timed)" : ""));
        }
    }

    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean enabled) {
            this.logEnabled = enabled;
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        /**
         * Ignored here; the SDK can report uncaught exceptions.
         */
        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        /**
         * The key and context are ignored; any call just turns on logEvent's logging.
         */
        public void build(Context context, String apiKey) {
            started = true;
        }
    }
}
