/*
 * Wraps Firebase Remote Config in a lazily created singleton that applies the fetch settings and
 * in-app defaults once, on first access. fetchRemoteConfig starts an asynchronous
 * fetch-and-activate whose outcome is only logged. getTestConfigValue reads the currently active
 * value of the test key, which AnalyticsHelper attaches to every event it sends.
 */
package com.common.unit.firebase;

import com.common.unit.DebugConfig;
import free.speedvpn.video.downloader.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigHelper {

    private static final String TAG = RemoteConfigHelper.class.getSimpleName();
    private FirebaseRemoteConfig remoteConfig;
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile RemoteConfigHelper instance;

    public static RemoteConfigHelper getInstance() {
        if (instance == null) {
            synchronized (RemoteConfigHelper.class) {
                if (instance == null) {
                    instance = new RemoteConfigHelper();
                }
            }
        }
        return instance;
    }

    private RemoteConfigHelper() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetches made within 3600 s, one hour, of the last one are answered from the cache
        // instead of the server.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // These XML defaults answer reads until fetched values have been activated.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    /**
     * 拉取远端参数
     */
    public void fetchRemoteConfig() {

        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            handleFetchResult(task);
        });
    }

    private void handleFetchResult(Task<Boolean> task) {
        if (task.isSuccessful()) {
            boolean updated = task.getResult();
            if (updated) {
                remoteConfig.activate();
            }
            DebugConfig.debug(TAG, "getRemoteConfig success update :" + updated);
        } else {
            DebugConfig.debug(TAG, "getRemoteConfig fail");
        }
    }

    /**
     * 拉取当前获取到的远端参数
     */
    public String getTestConfigValue() {
        return remoteConfig.getString("testconfig");
    }

}
