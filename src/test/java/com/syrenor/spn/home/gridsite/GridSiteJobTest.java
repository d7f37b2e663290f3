/*
 * Runs two Robolectric tests of the home page's grid of sites. One drives GridSiteManager's add
 * flow directly against the DAO session. A seeded site at position 500 makes the new one land one
 * position step after it, and a second add of the same URL returns ExistsResult with the row count
 * still two. The other boots the app from LoadingActivity against a local stub backend and waits
 * for the grid to fill. It then checks that a cell opens its URL in the current tab and that the
 * last cell starts AddGridSiteActivityNew, taking screenshots along the way.
 */
package com.syrenor.spn.home.gridsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calmeto.main.myfile.MountedStorageApp;
import com.download.turbo.start.LoadingActivity;
import com.download.turbo.start.LoadingActivityStartTest;

import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.FrequentVisitDao;
import com.syrenor.dao.gen.GridSiteItem;
import com.syrenor.dao.gen.ItemType;
import com.syrenor.process.AppContextHolder;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.tab.TabController;
import free.speedvpn.video.downloader.R;
import com.sysatro.lifecycle.LifecycleTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/**
 * The backend's sites fill a fresh install's home grid; a shortcut is added to the grid after the
 * last one, and a second add of its URL is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GridSiteJobTest {

    /**
     * Robolectric's application for the current test, handed to AppContextHolder before each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContextHolder.init(app);
    }

    @After
    public void tearDown() {
        // Resets the shared DaoProvider after each test so a session and its rows from one test
        // are not reused by the next.
        DaoProvider.instance.reset();
    }

    /**
     * Runs the add flow once and blocks until it reports. The result list is thread-safe because
     * the flow may deliver off the test thread. The loop idles the main looper and sleeps 20 ms up
     * to 1500 times, about 30 s, and get(0) throws if nothing arrived by then.
     */
    private GridSiteManager.SaveResult add(DaoSession session, GridSiteItem site) throws Exception {
        final List<GridSiteManager.SaveResult> results = new CopyOnWriteArrayList<>();
        GridSiteManager.instance.addFavoriteFlow(session).map(r -> {
            results.add(r);
            return Unit.INSTANCE;
        }).runWithoutListener(site);
        for (int i = 0; i < 1500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return results.get(0);
    }

    @Test
    public void siteIsAddedAfterTheLastAndNotTwice() throws Exception {
        DaoSession session = DaoProvider.instance.getDaoSession();
        FrequentVisitDao dao = session.getFrequentVisitDao();
        // Seeds one site at position 500; the added site must go after the last one, so 500 plus
        // the position step is expected below.
        dao.insert(new GridSiteItem(null, "Old", "", 0, "https://old.example/", 1, 1, 500, ItemType.SecondType.INSTANCE, 0, 1, 0));
        GridSiteItem site = new GridSiteItem();
        site.setTitle("New");
        site.setUrl("https://new.example/");

        assertSame(GridSiteManager.SaveResult.SuccessResult.INSTANCE, add(session, site));
        GridSiteItem added = dao.queryBuilder()
                .where(FrequentVisitDao.FrequentVisitProperties.properties.getUrlProperty().eq("https://new.example/")).unique();
        assertEquals(500 + AppContextHolder.getPositionStep(), added.getPosition());
        assertSame(ItemType.SecondType.INSTANCE, added.getOperation());

        // The same URL again: the flow refuses it, and the count shows no second row was written.
        assertSame(GridSiteManager.SaveResult.ExistsResult.INSTANCE, add(session, site));
        assertEquals(2, dao.count());
    }

    /** Adds the grid's cells under root to cells, in their order on the screen. */
    private static List<GridCellView> cells(View root, List<GridCellView> cells) {
        if (root instanceof GridCellView) cells.add((GridCellView) root);
        // Depth-first, each parent before its children, so the list follows the view tree's child
        // order.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            cells(((ViewGroup) root).getChildAt(i), cells);
        }
        return cells;
    }

    @Test
    @Config(application = MountedStorageApp.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theBackendsSitesFillTheGridOfAFreshInstall() throws Exception {
        // Registers the lifecycle tracker with this test's MountedStorageApp before any activity
        // is built.
        LifecycleTracker.INSTANCE.register(RuntimeEnvironment.getApplication());
        BackendServer server = BackendServer.start();
        // Points the app's backend address at the local stub server.
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        // Lets the loading screen's delayed work run for 1.6 s so it has started MainActivity;
        // that started intent is what builds the main screen.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(loading.get()).getNextStartedActivity()).setup();
        try {
            // the first start shows the VPN drawer over the home page: its browser button closes it
            main.get().findViewById(R.id.llBrowser).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            GridSiteView grid = main.get().getHomeRoot().getHomePager().getGridSiteView();
            // the bundled sites come first, at once; the backend's follow when its answer is in
            for (int i = 0; i < 500 && cells(grid, new ArrayList<>()).size() < 4; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            LoadingActivityStartTest.screenshot(main.get().getWindow().getDecorView(), "grid");
            cells(grid, new ArrayList<>()).get(2).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("https://tube.example/", shadowOf(TabController.INSTANCE.getCurrentTab().getWebView().getSystemWebView()).getLastLoadedUrl());
            // the grid's last cell, Add, opens the screen of sites to add (a tap 1.5 s after the last)
            ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
            // Drains every activity start recorded so far, so the next one read is the start that
            // the Add tap causes.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
            List<GridCellView> all = cells(grid, new ArrayList<>());
            all.get(all.size() - 1).performClick();
            android.content.Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(AddGridSiteActivityNew.class.getName(), add.getComponent().getClassName());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            LoadingActivityStartTest.screenshot(Robolectric.buildActivity(AddGridSiteActivityNew.class, add).setup().get().getWindow().getDecorView(), "add_grid_site");
        } finally {
            // Runs even when an assertion fails, so the activity is torn down and the stub server
            // stopped.
            main.pause().stop().destroy();
            server.stop();
        }
    }
}
