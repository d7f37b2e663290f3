package com.calmeto.main.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmeto.main.settings.mode.SettingsModeActivity;
import com.liulishuo.okdownload.DownloadTask;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.process.AppInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import free.speedvpn.video.downloader.R;
import us.zaltemex.common.cache.Prefs;

/**
 * Settings: the Wi-Fi-only switch of the settings screen is what the download engine's
 * task factory reads (under the app's own DvbApplication, which sets the engine up); the back button
 * closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Test
    public void wifiOnlySwitchReachesTheDownloadTasks() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        DownloadItemData item = new DownloadItemData();
        item.setUrl("https://video.example/a.mp4");
        item.setTitle("a.mp4");
        AppInitializer.DownloadTaskFactory factory = new AppInitializer.DownloadTaskFactory();
        assertFalse(factory.createTask(item).isWifiRequired());

        activity.findViewById(R.id.use_wifi_download_check).performClick();
        DownloadTask task = factory.createTask(item);
        assertTrue(task.isWifiRequired());

        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The server mode screen opens on the stored server, and saving without a change keeps it. */
    @Test
    public void serverModeSaveKeepsTheStoredServer() {
        Prefs.putString("v2mate_debug_server_key", "http://testapi.backend.example/");
        SettingsModeActivity mode = Robolectric.buildActivity(SettingsModeActivity.class).setup().get();
        mode.findViewById(R.id.setting_mode_save).performClick();
        assertEquals("http://testapi.backend.example/", Prefs.getString("v2mate_debug_server_key", ""));
    }
}
