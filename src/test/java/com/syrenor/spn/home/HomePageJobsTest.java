package com.syrenor.spn.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calmeto.main.search.SearchCopyDialog;
import com.calmeto.main.search.suggest.SearchHistory;
import com.download.turbo.start.LoadingActivity;
import com.download.turbo.start.LoadingActivityStartTest;
import com.sun.net.httpserver.HttpServer;
import com.sysatro.cache.ImageLoader;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.home.gridsite.GridCellView;
import com.syrenor.spn.home.gridsite.GridSiteView;
import com.syrenor.spn.history.HistoryActivity;
import com.syrenor.spn.suggest.SearchSuggestion;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.WebViewTab2;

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
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/**
 * The home page jobs, each from the app's start (LoadingActivity, then MainActivity): the home page
 * with its bottom bar (J1), a typed URL and typed words from the search page (J2), the words kept
 * in the search history, suggestions while typing and a copied link offered (J3), back from a page
 * to the home page by the back key, the bottom bar and a swipe, forward by the bottom bar, the menu
 * dialog (J5), a shortcut of the home grid opened (J8).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.calmeto.main.myfile.MountedStorageApp.class)
public class HomePageJobsTest {
    private BackendServer server;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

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
        com.syrenor.spn.event.CustomPreference.putString2("save_web_tab_key_order_2", "");
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
        // The once-per-install gesture guide over the first page (its first back press hides it) was seen.
        Prefs.putBoolean("mmkv_key_gesture_guide", false);
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(loading.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens the bottom bar's menu, taps one of its cells and returns the screen that cell starts. */
    public static <T extends android.app.Activity> ActivityController<T> openFromMenu(MainActivity main, int cell, Class<T> screen) {
        main.getHomeRoot().getHomeContentView().getBottomBar().findViewById(free.speedvpn.video.downloader.R.id.fl_home).performClick();
        ShadowDialog.getLatestDialog().findViewById(cell).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    @After
    public void stop() {
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        server.stop();
    }

    private HomeRoot home() {
        return main.getHomeRoot();
    }

    private FragmentSearch openSearchPage() {
        home().getHomePager().getHomeUrlBar().getUrlBar().getInLayout().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentSearch page = (FragmentSearch) main.getSupportFragmentManager().findFragmentById(free.speedvpn.video.downloader.R.id.rlContainer);
        assertNotNull("the url bar opens the search page", page);
        return page;
    }

    private String loadedUrl() {
        WebViewTab2 tab = TabController.INSTANCE.getCurrentTab();
        shadowOf(Looper.getMainLooper()).idle();
        return tab.getWebView() == null ? null : shadowOf(tab.getWebView().getSystemWebView()).getLastLoadedUrl();
    }

    /** BrowserNavigator starts MainActivity (CLEAR_TOP) from the application: hand it to the running one. */
    private void deliverToMain() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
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
        shadowOf(TabController.INSTANCE.getCurrentTab().getWebView().getSystemWebView()).pushEntryToHistory(url);
        assertFalse(home().isShowingHome());
    }

    @Test
    public void typedUrlLoadsInTheCurrentTabAndBackReturnsHome() {
        assertTrue(home().isShowingHome());
        assertNotNull(home().getHomeContentView().getBottomBar());
        openSearchPage().doSearch("www.example.com/watch", "input");
        deliverToMain();
        assertEquals("https://www.example.com/watch", loadedUrl());
        assertSame(HomeRoot.PageMode.BrowserMode.INSTANCE, home().getPageMode());
        assertSame(home().getBrowserView(), home().getWebContainer().getChildAt(0));

        // Back brings the home tab again (the search page it was typed in is kept there).
        assertTrue(home().handleBackPress());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(HomeRoot.PageMode.HomeTabMode.INSTANCE, home().getPageMode());
    }

    @Test
    public void typedWordsAreSearchedAndKeptInTheHistory() {
        openSearchPage().doSearch("funny cats", "input");
        assertTrue(loadedUrl(), loadedUrl().contains("funny"));
        assertTrue(SearchHistory.getInstance().getHistory().contains("funny cats"));
    }

    @Test
    public void shortcutOfTheHomeGridOpensItsSite() {
        GridSiteView grid = home().getHomePager().getGridSiteView();
        shadowOf(Looper.getMainLooper()).idle();
        GridCellView first = find(grid, GridCellView.class);
        assertNotNull("the grid shows the default shortcuts", first);
        first.performClick();
        String url = loadedUrl();
        assertNotNull("the shortcut opens its site in the current tab", url);
        assertTrue(url, url.startsWith("http"));
        assertSame(HomeRoot.PageMode.BrowserMode.INSTANCE, home().getPageMode());
    }

    @Test
    public void bottomBarGoesBackToHomeAndForwardToThePage() {
        openPage("https://page.example/");
        bar(free.speedvpn.video.downloader.R.id.fl_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home().isShowingHome());

        bar(free.speedvpn.video.downloader.R.id.fl_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home().isShowingHome());
        assertEquals("https://page.example/", TabController.INSTANCE.getCurrentTab().getUrl());
    }

    @Test
    public void swipeRightOverAPageGoesBack() {
        openPage("https://page.example/");
        BrowserView page = home().getBrowserView();
        int w = page.getResources().getDisplayMetrics().widthPixels;
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 2}, {MotionEvent.ACTION_MOVE, w * 6 / 10},
                {MotionEvent.ACTION_MOVE, w * 8 / 10}, {MotionEvent.ACTION_UP, w * 8 / 10}};
        for (int[] m : moves) {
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
        TextView label = (TextView) ((ViewGroup) menu.findViewById(free.speedvpn.video.downloader.R.id.ll_history)).getChildAt(1);
        assertEquals(main.getString(free.speedvpn.video.downloader.R.string.history), label.getText().toString());
        menu.findViewById(free.speedvpn.video.downloader.R.id.ll_history).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(menu.isShowing());
    }

    @Test
    public void aCopiedLinkIsOfferedAndOpened() {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "www.copied.example.com"));
        openSearchPage();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof SearchCopyDialog);
        offer.findViewById(free.speedvpn.video.downloader.R.id.get_tv).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.copied.example.com", open.getDataString());
    }

    @Test
    public void typingInThePageSearchShowsTheEnginesAndTheServersSuggestions() throws Exception {
        // The engine (DuckDuckGo by default) stands on 127.0.0.1: its host is routed there.
        HttpServer engine = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        engine.createContext("/ac/", exchange -> {
            String q = exchange.getRequestURI().getQuery();
            byte[] body = (q.startsWith("q=cat") ? "[{\"phrase\":\"cat videos funny\"}]" : "[]").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        engine.start();
        Method create = ImageLoader.class.getDeclaredMethod("createOkHttpClient");
        create.setAccessible(true);
        OkHttpClient client = (OkHttpClient) create.invoke(ImageLoader.INSTANCE);
        Field field = ImageLoader.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        field.set(ImageLoader.INSTANCE, client.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(engine.getAddress().getPort()).build()).build())).build());
        try {
            openPage("https://page.example/");
            bar(free.speedvpn.video.downloader.R.id.fl_search).performClick();
            SearchPager search = find(main.getWindow().getDecorView(), SearchPager.class);
            List<SearchSuggestion> rows = SearchSuggestList.getSuggestions(((SuggestAdapter) ((RecyclerView) search.getChildAt(1)).getAdapter()).list);
            awaitRows(rows, "https://page.example/");
            search.getMSearchText().setText("cat videos");
            awaitRows(rows, "cat videos");
            assertEquals("cat videos funny", rows.get(1).getTitle());
            assertEquals("the server's card comes last", 1, rows.get(2).getScore());
        } finally {
            field.set(ImageLoader.INSTANCE, client);
            engine.stop(0);
        }
    }

    /** Waits (up to 10 s) until the suggestion list holds the rows of word, typed word first. */
    private static void awaitRows(List<SearchSuggestion> rows, String word) throws InterruptedException {
        for (int i = 0; i < 200 && (rows.isEmpty() || !word.equals(rows.get(0).getTitle()) || (word.startsWith("cat") && rows.size() < 3)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(word, rows.isEmpty() ? null : rows.get(0).getTitle());
    }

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
