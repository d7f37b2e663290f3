/*
 * Checks analytics events through the messages Robolectric's ShadowLog captured under the
 * FirebaseAnalytics tag, which read "event NAME Bundle[{...}]". The first test sets up the
 * reporter and helper on a plain Application and logs two events; the second runs under
 * DvbApplication and clicks the clear-trace row of SpnSettingActivity.
 */
package com.common.unit;

import static org.junit.Assert.assertTrue;

import com.calmeto.main.start.DvbApplication;
import com.common.unit.firebase.AnalyticsHelper;
import com.syrenor.spn.activity.SpnSettingActivity;

import free.speedvpn.video.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnalyticsReporterTest {
    private static String firebaseLog() {
        // Joins every captured message, one per line, so one regex can search them all.
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void eventsCarryTheirParamsAndTheRemoteConfigTestGroup() {
        AnalyticsReporter.init(RuntimeEnvironment.getApplication());
        AnalyticsHelper.initialize(RuntimeEnvironment.getApplication());
        Map<String, String> params = new HashMap<>();
        params.put("type", "video");
        AnalyticsReporter.logEventWithParams("dl_download_fail", params);
        AnalyticsReporter.logEventWithParam("dl_browser_enter", "website", "https://a.example/");

        String log = firebaseLog();
        // (?s) lets .* cross line breaks, and each lookahead, kept inside the braces by [^}]*,
        // finds one key=value pair in the same bundle in any order.
        assertTrue(log, log.matches("(?s).*event dl_download_fail Bundle\\[\\{(?=[^}]*ABTest=default)(?=[^}]*type=video).*"));
        assertTrue(log, log.matches("(?s).*event dl_browser_enter Bundle\\[\\{(?=[^}]*website=https://a.example/).*"));
    }

    @Test
    @Config(application = DvbApplication.class)
    public void aSettingsClickReachesTheAnalytics() {
        SpnSettingActivity settings = Robolectric.buildActivity(SpnSettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_clear_trace_view).performClick();

        String log = firebaseLog();
        assertTrue(log, log.matches("(?s).*event sdj_settings Bundle\\[\\{(?=[^}]*action=click)(?=[^}]*arrt=cleandata).*"));
    }
}
