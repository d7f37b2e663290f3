/*
 * Runs the home page flows end to end under Robolectric: each test starts from LoadingActivity as
 * a launcher would, follows the Intent it fires into MainActivity, then drives taps, back presses,
 * swipes and typing on the real views and checks TabController, the page mode and each WebView's
 * last loaded URL. Local HTTP servers answer with pages, region replies and search suggestions;
 * for the suggestion tests ImageLoader's OkHttp client is swapped for one rerouted to such a
 * server. Singletons such as TabController, PrivateModeSwitch, AppPreferences and ImageLoader
 * outlive a test, so state changed in them is restored in finally blocks or in stop.
 */
package com.syrenor.spn.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.calmeto.main.home.dialog.ExitDialog;
import com.calmeto.main.search.SearchCopyDialog;
import com.calmeto.main.search.suggest.SearchHistory;
import com.download.turbo.start.LoadingActivity;
import com.download.turbo.start.LoadingActivityStartTest;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sysatro.cache.ImageLoader;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.home.gridsite.GridCellView;
import com.syrenor.spn.home.gridsite.GridSiteView;
import com.syrenor.spn.download.DownloadTestServer;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.history.HistoryActivity;
import com.syrenor.spn.locationbar.SearchEngineHelper;
import com.syrenor.spn.mode.PrivateModeSwitch;
import com.syrenor.spn.suggest.SearchSuggestion;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.WebPageDialogsJobTest;
import com.syrenor.spn.tab.BrowserTab;
import com.syrenor.spn.tab.switcher.TabSwitcherLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/**
 * The home page jobs, each from the app's start (LoadingActivity, then MainActivity): the home page
 * with its bottom bar, a typed URL, a link followed on its page and typed words from the search
 * page, each shown on screen, the words kept in the search history, suggestions while typing
 * and a copied link offered, the bottom bar's tab switcher, back from a page to the home
 * page by the back key, the bottom bar, a swipe and the page's home button, forward by the bottom bar,
 * the exit dialog, the location bar's home icon, the menu dialog, a shortcut of the home grid opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.calmeto.main.myfile.MountedStorageApp.class)
public class HomePageJobsTest {
    /**
     * Started before and stopped after every test; launch writes its base URL to Prefs.
     */
    private BackendServer server;
    /**
     * Replaced in anEmptyRegionIsAskedAgainOnlyAfterAPause, so stop() destroys whichever
     * controller is current at the end.
     */
    private ActivityController<MainActivity> mainController;
    /**
     * The MainActivity from launch; helpers read its home root and the intents it started.
     */
    private MainActivity main;

    /**
     * Each test gets its own backend and a full launch, and launch asserts that LoadingActivity
     * hands over to MainActivity.
     */
    @Before
    public void start() throws Exception {
        server = BackendServer.start();
        mainController = launch(server);
        main = mainController.get();
    }

    /**
     * Starts the app as the launcher does (LoadingActivity, then the MainActivity it opens) against
     * the backend stand-in, which the caller stops; needs MountedStorageApp as the test's Application.
     */
    public static ActivityController<MainActivity> launch(BackendServer server) {
        // One Application per process on a device; here each test has its own, and the app's
        // one-time start registered the lifecycle registry with the first one only.
        com.sysatro.lifecycle.LifecycleTracker.INSTANCE.register(org.robolectric.RuntimeEnvironment.getApplication());
        // Each test is a fresh install, but the tab store is a static of the first test's: no saved tabs.
        com.syrenor.spn.event.CustomPreference.putString("save_web_tab_key_order_2", "");
        // Set before LoadingActivity is built, so the app's first requests already go to the given
        // server.
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
        // The once-per-install gesture guide over the first page (its first back press hides it) was seen.
        Prefs.putBoolean("mmkv_key_gesture_guide", false);
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        // Advances the main looper's clock by 1600 ms, so work LoadingActivity posted with a delay
        // runs and it starts its next screen.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        // Robolectric records started activities instead of launching them; the recorded Intent is
        // read back here.
        Intent next = shadowOf(loading.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building MainActivity from the recorded Intent passes its extras on, as a real start
        // would.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Drains what MainActivity's setup posted, so callers get a home page with no pending
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens the bottom bar's menu, taps one of its cells and returns the screen that cell starts. */
    public static <T extends android.app.Activity> ActivityController<T> openFromMenu(MainActivity main, int cell, Class<T> screen) {
        // fl_home is the bottom bar's menu button; its click shows a dialog, which ShadowDialog
        // reports as the latest one.
        main.getHomeRoot().getHomeContentView().getBottomBar().findViewById(free.speedvpn.video.downloader.R.id.fl_home).performClick();
        ShadowDialog.getLatestDialog().findViewById(cell).performClick();
        // The tapped cell starts its screen from main; the assert fails if it started a different
        // one.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    @After
    public void stop() {
        // Private mode is a process-wide switch; a test that fails before turning it off would
        // otherwise leave it on for later tests.
        if (PrivateModeSwitch.getInstance().isEnabled()) {
            PrivateModeSwitch.getInstance().toggle();
        }
        if (mainController != null) {
            // Pause, stop and destroy run in lifecycle order, so the activity's teardown callbacks
            // run before the backend is stopped.
            mainController.pause().stop().destroy();
        }
        server.stop();
    }

    private HomeRoot home() {
        return main.getHomeRoot();
    }

    private FragmentSearch openSearchPage() {
        // Tapping the home url bar's inner layout is expected to put the search page in the
        // rlContainer slot, where the next lines look for it.
        home().getHomePager().getHomeUrlBar().getUrlBar().getInLayout().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentSearch page = (FragmentSearch) main.getSupportFragmentManager().findFragmentById(free.speedvpn.video.downloader.R.id.rlContainer);
        assertNotNull("the url bar opens the search page", page);
        return page;
    }

    /** The URL of the page on screen, which must be the current tab's page. */
    private String loadedUrl() {
        BrowserTab tab = TabController.INSTANCE.getCurrentTab();
        shadowOf(Looper.getMainLooper()).idle();
        // A tab that has loaded nothing has no WebView, so null is returned rather than failing.
        if (tab.getWebView() == null) {
            return null;
        }
        WebView shown = find(home().getWebContainer(), WebView.class);
        // Ties the URL to what is shown: a WebView of another tab left in the container would fail
        // here even if the current tab had loaded the URL.
        assertSame("the page on screen is the current tab's", tab.getWebView().getSystemWebView(), shown);
        // ShadowWebView records the last URL it was asked to load; no page is rendered.
        return shadowOf(shown).getLastLoadedUrl();
    }

    /** BrowserNavigator starts MainActivity (CLEAR_TOP) from the application: hand it to the running one. */
    private void deliverToMain() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // newIntent delivers the Intent to the existing activity instead of building a second one,
        // so home() keeps pointing at the same HomeRoot.
        mainController.newIntent(next);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View bar(int id) {
        return home().getHomeContentView().getBottomBar().findViewById(id);
    }

    /** Opens a page in the current tab; the page's load commits an entry to its history, as a WebView's does. */
    private void openPage(String url) {
        TabController.INSTANCE.loadUrl(url, false);
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowWebView does not add loads to its history by itself; pushing the entry gives back
        // and forward something to move to.
        shadowOf(TabController.INSTANCE.getCurrentTab().getWebView().getSystemWebView()).pushEntryToHistory(url);
        // The load must have left the home page, or the back and forward checks that follow would
        // start from the wrong place.
        assertFalse(home().isShowingHome());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void typedUrlALinkOnItAndASearchFromHomeShowInTheCurrentTabAndBackAtHomeAsksToExit() throws Exception {
        // Port 0 lets the system pick a free port; every path gets the same page with one relative
        // link, so start.html and next.html both load.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            byte[] body = "<a href=\"/next.html\">next</a>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        String start = "http://127.0.0.1:" + site.getAddress().getPort() + "/start.html";
        String next = start.replace("start", "next");
        try {
            home().collapsePanel(); // the VPN drawer of a first start, swiped away
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(home().isShowingHome());
            assertNotNull(home().getHomeContentView().getBottomBar());
            // Typing a URL goes through a start of MainActivity, so deliverToMain hands that
            // Intent to the running activity before the URL is read.
            openSearchPage().doSearch(start, "input");
            deliverToMain();
            assertEquals(start, loadedUrl());
            assertSame(HomeRoot.PageMode.BrowserMode.INSTANCE, home().getPageMode());
            // The browser view must be the web container's first child, so the page is checked as
            // shown, not just loaded.
            assertSame(home().getBrowserView(), home().getWebContainer().getChildAt(0));
            WebView page = TabController.INSTANCE.getCurrentTab().getWebView().getSystemWebView();
            // The first page is added to history by hand, so a later back press has it to return
            // to.
            shadowOf(page).pushEntryToHistory(start);

            // The link tapped: the web engine asks the page's client before it leaves the page.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, WebPageDialogsJobTest.linkTap(next)));
            // A true result means the client took the link over; the tab itself then loads next,
            // which loadedUrl reads.
            assertEquals(next, loadedUrl());
            shadowOf(TabController.INSTANCE.getCurrentTab().getWebView().getSystemWebView()).pushEntryToHistory(next);
            LoadingActivityStartTest.screenshot(main.getWindow().getDecorView(), "followed_link");

            // The location bar's home icon opens MainActivity.
            home().getBrowserView().findViewById(free.speedvpn.video.downloader.R.id.url_bar_home).performClick();
            // resolveActivity maps the started Intent to the activity that would open; a null
            // result is compared as null so the failure names what was missing.
            ResolveInfo opened = main.getPackageManager().resolveActivity(shadowOf(main).getNextStartedActivity(), 0);
            assertEquals(MainActivity.class.getName(), opened == null ? null : opened.activityInfo.name);

            // Back: the page before, the home tab with the search page the URL was typed in, the
            // home page.
            main.onBackPressed();
            assertEquals(start, loadedUrl());
            main.onBackPressed();
            // Idling lets the switch to the home tab finish before the page mode is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(HomeRoot.PageMode.HomeTabMode.INSTANCE, home().getPageMode());
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(home().isShowingHome());

            // Words searched from the home page show their results, and back leads home again.
            openSearchPage().doSearch("funny cats", "input");
            assertTrue(loadedUrl(), loadedUrl().contains("funny"));
            // Up to three back presses, because the number of entries the search left in history
            // is not fixed here; the loop stops as soon as the home page shows.
            for (int i = 0; i < 3 && !home().isShowingHome(); i++) {
                main.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(home().isShowingHome());
            // Back on the home page does not leave the app; it is expected to show ExitDialog.
            main.onBackPressed();
            Dialog exit = ShadowDialog.getLatestDialog();
            assertTrue(exit instanceof ExitDialog);
            assertTrue(exit.isShowing());
            // the exit animation is read on Lottie's own thread
            LottieAnimationView animation = exit.findViewById(free.speedvpn.video.downloader.R.id.lottie);
            // Waits up to 200 × 20 ms = 4 s for the animation to load, idling the main looper each
            // time so its result is delivered.
            for (int i = 0; i < 200 && animation.getComposition() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View dialogView = exit.getWindow().getDecorView();
            // Measures and lays out the dialog's decor view by hand, at most 320 by 470 pixels, so
            // the screenshot has a size.
            dialogView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
            dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
            LoadingActivityStartTest.screenshot(dialogView, "exit_dialog");
        } finally {
            // stop(0) closes the server at once, also when an assert above failed.
            site.stop(0);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bottomBarTabSwitcherAddsSwitchesGoesBackClosesAllAndTurnsToPrivateTabs() throws Exception {
        home().collapsePanel(); // the VPN drawer of a first start, swiped away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TabController tabs = TabController.INSTANCE;
        BrowserTab first = tabs.getCurrentTab();
        // First switcher action: add a tab; the panel is expected to close and the new tab to
        // become current.
        openSwitcher().findViewById(free.speedvpn.video.downloader.R.id.tab_switch_add_tab).performClick();
        settle();
        assertFalse(main.hasSecondaryTabPanel());
        assertEquals(2, tabs.getTabCount());
        assertNotSame(first, tabs.getCurrentTab());

        RecyclerView grid = openSwitcher().findViewById(free.speedvpn.video.downloader.R.id.rv_tab_switcher);
        LoadingActivityStartTest.screenshot(main.getWindow().getDecorView(), "tab_switcher");
        // Adapter position 0 is the first tab; tapping its image switches back to it.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(free.speedvpn.video.downloader.R.id.iv_tab).performClick();
        settle();
        assertSame(first, tabs.getCurrentTab());

        // iv_back closes the switcher without changing the current tab or the tab count.
        openSwitcher().findViewById(free.speedvpn.video.downloader.R.id.iv_back).performClick();
        settle();
        assertFalse(main.hasSecondaryTabPanel());
        assertSame(first, tabs.getCurrentTab());
        assertEquals(2, tabs.getTabCount());

        openSwitcher().findViewById(free.speedvpn.video.downloader.R.id.ll_close_all).performClick();
        settle();
        assertFalse(main.hasSecondaryTabPanel());
        // Close all may leave a fresh tab behind, so the count is only bounded by one.
        assertTrue(tabs.getTabCount() <= 1);

        // The mode button: a private tab comes up in the switcher, shown over the private background.
        openSwitcher().findViewById(free.speedvpn.video.downloader.R.id.ll_change_mode).performClick();
        settle();
        assertTrue(PrivateModeSwitch.getInstance().isEnabled());
        assertTrue(tabs.getCurrentTab().isPrivate());
        assertTrue(main.hasSecondaryTabPanel());
        LoadingActivityStartTest.screenshot(main.getWindow().getDecorView(), "tab_switcher_private");
        assertEquals(View.VISIBLE, main.findViewById(free.speedvpn.video.downloader.R.id.rl_bg_private).getVisibility());
        // The mode button is now found from main, since the switcher is still open over the
        // private background.
        main.findViewById(free.speedvpn.video.downloader.R.id.ll_change_mode).performClick();
        settle();
        assertFalse(PrivateModeSwitch.getInstance().isEnabled());
        assertFalse(tabs.getCurrentTab().isPrivate());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backKeyOverTheSwitcherLeftEmptyByCloseAllShowsTheHomePage() throws Exception {
        DownloadTestServer site = new DownloadTestServer();
        site.serve("/", "text/html", "<p>page</p>".getBytes("UTF-8"));
        try {
            home().collapsePanel(); // the VPN drawer of a first start, swiped away
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Two pages are opened, so close all has tabs with content to remove.
            openPage(site.base + "/one.html");
            openPage(site.base + "/two.html");
            openSwitcher().findViewById(free.speedvpn.video.downloader.R.id.ll_close_all).performClick();
            settle();
            // Opens the switcher again after close all, so the back press lands on an empty
            // switcher.
            openSwitcher();
            main.onBackPressed();
            settle();
            LoadingActivityStartTest.screenshot(main.getWindow().getDecorView(), "back_after_close_all");
            assertFalse(main.hasSecondaryTabPanel());
            assertTrue(home().isShowingHome());
            // Checks the home url bar and search box are shown, not just that the page mode is
            // home.
            assertTrue(home().getHomePager().getHomeUrlBar().getUrlBar().isShown());
            assertTrue(home().getHomePager().getSearch().isShown());
        } finally {
            site.server.stop(0);
        }
    }

    /**
     * fl_tabs opens the switcher panel; the first TabSwitcherLayout found from the window's decor
     * view is returned.
     */
    private View openSwitcher() {
        bar(free.speedvpn.video.downloader.R.id.fl_tabs).performClick();
        settle();
        assertTrue(main.hasSecondaryTabPanel());
        return find(main.getWindow().getDecorView(), TabSwitcherLayout.class);
    }

    @Test
    public void anEmptyRegionIsAskedAgainOnlyAfterAPause() throws Exception {
        // A backend whose region is always empty; it notes the app's clock at each region request.
        List<Long> asked = new CopyOnWriteArrayList<>();
        // The handler records the main looper clock, not wall time, because the app's delays run
        // on Robolectric's clock.
        HttpServer region = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        region.createContext("/cms/app/region", exchange -> {
            asked.add(SystemClock.uptimeMillis());
            byte[] body = "{\"code\":0,\"data\":{\"region\":\"\"}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        region.start();
        try {
            // The launched activity is torn down and a new one built after the server key changes,
            // so region requests from here on go to this server.
            mainController.pause().stop().destroy();
            Prefs.putString("v2mate_debug_server_key", "http://127.0.0.1:" + region.getAddress().getPort() + "/");
            mainController = Robolectric.buildActivity(MainActivity.class).setup();
            // Up to 300 rounds, each sleeping 10 ms of real time for the server thread and
            // advancing the looper 100 ms, which allows up to 30 s of looper time for the second
            // request.
            for (int i = 0; i < 300 && asked.size() < 2; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertTrue(asked.size() >= 2);
            // The gap between the first two requests, in looper milliseconds, must be at least
            // 1000; requests at 5000 and 5800 would fail.
            assertTrue("asked again after " + (asked.get(1) - asked.get(0)) + " ms", asked.get(1) - asked.get(0) >= 1000);
        } finally {
            region.stop(0);
        }
    }

    /** Lets the switcher's 200 ms animations run to their end. */
    private static void settle() {
        // 400 ms is twice the 200 ms animations, so one started by the settled work also ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void typedWordsAreSearchedAndKeptInTheHistory() {
        openSearchPage().doSearch("funny cats", "input");
        assertTrue(loadedUrl(), loadedUrl().contains("funny"));
        // The typed words, not the built search URL, are what the history is expected to keep.
        assertTrue(SearchHistory.getInstance().getHistory().contains("funny cats"));
    }

    @Test
    public void shortcutOfTheHomeGridOpensItsSite() {
        GridSiteView grid = home().getHomePager().getGridSiteView();
        shadowOf(Looper.getMainLooper()).idle();
        // find returns the first cell in depth-first order, which is the one clicked.
        GridCellView first = find(grid, GridCellView.class);
        assertNotNull("the grid shows the default shortcuts", first);
        first.performClick();
        // A null here would mean the current tab never got a WebView, so nothing was opened.
        String url = loadedUrl();
        assertNotNull("the shortcut opens its site in the current tab", url);
        assertTrue(url, url.startsWith("http"));
        assertSame(HomeRoot.PageMode.BrowserMode.INSTANCE, home().getPageMode());
    }

    @Test
    public void bottomBarGoesBackToHomeAndForwardToThePage() {
        openPage("https://page.example/");
        // With the page as the only history entry, fl_back is expected to return to the home page.
        bar(free.speedvpn.video.downloader.R.id.fl_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home().isShowingHome());

        // fl_forward brings back the page that back left, in the same tab.
        bar(free.speedvpn.video.downloader.R.id.fl_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home().isShowingHome());
        assertEquals("https://page.example/", TabController.INSTANCE.getCurrentTab().getUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagesHomeButtonShowsTheHomePage() throws Exception {
        home().collapsePanel(); // the VPN drawer of a first start, swiped away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        openPage("https://page.example/");
        // url_bar_home starts MainActivity through the application; deliverToMain passes it on
        // before the home page is checked.
        home().getBrowserView().findViewById(free.speedvpn.video.downloader.R.id.url_bar_home).performClick();
        deliverToMain();
        assertTrue(home().isShowingHome());
        assertTrue(home().getHomePager().getGridSiteView().isShown());
        LoadingActivityStartTest.screenshot(main.getWindow().getDecorView(), "page_home_button");
    }

    @Test
    public void swipeRightOverAPageGoesBack() {
        openPage("https://page.example/");
        BrowserView page = home().getBrowserView();
        int w = page.getResources().getDisplayMetrics().widthPixels;
        long t = SystemClock.uptimeMillis();
        // A drag from x = 2 at the left edge to 80% of the width, at y = 200; on a screen 320 px
        // wide that is 2, 192, 256 and 256.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 2}, {MotionEvent.ACTION_MOVE, w * 6 / 10},
                {MotionEvent.ACTION_MOVE, w * 8 / 10}, {MotionEvent.ACTION_UP, w * 8 / 10}};
        for (int[] m : moves) {
            // Every event uses the same down and event time t, so the events differ only in action
            // and position.
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], m[1], 200, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home().isShowingHome());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menuButtonOpensTheMenuDialogAndItsItems() throws Exception {
        bar(free.speedvpn.video.downloader.R.id.fl_home).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof HomeMenuDialog);
        assertTrue(menu.isShowing());
        LoadingActivityStartTest.screenshot(menu.getWindow().getDecorView(), "menu");
        // The history cell's second child is its label; the check compares it to the history
        // string resource.
        TextView label = (TextView) ((ViewGroup) menu.findViewById(free.speedvpn.video.downloader.R.id.ll_history)).getChildAt(1);
        assertEquals(main.getString(free.speedvpn.video.downloader.R.string.history), label.getText().toString());
        // Tapping the cell is expected to start HistoryActivity and dismiss the menu.
        menu.findViewById(free.speedvpn.video.downloader.R.id.ll_history).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(menu.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCopiedLinkIsOfferedAndOpened() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // An address without a scheme; opening the search page is expected to read the clipboard
        // and offer it in SearchCopyDialog.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "www.copied.example.com"));
        FragmentSearch page = openSearchPage();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof SearchCopyDialog);
        LoadingActivityStartTest.screenshot(page.requireView(), "search_page");
        LoadingActivityStartTest.screenshot(offer.getWindow().getDecorView(), "search_copy_dialog");
        offer.findViewById(free.speedvpn.video.downloader.R.id.get_tv).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.copied.example.com", open.getDataString());
    }

    @Test
    public void aTypedAddressWithAVParameterOpensInTheBrowser() {
        // An address whose query carries a v parameter is still expected to be opened as a page
        // through MainActivity.
        openSearchPage().doSearch("https://shop.example.com/item?v=2", "input");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void typingInThePageSearchShowsTheEnginesAndTheServersSuggestions() throws Exception {
        // The engine (DuckDuckGo by default) stands on 127.0.0.1: its host is routed there.
        searchWithEngine("/ac/", exchange -> {
            // Only queries starting with q=cat get a phrase; any other query gets an empty JSON
            // array.
            String q = exchange.getRequestURI().getQuery();
            byte[] body = (q.startsWith("q=cat") ? "[{\"phrase\":\"cat videos funny\"}]" : "[]").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }, (search, rows) -> {
            search.getMSearchText().setText("cat videos");
            awaitRows(rows, "cat videos");
            // Row 0 is the typed word, row 1 the engine's phrase and row 2 the backend's card,
            // whose score is 1.
            assertEquals("cat videos funny", rows.get(1).getTitle());
            assertEquals("the server's card comes last", 1, rows.get(2).getScore());
            LoadingActivityStartTest.screenshot(main.getWindow().getDecorView(), "search_suggest");
        });
    }

    @Test
    public void typingWhileTheEngineAnswersAWebPageStillShowsTheTypedWord() throws Exception {
        // Both engines' suggestion addresses answer with a portal page instead of JSON.
        try {
            // The path "/" matches every request, so each engine's suggestion address gets the
            // HTML page.
            searchWithEngine("/", exchange -> {
                byte[] body = "<html><body>Sign in to the network</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }, (search, rows) -> {
                search.getMSearchText().setText("dog videos");
                awaitRows(rows, "dog videos");
                // The engine is switched while typing, so both engines' addresses are met with
                // HTML.
                AppPreferences.setSearchEngineType(SearchEngineHelper.SearchEngine.Google.INSTANCE);
                search.getMSearchText().setText("dog pictures");
                awaitRows(rows, "dog pictures");
                // Only the typed-word row is expected; nothing from the HTML answers is added.
                assertEquals(1, rows.size());
            });
        } finally {
            // AppPreferences outlives the test, so the default engine is set back even if an
            // assert failed.
            AppPreferences.setSearchEngineType(SearchEngineHelper.SearchEngine.DuckDuckGo.INSTANCE);
        }
    }

    /**
     * Run once the page search is open, with its SearchPager and the live list of its suggestion
     * rows.
     */
    private interface SearchSteps {
        void run(SearchPager search, List<SearchSuggestion> rows) throws Exception;
    }

    /**
     * Serves the engines' suggestion path from 127.0.0.1 (ImageLoader's client is routed there),
     * opens the page search over a page, runs the steps, then puts the client back.
     */
    private void searchWithEngine(String path, HttpHandler handler, SearchSteps steps) throws Exception {
        HttpServer engine = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        engine.createContext(path, handler);
        engine.start();
        // Makes a client through ImageLoader's private createOkHttpClient, then stores a copy
        // whose interceptor rewrites each request's scheme, host and port to the local server,
        // keeping path and query.
        Method create = ImageLoader.class.getDeclaredMethod("createOkHttpClient");
        create.setAccessible(true);
        OkHttpClient client = (OkHttpClient) create.invoke(ImageLoader.INSTANCE);
        Field field = ImageLoader.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        field.set(ImageLoader.INSTANCE, client.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(engine.getAddress().getPort()).build()).build())).build());
        try {
            // The page search is opened over a loaded page, from the bottom bar's fl_search.
            openPage("https://page.example/");
            bar(free.speedvpn.video.downloader.R.id.fl_search).performClick();
            SearchPager search = find(main.getWindow().getDecorView(), SearchPager.class);
            // rows is the adapter's own list, read live, so it changes as answers arrive; the
            // RecyclerView is the pager's second child.
            List<SearchSuggestion> rows = SearchSuggestList.getSuggestions(((SuggestAdapter) ((RecyclerView) search.getChildAt(1)).getAdapter()).list);
            // Before anything is typed, the first row is expected to be the page's URL.
            awaitRows(rows, "https://page.example/");
            steps.run(search, rows);
        } finally {
            // Puts the original client back, so later tests reach their hosts as before.
            field.set(ImageLoader.INSTANCE, client);
            engine.stop(0);
        }
    }

    /** Waits (up to 10 s) until the suggestion list holds the rows of word, typed word first. */
    private static void awaitRows(List<SearchSuggestion> rows, String word) throws InterruptedException {
        // At most 200 rounds of 50 ms. It keeps waiting while the list is empty or row 0 is not
        // word, and for words starting with cat until three rows exist, because that test reads
        // rows 1 and 2.
        for (int i = 0; i < 200 && (rows.isEmpty() || !word.equals(rows.get(0).getTitle()) || (word.startsWith("cat") && rows.size() < 3)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with null as the actual value when no row arrived in time.
        assertEquals(word, rows.isEmpty() ? null : rows.get(0).getTitle());
    }

    /**
     * Depth-first search of a view tree; returns the first view of the given type, or null when
     * there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
