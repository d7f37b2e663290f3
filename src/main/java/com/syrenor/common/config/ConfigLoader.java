package com.syrenor.common.config;

import android.content.Context;

import com.calmeto.main.util2.DeviceInfoUtil;

/**
 * Loads the app's packaged config (the "conf" asset) once MainActivity has its content: the
 * channel id it holds is read and kept, so later requests that send the channel find it at hand.
 */
public final class ConfigLoader {
    private static final ConfigLoader instance = new ConfigLoader();

    private ConfigLoader() {
    }

    public static ConfigLoader getInstance() {
        return instance;
    }

    public void init(Context context) {
        DeviceInfoUtil.getChannel(context, false);
    }
}
