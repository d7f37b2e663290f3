// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig): not
// served, and there is no config server here. Defaults come from the given XML resource (the
// <entry><key/><value/></entry> format of Remote Config); a fetch fails as it does offline, so reads
// give the defaults, and "" for a key without one.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * setDefaultsAsync parses at once and returns a finished task, failing it if FirebaseApp is
 * uninitialized; settings are stored unread and activate always gives false.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Task.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            XmlResourceParser parser = context.getResources().getXml(resourceId);
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    // An entry without value text stores "", and a repeated key keeps the last
                    // entry's value.
                    if ("entry".equals(parser.getName()) && key != null) {
                        synchronized (defaults) {
                            defaults.put(key, value != null ? value : "");
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
            parser.close();
            return Task.forResult(null);
        } catch (RuntimeException | IOException | org.xmlpull.v1.XmlPullParserException e) {
            return Task.forException(e);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        return Task.forException(new IOException("No Remote Config server available"));
    }

    public Task<Boolean> activate() {
        return Task.forResult(false);
    }

    public String getString(String key) {
        synchronized (defaults) {
            String v = defaults.get(key);
            return v != null ? v : "";
        }
    }
}
