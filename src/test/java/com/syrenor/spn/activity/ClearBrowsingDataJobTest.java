/*
 * Runs one full clear of browsing data under Robolectric. setUp starts BackendServer, stores its
 * base URL in Prefs and builds MainActivity. The test then lays down one trace of each kind
 * through the app's singletons: a search in TabController, a cookie in CookieManager and a saved
 * login through LoginAuthManager. It opens the settings screen, follows the intent it starts to
 * the clear-trace screen and presses that screen's button. Afterwards it reads back the DAO
 * counts, the search history list, the cookie store and the login database. Work finishes off the
 * main thread, so waitUntil alternates main-looper idles with short sleeps.
 */
package com.syrenor.spn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calmeto.main.search.suggest.SearchHistory;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DaoSession;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.login.LoginAuthItem;
import com.syrenor.spn.login.LoginAuthManager;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabJobTest;
import com.syrenor.spn.tab.BrowserTab;
import com.tx.webkit.CookieManager;

import free.speedvpn.video.downloader.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/** History, search words and history, cookies and saved logins are gone after the clear-trace screen runs. */
@RunWith(RobolectricTestRunner.class)
public class ClearBrowsingDataJobTest {
    private BackendServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        // The URL is stored before MainActivity is built, so it is already set before anything the
        // launch starts can read it.
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
        TabJobTest.trackThisApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // main stays null if setUp failed before the build, so it is checked. The activity is torn
        // down first, then the DAO provider is reset and the server stopped, the reverse of
        // setUp's order.
        if (main != null) main.pause().stop().destroy();
        DaoProvider.instance.reset();
        server.stop();
    }

    /**
     * Checks the condition before each round, then idles the main looper and sleeps 20 ms, for at
     * most 1500 rounds (about 30 s of sleep). The final assert makes a timeout fail the test
     * instead of returning quietly.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void clearTraceFromTheSettingsRemovesEveryKindOfTrace() throws Exception {
        DaoSession db = DaoProvider.instance.getDaoSession();
        TabController tabs = TabController.INSTANCE;
        tabs.searchOrOpen("cute cats", "input", "");
        ShadowLooper.idleMainLooper();
        BrowserTab tab = tabs.getCurrentTab();
        // Hands the tab's WebChromeClient a page title, as a loaded page would report it.
        shadowOf(tab.getWebView().getSystemWebView()).getWebChromeClient()
                .onReceivedTitle(tab.getWebView().getSystemWebView(), "Cats");
        CookieManager.getInstance().setCookie("https://cats.example/", "seen=1");
        // The login database may not exist yet at this point, so the test waits until getDatabase
        // returns one before saving into it.
        waitUntil(() -> LoginAuthManager.getDatabase(LoginAuthManager.shared) != null);
        LoginAuthManager.getDatabase(LoginAuthManager.shared).saveItem(
                new LoginAuthItem("https://cats.example/", "https://cats.example/", "", "ann", "pw"));
        // Exactly one history row and one search word must exist before clearing; otherwise the
        // zero counts checked after the clear would prove nothing.
        waitUntil(() -> db.getHistoryDao().count() == 1 && db.getSearchWordDao().count() == 1);
        assertEquals("cute cats", SearchHistory.getInstance().getHistory().get(0));

        SpnSettingActivity settings = Robolectric.buildActivity(SpnSettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_clear_trace_view).performClick();
        // Robolectric records the started intent instead of opening the screen, so the clear-trace
        // activity is built from it by hand, keeping any extras the settings screen put in it.
        Intent next = shadowOf(settings).getNextStartedActivity();
        SpnClearTraceActivity clear = Robolectric.buildActivity(SpnClearTraceActivity.class, next).setup().get();
        clear.findViewById(R.id.clear_trace_button).performClick();

        // Clearing ends asynchronously; the other stores are read only once both DAO counts have
        // reached zero.
        waitUntil(() -> db.getHistoryDao().count() == 0 && db.getSearchWordDao().count() == 0);
        assertTrue("the search page lists no words", SearchHistory.getInstance().getHistory().isEmpty());
        assertNull(CookieManager.getInstance().getCookie("https://cats.example/"));
        assertNull(LoginAuthManager.getDatabase(LoginAuthManager.shared).findByRealm("https://cats.example/"));
        // The clear-trace screen is expected to close itself once clearing is done.
        assertTrue(clear.isFinishing());
    }
}
