package com.calmeto.main.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.calmeto.main.request.ServerApi;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.view.RateUsDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import us.zaltemex.common.cache.Prefs;

/**
 * When the rating prompt may pop up by itself. The server switch (rate_us_show_config) and a given
 * rating (rate_us_can_auto_popup) turn it off; it shows at most once a day. The per-version
 * counters the app keeps (browser and search opened, videos downloaded: capped at 4; failed
 * downloads: capped at 3) are read here against those caps.
 */
public class RateUsHelper {

    private static final String KEY_SHOW_DAY = "rate_us_show_day";
    private static final String KEY_SHOW_DAY_NUM = "rate_us_show_day_num";

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static int versionCount(String name) {
        return Prefs.getInt(ServerApi.getVersion(DvbApplication.getContext()) + name, 0);
    }

    /** Shows counted today; a new day starts again at 0. */
    private static int showDayNum() {
        return today().equals(Prefs.getString(KEY_SHOW_DAY, "")) ? Prefs.getInt(KEY_SHOW_DAY_NUM, 0) : 0;
    }

    public static void incrementShowDayNum() {
        int num = showDayNum();
        Prefs.putString(KEY_SHOW_DAY, today());
        Prefs.putInt(KEY_SHOW_DAY_NUM, num + 1);
    }

    private static boolean canAutoShow() {
        return Prefs.getBoolean("rate_us_show_config", true)
                && Prefs.getBoolean("rate_us_can_auto_popup", true)
                && showDayNum() < 1;
    }

    /** Not after three failed downloads of this version. */
    public static boolean canShowAfterDownload() {
        return canAutoShow() && versionCount("rate_us_download_fail") < 3;
    }

    /** Once the browser, the search or video downloads have been used four times. */
    public static boolean canShowAfterVpnConnected() {
        return canAutoShow() && (versionCount("rate_us_to_browser") > 3
                || versionCount("rate_us_to_search") > 3
                || versionCount("rate_us_download_video") > 3);
    }

    public static void showAfterDownload(Activity activity) {
        if (canShowAfterDownload()) {
            showRateUsDialog(activity, "download", null, null);
        }
    }

    public static void showRateUsDialog(Activity activity, String source,
                                        DialogInterface.OnShowListener onShow,
                                        DialogInterface.OnDismissListener onDismiss) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        RateUsDialog dialog = new RateUsDialog(activity, source);
        dialog.setOnShowListener(onShow);
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }
}
