package com.syrenor.spn.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calmeto.main.search.suggest.SearchHistory;
import com.download.turbo.start.LoadingActivity;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.home.gridsite.GridCellView;
import com.syrenor.spn.home.gridsite.GridSiteView;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.WebViewTab2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/**
 * The home page jobs, each from the app's start (LoadingActivity, then MainActivity): the home page
 * with its bottom bar (J1), a typed URL and typed words from the search page (J2), the words kept
 * in the search history (J3), back from a page to the home page (J5), a shortcut of the home grid
 * opened (J8).
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageJobsTest {
    private BackendServer server;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        server = BackendServer.start();
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(loading.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainController.get();
        shadowOf(Looper.getMainLooper()).idle();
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

    @Test
    public void typedUrlLoadsInTheCurrentTabAndBackReturnsHome() {
        assertTrue(home().isShowingHome());
        assertNotNull(home().getHomeContentView().getBottomBar());
        openSearchPage().doSearch("www.example.com/watch", "input");
        assertEquals("https://www.example.com/watch", loadedUrl());
        assertSame(HomeRoot.PageMode.BrowserMode.INSTANCE, home().getPageMode());
        assertSame(home().getBrowserView(), home().getWebContainer().getChildAt(0));

        assertTrue(home().handleBackPress());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home().isShowingHome());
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
        GridCellView first = firstCell(grid);
        assertNotNull("the grid shows the default shortcuts", first);
        first.performClick();
        String url = loadedUrl();
        assertNotNull("the shortcut opens its site in the current tab", url);
        assertTrue(url, url.startsWith("http"));
        assertSame(HomeRoot.PageMode.BrowserMode.INSTANCE, home().getPageMode());
    }

    private static GridCellView firstCell(View view) {
        if (view instanceof GridCellView) {
            return (GridCellView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GridCellView cell = firstCell(group.getChildAt(i));
                if (cell != null) {
                    return cell;
                }
            }
        }
        return null;
    }
}
