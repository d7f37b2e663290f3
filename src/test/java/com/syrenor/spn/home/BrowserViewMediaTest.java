/*
 * Feeds BrowserView's chrome client console messages of the kind a page script sends, and checks
 * what becomes the browser page's download offer: the arguments stored under the web_down_* keys
 * and the visibility of the url bar's Lottie view. Each test builds a fresh MainActivity against a
 * local backend, makes a chrome client for the activity's own browser view, and tears both down
 * afterwards.
 */
package com.syrenor.spn.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.syrenor.process.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/**
 * What a page reports through console messages becomes the download offer of the browser page:
 * the url bar's media animation shows and WebDownloadDialog gets the page's arguments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.calmeto.main.myfile.MountedStorageApp.class)
public class BrowserViewMediaTest {
    private BackendServer server;
    private ActivityController<MainActivity> mainController;
    private BrowserView page;
    private BrowserView.BrowserChromeClient client;

    @Before
    public void start() throws Exception {
        // One Application per process on a device; here each test has its own, and the app's
        // one-time start registered the lifecycle registry with the first one only.
        com.sysatro.lifecycle.LifecycleTracker.INSTANCE.register(org.robolectric.RuntimeEnvironment.getApplication());
        server = BackendServer.start();
        // Written before MainActivity is built, so requests made during its setup already go to
        // the local server.
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        page = main.getHomeRoot().ensureBrowserView();
        // The client wraps the page the activity shows, so its messages change that page's
        // download arguments and url bar.
        client = new BrowserView.BrowserChromeClient(page);
        // Runs the tasks that setup posted to the main looper, so no setup work is still pending
        // when a test sends its messages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // Guarded because setup can throw before the activity controller is assigned.
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void facebookVideoLinkIsOfferedForDownload() {
        client.onConsoleMessage("facebook&%&downloadhttps://video.example/v.mp4|videoID=7", 1, "page");
        // The test expects a duration of 12.6 seconds to be shown as "0:13": rounded to 13 whole
        // seconds and written as minutes:seconds.
        client.onConsoleMessage("facebook&%&videodur12.6", 1, "page");

        assertEquals("Facebook", page.getDownloadArgs().getString("web_down_key"));
        assertEquals("https://video.example/v.mp4|videoID=7", page.getDownloadArgs().getString("web_down_url"));
        assertEquals("0:13", page.getDownloadArgs().getString("web_down_dur"));
        assertEquals(View.VISIBLE, page.getWebUrlBar().getMUrlBarLottie().getVisibility());
    }

    @Test
    public void facebookLinkWithoutVideoMarkIsNotOffered() {
        // Same key and download command as the first test but without its |videoID= part, so the
        // animation is expected to stay GONE.
        client.onConsoleMessage("facebook&%&downloadhttps://www.example/profile", 1, "page");

        assertEquals(View.GONE, page.getWebUrlBar().getMUrlBarLottie().getVisibility());
    }

    @Test
    public void aRepeatedMessageWithinOneSecondIsIgnored() {
        client.onConsoleMessage("twitter&%&downloadhttps://video.example/a.mp4", 1, "page");
        // The URL change between two identical messages is expected to clear the first offer; a
        // null key then shows that the second message, sent within a second, did not set it again.
        page.updateCurrentUrl("https://other.example/");
        client.onConsoleMessage("twitter&%&downloadhttps://video.example/a.mp4", 1, "page");

        assertNull(page.getDownloadArgs().getString("web_down_key"));
    }
}
