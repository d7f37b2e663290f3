package co.calmeto.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import co.calmeto.lib.ad.base.AdItem;
import co.calmeto.lib.ad.country.AdConfigPath;
import co.calmeto.lib.ad.country.CountryCodes;

import com.calmeto.main.splash.SplashActivity;
import com.syrenor.process.AppContextHolder;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import com.sysatro.lifecycle.LifecycleTracker;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.BackendServer;

/**
 * The back-to-app splash: the interstitial the "launch" placement loaded is shown by the splash's
 * "back_app" placement when the app comes back after more than 30 s in the background, and its
 * opening ends the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class BackAppSplashTest {
    /** A screen of the app: SplashActivity with its splash container, as MusicFloatActivity sets it. */
    public static class Screen extends SplashActivity {
        FrameLayout splash;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            splash = new FrameLayout(this);
            splash.setId(View.generateViewId());
            splash.setVisibility(View.GONE);
            root.addView(splash);
            setContentView(root);
            setSplashLayoutContainer(splash);
        }
    }

    @Before
    public void setUp() throws IOException {
        AdConfigManager.adsById.clear();
        AdConfigManager.placementsByName.clear();
        AdConfigManager.timingByPlace.clear();
        // the ad config files as the backend serves them
        File dir = new File(AdConfigPath.instance.getConfigDir());
        dir.mkdirs();
        write(new File(dir, "ad_id_config"), servedFile("ad_id_config.json"));
        write(new File(dir, "ad_config"), servedFile("ad_config.json"));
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
    public void backAppShowsTheLaunchInterstitialAndEndsTheSplash() throws Exception {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        // LoadingActivity.loadAd: the launch placement preloads the interstitial
        new AdLoader.Builder(screen).setSourceTag(CountryCodes.INSTANCE.getCountryCode(screen)).setPlacement("launch").build().load();
        idleFor(100);
        AdItem interstitial = AdConfigManager.adsById.get("local-launch-interstitial");
        assertNotNull(interstitial);
        assertEquals(null, screen.getSupportFragmentManager().findFragmentByTag("splash"));

        // 31 s in the background (the clock AppContextHolder reads is the real one), then back
        controller.pause().stop();
        Field since = AppContextHolder.class.getDeclaredField("backgroundSince");
        since.setAccessible(true);
        since.setLong(null, since.getLong(null) - 31000);
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("splash"));
        assertEquals(View.VISIBLE, screen.splash.getVisibility());

        // the ad opens after 1 s and ends the splash before its own 2 s
        idleFor(1500);
        assertFalse(interstitial.isLoaded());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("splash"));
        assertEquals(View.GONE, screen.splash.getVisibility());
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String servedFile(String name) throws IOException {
        String json = new String(Files.readAllBytes(BackendServer.DEFAULT_DATA.toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("files").get(name).getAsString();
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
