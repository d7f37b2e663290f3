/*
 * Checks that the app's config manager fetches the ad config files from a local stub backend,
 * writes them into the ad library's config directory and records a 32-character value for each in
 * Prefs. setUp starts the stub and stores its base URL before the test runs. The @After methods
 * stop the stub, unregister the static lifecycle tracker and clear its initialized flag so the
 * next test's Application can register it again.
 */
package com.calmeto.main.adconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.calmeto.lib.ad.country.AdConfigPath;

import java.io.File;
import java.util.concurrent.Callable;

import com.sysatro.lifecycle.LifecycleTracker;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/**
 * The ad config files are fetched from the backend (cms/key/mget "dl_adconf_gp"), written under
 * the names the ad library reads, and their md5 is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class AdConfigManagerTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        // The stub's base URL is stored under the debug server key before any fetch is started.
        Prefs.putString("v2mate_debug_server_key", backend.baseUrl());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** DvbApplication registered the static LifecycleTracker with this test's Application: free it for the next one. */
    @After
    public void releaseLifecycleTracker() throws Exception {
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(LifecycleTracker.INSTANCE);
        Field initialized = LifecycleTracker.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    @Test
    public void theConfigFilesAreDownloadedAndTheirMd5Recorded() throws Exception {
        File dir = new File(AdConfigPath.instance.getConfigDir());
        File ids = new File(dir, "ad_id_config");
        File config = new File(dir, "ad_config");
        // Both files are deleted first, so finding them afterwards can only come from this fetch.
        ids.delete();
        config.delete();

        AdConfigManager.getInstance().fetchConfigs();
        // The fetch completes asynchronously, so the test waits until both Prefs entries are
        // non-empty.
        waitFor(() -> !Prefs.getString("ad_id_config", "").isEmpty() && !Prefs.getString("ad_config", "").isEmpty());

        assertTrue(ids.exists() && config.exists());
        assertTrue(co.calmeto.lib.ad.AdConfigManager.Companion.loadConfigFile("ad_id_config").getJSONObject("config").has("launch_inter"));
        assertTrue(co.calmeto.lib.ad.AdConfigManager.Companion.loadConfigFile("ad_config").getJSONObject("timing").getJSONObject("show").has("back_app"));
        // 32 characters is the length of an md5 digest written in hex.
        assertEquals(32, Prefs.getString("ad_config", "").length());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls against the real clock for up to 30 s; each pass fails the test once time is up,
        // runs queued main-looper tasks and sleeps 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
