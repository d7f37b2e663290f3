package com.calmeto.main.start;

import android.app.Activity;
import android.graphics.Rect;

import org.json.JSONObject;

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
     * Fills a fixed sample JSON object and hands message building to a lambda; any exception is
     * ignored.
     */
    public static void logJsonInBackground(Activity activity){
        try {
            JSONObject json = new JSONObject();
            json.put("item1","value1");
            json.put("age",12);
            json.put("name","tom");
            com.badlogic.utils.a_2.a(() -> buildLogMessage(json));
        }catch (Exception e){

        }
    }

    private static String buildLogMessage(JSONObject json) {
        return "201125p-AddTorrentActivity-addTorrent-object2.toString()->" + json.toString();
    }
}
