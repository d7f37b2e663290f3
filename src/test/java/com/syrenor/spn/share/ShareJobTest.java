package com.syrenor.spn.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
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
        ShadowLooper.idleMainLooper();
        PopupWindow sharePopup = latestPopup();
        sharePopup.getContentView().findViewById(R.id.share_more).performClick();
        for (int i = 0; i < 100 && latestPopup() == sharePopup; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertNotSame(sharePopup, latestPopup());
        assertNotNull(latestPopup().getContentView().findViewById(R.id.share_more_list));
        LoadingActivityStartTest.screenshot(latestPopup().getContentView().getRootView(), "share_more");
    }
}
