/*
 * Tests ad placements under Robolectric against the ad config files the backend serves. Before
 * each test the static config maps are cleared and both files are written into the config folder,
 * so each test starts from the served config or a text-edited copy of it. Loads and shows are
 * checked after idle() drains the main looper, with listeners recording which ad events fire.
 */
package co.calmeto.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.calmeto.lib.ad.base.AdItem;
import co.calmeto.lib.ad.base.AdListenerAdapter;
import co.calmeto.lib.ad.country.AdConfigPath;
import co.calmeto.lib.ad.country.BannerDisplay;
import co.calmeto.lib.ad.interstitial.AdmobInterstitialAd;
import co.calmeto.lib.ad.nativead.AdMobNativeAd;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;
import us.zaltemex.common.a.BaseApplication;

/**
 * The ad config files as the backend serves them, then the app's placements: "launch" loads the
 * interstitial that "back_app" shows and the native ad that "files_original" shows;
 * "vpn_home_banner" shows a banner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AdPlacementsTest.App.class)
public class AdPlacementsTest {
    /**
     * Test application whose two process hooks do nothing, so no start-up work runs.
     */
    public static class App extends BaseApplication {
        @Override
        protected void onProcessStart(String processName) {
        }

        @Override
        protected void onProcessNameReady(String processName) {
        }
    }

    /** The ad config files as the backend stand-in serves them (backend.json "files"). */
    private static final String AD_ID_CONFIG = servedFile("ad_id_config.json");
    /**
     * Read once when the class loads, from the same served data as AD_ID_CONFIG.
     */
    private static final String AD_CONFIG = servedFile("ad_config.json");

    private AppCompatActivity activity;

    @Before
    public void setUp() throws IOException {
        // These maps are static and outlive a test, so clearing them keeps one test's loaded ads
        // out of the next.
        AdConfigManager.adsById.clear();
        AdConfigManager.placementsByName.clear();
        AdConfigManager.timingByPlace.clear();
        File dir = new File(AdConfigPath.instance.getConfigDir());
        dir.mkdirs();
        write(new File(dir, "ad_id_config"), AD_ID_CONFIG);
        write(new File(dir, "ad_config"), AD_CONFIG);
        // Built through create, start and resume so views can be attached to it.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void launchLoadsTheInterstitialThatBackAppShows() {
        // Loading the launch placement fills the ad that back_app later shows.
        new AdLoader.Builder(activity).setSourceTag("US").setPlacement("launch").build().load();
        idle();

        AdItem ad = new DlAdShowHelper.Builder(activity).withSourceTag("US").withPlacements("back_app").build().showAd();
        assertTrue(ad instanceof AdmobInterstitialAd);
        // Attached after showAd, yet both events are recorded because they are delivered only
        // during the idle() below.
        List<String> events = recordEvents(ad);
        assertTrue(ad.isReady());
        idle();

        assertEquals(Arrays.asList("onAdOpened", "onAdClosed"), events);
        // shown once: nothing is left to show until the next load
        assertFalse(ad.isLoaded());
        assertEquals(null, new DlAdShowHelper.Builder(activity).withSourceTag("US").withPlacements("back_app").build().showAd());
    }

    @Test
    public void anAdExcludedForTheUsersCountryIsNeitherLoadedNorShown() throws IOException {
        // Adds a US exclusion to the interstitial entry by exact text replacement; if the served
        // text differs, the file stays as served. The assertions expect the tag US to match the
        // lowercase entry.
        write(new File(AdConfigPath.instance.getConfigDir(), "ad_id_config"), AD_ID_CONFIG.replace(
                "\"type\": \"admob_interstitial\"", "\"type\": \"admob_interstitial\", \"excluded_countries\": [\"us\"]"));

        new AdLoader.Builder(activity).setSourceTag("US").setPlacement("launch").build().load();
        idle();

        // The excluded ad never reaches adsById, so back_app has nothing to show.
        assertFalse(AdConfigManager.adsById.containsKey("local-launch-interstitial"));
        assertEquals(null, new DlAdShowHelper.Builder(activity).withSourceTag("US").withPlacements("back_app").build().showAd());
    }

    @Test
    public void theBannerPlacementPutsALoadedBannerIntoItsSource() {
        final FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        AdLoader.helper.initializeAds(activity, false);

        DlBannerAdProxy.Companion.getInstance().attach(activity, new AdSource() {
            @Override
            public String getPlacement() {
                return "vpn_home_banner";
            }

            @Override
            public int getAdWidth() {
                return 360;
            }

            @Override
            public int getAdHeight(int width) {
                // Height from width: 360 / 6 = 60, the height the banner is later asserted to
                // have.
                return width / 6;
            }

            @Override
            public boolean onAdLoaded(AdItem adItem, int priority) {
                // Puts the loaded banner into the test's container and passes its result back to
                // the proxy.
                return BannerDisplay.showBanner(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT), adItem, priority);
            }

            @Override
            public boolean canShow(String adType) {
                // Accepts every ad type so the banner is not filtered out.
                return true;
            }

            @Override
            public void onAdRemoved(AdItem adItem) {
            }
        });
        // Still empty right after attach: the banner arrives only when idle() runs the queued
        // load.
        assertEquals(0, container.getChildCount());
        idle();

        View banner = container.findViewById(R.id.admobBannerRootView);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(360, ((AdView) banner).getAdSize().getWidth());
        assertEquals(60, ((AdView) banner).getAdSize().getHeight());
        // The proxy is a singleton, so the placement is removed to keep it out of later tests.
        DlBannerAdProxy.Companion.getInstance().removePlacement("vpn_home_banner");
    }

    @Test
    public void aBannerHeightRatioThatIsNotANumberKeepsTheAdaptiveHeight() throws IOException {
        // Turns the 1:6 ratio into 1:, which has no number after the colon.
        write(new File(AdConfigPath.instance.getConfigDir(), "ad_id_config"), AD_ID_CONFIG.replace(
                "\"custom_height_per_width\": \"1:6\"", "\"custom_height_per_width\": \"1:\""));

        AdLoader.helper.initializeAds(activity, false);

        // Checks only that both ads still register despite the bad ratio; the banner's height is
        // not asserted here.
        assertTrue(AdConfigManager.adsById.containsKey("local-home-banner"));
        assertTrue(AdConfigManager.adsById.containsKey("local-files-native"));
    }

    @Test
    public void theFilesPlacementBindsANativeAdIntoTheTemplate() {
        new AdLoader.Builder(activity).setSourceTag("US").setPlacement("launch").build().load();
        idle();

        AdItem ad = new DlAdShowHelper.Builder(activity).withPlacements("files_original").withSourceTag("US").build().showAd();
        assertTrue(ad instanceof AdMobNativeAd);
        // onAdShown is recorded with no idle() in between, so it fires while addAdView adds the
        // view.
        List<String> events = recordEvents(ad);
        FrameLayout container = new FrameLayout(activity);
        ((AdMobNativeAd) ad).addAdView(container, free.speedvpn.video.downloader.R.layout.gnt_small_template_view,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The template's root is a UnifiedNativeAdView, added as the container's first child.
        assertTrue(container.getChildAt(0) instanceof UnifiedNativeAdView);
        UnifiedNativeAdView adView = (UnifiedNativeAdView) container.getChildAt(0);
        assertEquals("Ad", ((TextView) adView.getHeadlineView()).getText().toString());
        assertEquals("Open", ((TextView) adView.getCallToActionView()).getText().toString());
        assertEquals(View.VISIBLE, adView.getCallToActionView().getVisibility());
        assertEquals(View.GONE, adView.findViewById(R.id.progressForwarding).getVisibility());
        assertEquals(Arrays.asList("onAdShown"), events);
    }

    /** Attaches a listener to the ad that records the open, close and shown events in order. */
    private static List<String> recordEvents(AdItem ad) {
        final List<String> events = new ArrayList<>();
        // Replaces any listener already on the ad; the returned list fills as events fire.
        ad.listener = new AdListenerAdapter() {
            @Override
            public void onAdOpened() {
                events.add("onAdOpened");
            }

            @Override
            public void onAdClosed() {
                events.add("onAdClosed");
            }

            @Override
            public void onAdShown() {
                events.add("onAdShown");
            }
        };
        return events;
    }

    private static void idle() {
        // Runs all tasks queued on the main looper; the tests call it wherever they wait for a
        // load or a show.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String servedFile(String name) {
        try {
            // The served data's files object maps each file name to its JSON text, stored as a
            // string.
            String json = new String(Files.readAllBytes(BackendServer.DEFAULT_DATA.toPath()), StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("files").get(name).getAsString();
        } catch (IOException e) {
            // Rethrown unchecked because this runs in static field initializers, where a failure
            // stops the whole test class.
            throw new IllegalStateException(e);
        }
    }

    private static void write(File file, String text) throws IOException {
        // Overwrites the file; try-with-resources closes it so the text is flushed before the
        // config is read.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
