/*
 * Drives MainActivity's tab handling under Robolectric against a stub backend. It covers typed
 * input and search, opening, selecting and closing tabs, the tab limit, private tabs, the
 * selection menu's translate item, and tab restore across activity instances. Each test reaches
 * tabs through the TabController.INSTANCE singleton and reads what a tab loaded from the
 * Robolectric shadow of its system WebView. setUp must start the backend and store its address
 * before MainActivity is built. tearDown turns private mode off, destroys the activity, resets the
 * DAO and stops the backend. Work the app posts to the main looper runs only when the test idles
 * it, so most steps idle after acting.
 */
package com.syrenor.spn.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.HistoryDao;
import com.syrenor.process.BrowserNavigator;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.mode.PrivateModeSwitch;
import com.sysatro.lifecycle.LifecycleTracker;
import com.tx.webkit.extension.WebViewExtensionClient;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/** From MainActivity: pages load in tabs, tabs open/switch/close, private tabs, restore. */
@RunWith(RobolectricTestRunner.class)
public class TabJobTest {
    /**
     * A static singleton, so it is not rebuilt per test; each test expects exactly one tab after
     * setUp.
     */
    private final TabController tabs = TabController.INSTANCE;
    private BackendServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
        trackThisApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what MainActivity posted to the main looper during setup before any test reads tab
        // state.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Robolectric makes a new Application for each test while LifecycleTracker, a static, stays
     * registered with the first one only; it is moved to this test's Application.
     */
    public static void trackThisApplication() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Unregistering first keeps the tracker from getting each lifecycle callback twice if this
        // Application already holds it.
        app.unregisterActivityLifecycleCallbacks(LifecycleTracker.INSTANCE);
        // The flag is private and static, so it is reached by reflection and set with a null
        // receiver.
        java.lang.reflect.Field initialized = LifecycleTracker.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        LifecycleTracker.INSTANCE.register(app);
    }

    @After
    public void tearDown() {
        // The private-mode switch is a singleton; a test that left it on would hand private mode
        // to the next test, so it is toggled back here.
        if (PrivateModeSwitch.getInstance().isEnabled()) PrivateModeSwitch.getInstance().toggle();
        if (main != null) main.pause().stop().destroy();
        DaoProvider.instance.reset();
        server.stop();
    }

    private static ShadowWebView page(BrowserTab tab) {
        // A tab wraps its own WebView type; the Android WebView inside it is what Robolectric
        // shadows, and the shadow records loaded URLs and holds the chrome client.
        return shadowOf(tab.getWebView().getSystemWebView());
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // At most 1500 passes, each idling the main looper and sleeping 20 ms, which is roughly 30
        // s of real time; the sleep gives the thread writing history time to finish.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition still false after the last pass fails
        // the test here instead of returning quietly.
        assertTrue(condition.call());
    }

    @Test
    public void typedUrlAndSearchWordsLoadInTheCurrentTabAndTheTitleGoesToHistory() throws Exception {
        assertEquals(1, tabs.getTabCount());
        // Input without a scheme; only the tail of the loaded URL is asserted, so any prefix the
        // app adds is allowed.
        tabs.searchOrOpen("news.example/today", "input", "");
        ShadowLooper.idleMainLooper();
        BrowserTab tab = tabs.getCurrentTab();
        assertTrue(page(tab).getLastLoadedUrl().endsWith("news.example/today"));

        // The shadow WebView loads nothing, so the title callback is fired by hand; history is
        // written asynchronously, hence the wait for one row.
        page(tab).getWebChromeClient().onReceivedTitle(tab.getWebView().getSystemWebView(), "Today");
        HistoryDao history = DaoProvider.instance.getDaoSession().getHistoryDao();
        waitUntil(() -> history.count() == 1);
        assertEquals("Today", history.queryBuilder().unique().getTitle());

        // Words with a space are not a URL: the current tab loads a DuckDuckGo search carrying the
        // words, and the tab count stays 1.
        tabs.searchOrOpen("cute cats", "input", "");
        ShadowLooper.idleMainLooper();
        String searched = page(tabs.getCurrentTab()).getLastLoadedUrl();
        assertTrue(searched, searched.contains("duckduckgo") && searched.contains("cute"));
        assertEquals(1, tabs.getTabCount());
    }

    @Test
    public void tabsOpenSwitchCloseAndCloseAll() {
        BrowserTab first = tabs.getCurrentTab();
        // With true as the second argument the URL opens in a new tab that becomes current, as the
        // count of 2 and the distinct tab show.
        assertTrue(tabs.loadUrlInTab("https://one.example/", true, false, null));
        BrowserTab second = tabs.getCurrentTab();
        assertEquals(2, tabs.getTabCount());
        assertNotSame(first, second);
        assertEquals("https://one.example/", page(second).getLastLoadedUrl());

        tabs.selectTab(first);
        assertSame(first, tabs.getCurrentTab());
        // Closing the selected tab moves the selection to the one left, the second.
        tabs.removeTab(first);
        assertEquals(1, tabs.getTabCount());
        assertSame(second, tabs.getCurrentTab());

        // Resetting leaves one new tab on the home URL, so the count is 1 again, not 0.
        tabs.closeAllAndReset(true, true);
        assertEquals(1, tabs.getTabCount());
        assertTrue(BrowserNavigator.INSTANCE.isNewTabUrl(tabs.getCurrentTab().getUrl()));
    }

    @Test
    public void aThirteenthTabIsRefused() {
        // Starts from the count setUp left (1), so 11 loads, p1 to p11, bring the total to the
        // limit of 12.
        for (int i = tabs.getTabCount(); i < 12; i++) {
            assertTrue(tabs.loadUrlInTab("https://p" + i + ".example/", true, true, null));
        }
        // The refused load returns false and leaves the count at 12.
        assertFalse(tabs.loadUrlInTab("https://p13.example/", true, true, null));
        assertEquals(12, tabs.getTabCount());
    }

    @Test
    public void privateTabsStayApartAndLeaveNoHistory() throws Exception {
        BrowserTab normal = tabs.getCurrentTab();
        // With private mode on, the next load lands in a private tab that becomes current.
        PrivateModeSwitch.getInstance().toggle();
        tabs.loadUrlInTab("https://secret.example/", false, false, null);
        BrowserTab secret = tabs.getCurrentTab();
        assertTrue(secret.isPrivate());
        assertEquals(1, tabs.getPrivateTabCount());
        page(secret).getWebChromeClient().onReceivedTitle(secret.getWebView().getSystemWebView(), "Secret");

        // Turning private mode off makes the normal tab current again; getTabCount leaves the
        // private tab out, so it still reads 1.
        PrivateModeSwitch.getInstance().toggle();
        assertSame(normal, tabs.getCurrentTab());
        assertEquals(1, tabs.getTabCount());
        tabs.loadUrlInTab("https://open.example/", false, false, null);
        page(normal).getWebChromeClient().onReceivedTitle(normal.getWebView().getSystemWebView(), "Open");
        HistoryDao history = DaoProvider.instance.getDaoSession().getHistoryDao();
        // Visits are written one at a time in the order they come: the first one in tells whether
        // the private page's was kept.
        waitUntil(() -> history.count() >= 1);
        assertEquals(1, history.count());
        assertEquals("https://open.example/", history.queryBuilder().unique().getUrl());
    }

    @Test
    public void selectedTextIsTranslatedFromTheSelectionMenu() {
        SelectionMenuController menu = new SelectionMenuController(main.get());
        tabs.loadUrlInTab("https://one.example/", false, false, null);
        // Only the client declared inside SelectionMenuController receives the selection; the
        // other extension clients are left alone.
        for (WebViewExtensionClient client : tabs.getExtensionClients()) {
            if (client.getClass().getEnclosingClass() == SelectionMenuController.class) client.onSelectionChanged(null, "bonjour");
        }
        // Menu item 9 with a null view; the check below expects a Google Translate URL whose last
        // parameter is the selected text.
        menu.onMenuItemClick(9, null);
        String loaded = page(tabs.getCurrentTab()).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("https://translate.google.com/") && loaded.endsWith("&text=bonjour"));
    }

    @Test
    public void aVisitedTabComesBackInTheNextMainActivity() {
        tabs.loadUrlInTab("https://kept.example/", true, false, null);
        // Gives the shadow WebView a history entry, so the tab holds a visited page and not just a
        // load request.
        page(tabs.getCurrentTab()).pushEntryToHistory("https://kept.example/");
        // Saved to compare with the title of the tab rebuilt in the next activity.
        String currentKey = tabs.getCurrentTab().getTitle();
        main.pause().stop().destroy();

        // Built the same way as in setUp, then idled so the restore work runs before counting.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // The first tab held only the home page, which is not stored.
        assertEquals(1, tabs.getTabCount());
        assertEquals(currentKey, tabs.getCurrentTab().getTitle());
    }
}
