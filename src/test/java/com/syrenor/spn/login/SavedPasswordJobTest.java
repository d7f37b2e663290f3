/*
 * Drives the browser's saved-password flow in MainActivity against a stub backend. Once the
 * password store is open, it feeds the tab's WebViewExtensionClient a submitted login and confirms
 * the save dialog. It then feeds a rendered form for the same realm and checks that the handler
 * receives the stored username and password.
 */
package com.syrenor.spn.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrenor.process.MainActivity;
import com.syrenor.spn.tab.CustomWebView;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabJobTest;
import com.tx.webkit.extension.WebViewExtensionClient;

import free.speedvpn.video.downloader.R;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/** A login sent from a page is saved once the user agrees, and filled in on the next visit. */
@RunWith(RobolectricTestRunner.class)
public class SavedPasswordJobTest {
    private BackendServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Starts the stub backend and points the app at it before MainActivity is built, so its
        // first requests go there.
        server = BackendServer.start();
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
        TabJobTest.trackThisApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // main stays null when setUp fails before building it.
        if (main != null) main.pause().stop().destroy();
        server.stop();
    }

    /**
     * Polls the condition, idling the main looper and sleeping 20 ms between tries, up to 1500
     * tries (about 30 s). The final assert calls it once more, so a timeout fails the test instead
     * of going on.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void aSubmittedLoginIsSavedOnConfirmAndFilledOnTheNextVisit() throws Exception {
        // The password store opens when the web engine reports it has loaded (AppInitializer).
        waitUntil(() -> LoginAuthManager.getDatabase(LoginAuthManager.shared) != null);
        TabController.INSTANCE.loadUrlInTab("https://login.example/signin", false, false, null);
        CustomWebView web = TabController.INSTANCE.getCurrentTab().getWebView();
        WebViewExtensionClient page = web.getWebViewExtension().getWebViewClient();
        String realm = "https://login.example/";
        // Plays the engine's callback for a submitted form: the realm, the two page URLs, then the
        // username and password.
        page.onPasswordFormSubmitted(web, realm, realm + "signin", realm + "session", "ann", "s3cret");
        // The offer to save shows half a second later.
        waitUntil(() -> {
            // Each try advances the main looper 100 ms, so the delayed offer can come due within
            // the wait.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_btn_confirm) != null;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_btn_confirm).performClick();

        // An array because the anonymous handler can only write into an effectively final local.
        String[] filled = new String[2];
        page.onPasswordFormRendered(web, realm, realm + "signin", realm + "session",
                new WebViewExtensionClient.PasswordFormHandler() {
                    @Override
                    public void proceed(String username, String password, String extra) {
                        filled[0] = username;
                        filled[1] = password;
                    }

                    @Override
                    public void cancel() {
                        filled[0] = "cancelled";
                    }
                });
        // Nothing is idled after onPasswordFormRendered, so the handler must be called before that
        // returns; a cancel, or no call at all, fails here.
        assertArrayEquals(new String[] {"ann", "s3cret"}, filled);
    }
}
