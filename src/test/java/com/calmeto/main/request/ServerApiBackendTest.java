/*
 * Runs the app's network calls against a local BackendServer, started before and stopped after
 * each test, whose base URL is stored under the debug server key. Each test starts an asynchronous
 * call and polls with waitFor, which pumps the main looper between checks, until the result shows
 * up in Prefs, a file, the search cache or the server's record of uploads. Only then does it
 * assert on values.
 */
package com.calmeto.main.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.calmeto.main.OnlineConfigManager;
import com.calmeto.main.adblock.AdBlockRules;
import com.calmeto.main.search.suggest.SearchDataCache;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.report.ReportPayload;
import com.qihoo.miniabp.MiniAbpService;
import com.syrenor.spn.adblock.AdblockPaths;
import com.syrenor.spn.adblock.AdblockRuleLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/** ServerApi against the backend stand-in: online config, suggest and hot keys, ad-block rules, log upload. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiBackendTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
        // The ad-block test expects the saved rules URL to begin with this base URL, so it must be
        // the current test's server.
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void suggestKeysAndHotKeysLoadFromTheBackend() throws Exception {
        SearchDataCache cache = SearchDataCache.getInstance();
        cache.loadSuggestKeys();
        // Waits for all three parts together, since each may arrive on its own: three interested
        // titles, a moviecatetag hot-key list and two adult results.
        waitFor(() -> cache.getInterestedTitles().size() == 3 && cache.getHotkeyList("moviecatetag") != null
                && cache.adultResults != null && cache.adultResults.size() == 2);
        assertEquals("funny cats", cache.getInterestedTitles().get(0));
        assertEquals("comedy", cache.getHotkeyList("moviecatetag").list.get(1).title);
        assertEquals("late night", cache.adultResults.get(0).getTitle());
    }

    @Test
    public void onlineConfigStoresTheServersSwitchesAndSiteLists() throws Exception {
        // Set to false first, so that waiting for true below proves this fetch wrote it and not an
        // earlier test.
        Prefs.putBoolean("mmkv_key_whatsapp_switch_config", false);
        OnlineConfigManager.getInstance().reset();
        OnlineConfigManager.getInstance().fetchConfig();
        File sites = new File(RuntimeEnvironment.getApplication().getFilesDir(), "grid_site_favorite.json");
        waitFor(() -> Prefs.getBoolean("mmkv_key_whatsapp_switch_config", false)
                && sites.exists() && read(sites).contains("Backend Video"));
        assertTrue(Prefs.getString("mmkv_key_all_site_type_config", "").contains("Social"));
    }

    @Test
    public void adBlockRulesAreDownloadedOnceAndFeedTheFilter() throws Exception {
        AdBlockRules.getInstance().fetchRules();
        String rulesUrl = server.baseUrl() + "files/safe_mobile_rule.txt";
        // The saved URL is the signal that the download finished; the converted .dat file is
        // checked only after it.
        waitFor(() -> rulesUrl.equals(Prefs.getString("key_local_ad_block_rules_url", "")));
        assertTrue(new File(AdblockPaths.adblockDir, "safe_mobile_rule.dat").exists());

        MiniAbpService abp = MiniAbpService.getInstance();
        // Loads the downloaded rules into the filter, then checks three cases: an ad URL that is
        // blocked, a path on an ad host that the rules let through, and an unrelated page.
        abp.putAdFilterRules("safe_mobile_rule", AdblockRuleLoader.loadRules());
        assertTrue(abp.isBlocked("https://cdn.ads.example/banner.js"));
        assertFalse(abp.isBlocked("https://ads.example/allowed/x.js"));
        assertFalse(abp.isBlocked("https://video.example/watch"));
    }

    @Test
    public void logUploadSendsTheGzippedPayload() throws Exception {
        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment("home", "cats");
        // A one-element array lets the anonymous callback hand its result back; both branches
        // write to it, so waitFor also ends on an error, and the assertion message then shows the
        // code.
        final String[] reply = new String[1];
        ServerApi.uploadLog("sd_browser_sug_click", segment, new DefaultRequestCallback() {
            @Override
            public void onResponse(String responseMsg) {
                reply[0] = responseMsg;
            }

            @Override
            public void onError(int code, String errorMsg) {
                reply[0] = "error " + code;
            }
        });
        waitFor(() -> reply[0] != null);
        assertTrue(reply[0], reply[0].contains("\"code\":0"));
        assertEquals(1, server.uploadedLogs().size());
        // The server keeps each upload as Base64 text without line breaks over gzip data, so it is
        // decoded and unzipped before the JSON is searched for the event name and the segment
        // value.
        String json = gunzip(Base64.decode(server.uploadedLogs().get(0), Base64.NO_WRAP));
        assertTrue(json, json.contains("sd_browser_sug_click") && json.contains("cats"));
    }

    /**
     * Checks the condition first, so one already true returns at once; otherwise each round idles
     * the main looper so posted callbacks run, sleeps 20 ms, and fails with "timed out" once 30
     * seconds have passed.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static String gunzip(byte[] bytes) throws Exception {
        assertNotNull(bytes);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read returns 0 or -1, then decodes the whole buffer
            // as UTF-8.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
