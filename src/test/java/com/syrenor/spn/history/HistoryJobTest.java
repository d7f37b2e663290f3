/*
 * Checks FaviconRepository.recordVisit against the history table. A file: address leaves no row,
 * and a site's logo URL is its scheme and host plus /favicon.ico. A second visit updates the
 * existing row and keeps its creation date, and a host that ends another host's name keeps its own
 * row. Rows appear later than the call, so waitUntil idles the main looper and polls a condition.
 * One test also launches the app, opens HistoryActivity from the menu and filters its list with
 * the search box; tearDown resets DaoProvider after each test.
 */
package com.syrenor.spn.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.download.turbo.start.LoadingActivityStartTest;
import com.calmeto.main.myfile.MountedStorageApp;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.HistoryDao;
import com.syrenor.dao.gen.HistoryEntity;
import com.syrenor.process.AppContextHolder;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.home.HomePageJobsTest;
import com.syrenor.spn.tab.TabJobTest;

import free.speedvpn.video.downloader.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.BackendServer;

/** A visited page is recorded through FaviconRepository and listed by HistoryActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryJobTest {

    /**
     * Robolectric's application for the running test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Done before any repository call in the tests.
        AppContextHolder.init(app);
        // As the app's start does (BusyManager.init): screens' lifecycle states reach the trackers.
        TabJobTest.trackThisApplication();
    }

    @After
    public void tearDown() {
        // main and server are null when a test never launched the app.
        if (main != null) main.pause().stop().destroy();
        if (server != null) server.stop();
        // Resets the DAO provider after every test, whichever one ran.
        DaoProvider.instance.reset();
    }

    /**
     * Runs up to 1500 rounds of idling the main looper and sleeping 20 ms, about 30 seconds, and
     * stops early once the condition holds; the final assert fails the test if it never did.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    @Config(application = MountedStorageApp.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void visitIsRecordedListedAndFoundByTheSearch() throws Exception {
        final HistoryDao dao = DaoProvider.instance.getDaoSession().getHistoryDao();
        // The file: address is recorded first, yet only one row follows, the News page.
        FaviconRepository.INSTANCE.recordVisit("file:///sdcard/page.html", "local page", null);
        FaviconRepository.INSTANCE.recordVisit("https://news.example/today", "News", null);
        waitUntil(() -> dao.count() == 1);
        HistoryEntity row = dao.queryBuilder().unique();
        assertEquals("News", row.getTitle());
        // The logo URL is derived from the page's scheme and host.
        assertEquals("https://news.example/favicon.ico", row.getLogoUrl());
        FaviconRepository.INSTANCE.recordVisit("https://weather.example/", "Weather", null);
        // The Weather visit adds the second row.
        waitUntil(() -> dao.count() == 2);

        server = BackendServer.start();
        // The app is launched only after both rows exist.
        main = HomePageJobsTest.launch(server);
        HistoryActivity history = HomePageJobsTest.openFromMenu(main.get(), R.id.ll_history, HistoryActivity.class).get();
        final RecyclerView list = history.findViewById(R.id.history_listView);
        // The list shows both rows.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);

        // Opens the search box, and the text set next filters the list.
        history.findViewById(R.id.search).performClick();
        ((EditText) history.findViewById(R.id.search_text)).setText("news");
        // Only the page whose title or address holds the words.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        LoadingActivityStartTest.screenshot(history.getWindow().getDecorView(), "history_search");
    }

    @Test
    public void aSecondVisitOfThePageUpdatesItsRow() throws Exception {
        final HistoryDao dao = DaoProvider.instance.getDaoSession().getHistoryDao();
        FaviconRepository.INSTANCE.recordVisit("https://news.example/today", "News", null);
        waitUntil(() -> dao.count() == 1);
        // Kept in order to show that the update leaves the creation date alone.
        long created = dao.queryBuilder().unique().getCreatedDate();
        FaviconRepository.INSTANCE.recordVisit("https://news.example/today", "News, later", null);
        waitUntil(() -> "News, later".equals(dao.queryBuilder().unique().getTitle()));
        // There is still one row: the same URL updates its row instead of adding one.
        assertEquals(1, dao.count());
        assertEquals(created, dao.queryBuilder().unique().getCreatedDate());
    }

    @Test
    public void aSiteWhoseAddressEndsAnotherSitesKeepsItsOwnRow() throws Exception {
        final HistoryDao dao = DaoProvider.instance.getDaoSession().getHistoryDao();
        FaviconRepository.INSTANCE.recordVisit("https://mail.example.com/", "Mail", null);
        waitUntil(() -> dao.count() == 1);
        // example.com is a suffix of mail.example.com, yet it must get a row of its own and not
        // overwrite Mail.
        FaviconRepository.INSTANCE.recordVisit("https://example.com/", "Example", null);
        waitUntil(() -> dao.count() == 2);
        boolean kept = false;
        for (HistoryEntity row : dao.queryBuilder().list()) {
            // Set if any row still has the Mail URL with its Mail title.
            kept |= "https://mail.example.com/".equals(row.getUrl()) && "Mail".equals(row.getTitle());
        }
        assertTrue(kept);
    }
}
