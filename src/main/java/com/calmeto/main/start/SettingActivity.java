package com.calmeto.main.start;

import android.os.Bundle;

import com.calmeto.main.settings.SettingsFragment;

import free.speedvpn.video.downloader.R;

/**
 * The settings screen: hosts SettingsFragment, whose back button finishes it. Opened from the
 * app's ongoing notification ("more").
 */
public class SettingActivity extends BottomNavActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setting_container, new SettingsFragment())
                    .commit();
        }
    }
}
