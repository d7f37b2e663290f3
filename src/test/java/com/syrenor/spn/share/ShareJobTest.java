/*
 * Tests the share popup built by ShareConfig for a page, with MainActivity running against a stub
 * backend. The first share sets only title and URL, and its copy link button fills the clipboard.
 * Shares that add a picture and request code 1005 go on, through the more button, to a second
 * popup listing apps. The tests check the clipboard, the quality of the picture written for
 * sharing and the text sent to a chosen app, and screenshot both popups.
 */
package com.syrenor.spn.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.download.turbo.start.LoadingActivityStartTest;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabJobTest;
import com.syrenor.spn.tab.BrowserTab;

import free.speedvpn.video.downloader.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/** The page shown in the current tab is shared through ShareConfig and SharePopup. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
    private BackendServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
        TabJobTest.trackThisApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
        server.stop();
    }

    /**
     * Robolectric records popups on the application shadow; the most recently shown one is the
     * popup under test.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void copyLinkPutsThePageUrlOnTheClipboardAndMoreOpensTheAppList() throws Exception {
        TabController.INSTANCE.loadUrlInTab("https://share.example/page", false, false, null);
        BrowserTab tab = TabController.INSTANCE.getCurrentTab();
        ShareConfig.with(main.get()).setTitle(tab.getDisplayTitle()).setUrl(tab.getUrl()).share();
        ShadowLooper.idleMainLooper();
        LoadingActivityStartTest.screenshot(latestPopup().getContentView().getRootView(), "share_popup");
        latestPopup().getContentView().findViewById(R.id.share_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://share.example/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With the page's picture the share goes on to the list of apps (MoreSharePopup).
        ShareConfig.with(main.get()).setTitle(tab.getDisplayTitle()).setUrl(tab.getUrl())
                .setImage(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)).setRequestCode(1005).share();
        assertNotNull(openAppList().getContentView().findViewById(R.id.share_more_list));
        LoadingActivityStartTest.screenshot(latestPopup().getContentView().getRootView(), "share_more");
    }

    /** Taps "more" on the share popup just shown and waits for the list of apps to replace it. */
    private static PopupWindow openAppList() throws Exception {
        // Runs pending main-thread work so the share popup is shown before it is read.
        ShadowLooper.idleMainLooper();
        PopupWindow sharePopup = latestPopup();
        sharePopup.getContentView().findViewById(R.id.share_more).performClick();
        // Up to 100 rounds, each advancing the looper 200 ms and sleeping 20 ms, until a different
        // popup becomes the latest; assertNotSame fails the test if the list never replaced it.
        for (int i = 0; i < 100 && latestPopup() == sharePopup; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertNotSame(sharePopup, latestPopup());
        return latestPopup();
    }

    /** A gray level that changes from pixel to pixel, so a coarse JPEG loses it. */
    private static int gray(int x, int y) {
        // Operands are never negative, so the result stays in 0 to 255. For example, x = 1, y = 2
        // gives (7 + 26) * 4 = 132, and x = 10, y = 10 gives 200 * 13 = 2600, which is 40 mod 256.
        return (x * 7 + y * 13) * (x + 3) % 256;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedPictureKeepsItsDetail() throws Exception {
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            // Writes the same level to red, green and blue, so the red channel alone can be
            // compared below.
            for (int y = 0; y < 64; y++) picture.setPixel(x, y, Color.rgb(gray(x, y), gray(x, y), gray(x, y)));
        }
        ShareConfig.with(main.get()).setTitle("Page").setUrl("https://share.example/page")
                .setImage(picture).setRequestCode(1005).share();
        openAppList();
        // Reads the picture back from the path held in ShareConfig.selectedPackage once the list
        // of apps is open.
        Bitmap saved = BitmapFactory.decodeFile(ShareConfig.selectedPackage);
        long diff = 0;
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) diff += Math.abs(Color.red(saved.getPixel(x, y)) - gray(x, y));
        }
        // 64 × 64 = 4096 pixels, so diff / 4096 is the mean absolute red difference in whole
        // levels; a mean of 8 or more fails.
        assertTrue("mean difference " + diff / 4096, diff / 4096 < 8);
    }

    @Test
    public void titleWithAPercentSignIsStillSharedAsText() throws Exception {
        // The list keeps only exported activities of the apps on its allow-list.
        ComponentName app = new ComponentName("org.telegram.messenger", "org.telegram.messenger.Send");
        // Registers an exported activity under that package that accepts ACTION_SEND of text/plain
        // in the default category, so the list has an app to offer.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        ActivityInfo info = shadowOf(main.get().getPackageManager()).addActivityIfNotPresent(app);
        info.exported = true;
        // The exported flag is set on the returned info and then written back, so the package
        // manager's stored entry carries it.
        shadowOf(main.get().getPackageManager()).addOrUpdateActivity(info);
        shadowOf(main.get().getPackageManager()).addIntentFilterForActivity(app, filter);

        ShareConfig.with(main.get()).setTitle("100% off").setUrl("https://share.example/sale")
                .setImage(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)).setRequestCode(1005).share();
        ViewGroup list = openAppList().getContentView().findViewById(R.id.share_more_list);
        // Taps the second row; the next started activity's EXTRA_TEXT is then read as what was
        // sent.
        list.getChildAt(1).findViewById(R.id.item_root_layout).performClick();
        String text = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT);
        // The text passes only if it starts with the title, % sign included, and ends with the
        // URL; the message shows the text on failure.
        assertTrue(text, text != null && text.startsWith("100% off") && text.endsWith("https://share.example/sale"));
    }
}
