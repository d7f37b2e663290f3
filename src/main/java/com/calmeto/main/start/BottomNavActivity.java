package com.calmeto.main.start;

import android.app.Activity;
import android.graphics.Rect;
import android.widget.Toast;

import org.json.JSONObject;

import free.speedvpn.video.downloader.R;

public class BottomNavActivity extends MusicFloatActivity {

    public static Boolean isDyta;
    public static int nowCount;
    // Whether the window draws with hardware acceleration (set by LoadingActivity).
    public static boolean enabledFlag;
    // The status bar height in px, measured by MainActivity.
    public static int statusBarHeight;
    // The display cutout's area, read once by MainActivity.
    public static Rect notchInfo;

    /**
     * Volume down while the browser takes the volume keys: tells the user what the keys do now.
     */
    public static void openVolumeGuide(Activity activity) {
        Toast.makeText(activity, R.string.appsvc_volume_guide, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills a fixed sample JSON object and hands message building to a lambda; any exception is
     * ignored.
     */
    public static void logJsonInBackground(Activity activity){
        try {
            JSONObject json = new JSONObject();
            json.put("item1","value1");
            json.put("age",12);
            json.put("name","tom");
            com.badlogic.utils.LogUtils.logLazy(() -> buildLogMessage(json));
        }catch (Exception e){

        }
    }

    private static String buildLogMessage(JSONObject json) {
        return "201125p-AddTorrentActivity-addTorrent-object2.toString()->" + json.toString();
    }
}
