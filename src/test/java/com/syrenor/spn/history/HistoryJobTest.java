package com.syrenor.spn.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.HistoryDao;
import com.syrenor.dao.gen.HistoryEntity;
import com.syrenor.process.AppContextHolder;
import com.sysatro.lifecycle.LifecycleTracker;

import free.speedvpn.video.downloader.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J6: a visited page is recorded through FaviconRepository and listed by HistoryActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContextHolder.init(app);
        // As the app's start does (BusyManager.init): screens' lifecycle states reach the trackers.
        app.registerActivityLifecycleCallbacks(LifecycleTracker.INSTANCE);
    }

    @After
    public void tearDown() {
        DaoProvider.instance.reset();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void visitIsRecordedAndShownInTheHistoryList() throws Exception {
        final HistoryDao dao = DaoProvider.instance.getDaoSession().getHistoryDao();
        FaviconRepository.INSTANCE.recordVisit("file:///sdcard/page.html", "local page", null);
        FaviconRepository.INSTANCE.recordVisit("https://news.example/today", "News", null);
        waitUntil(() -> dao.count() == 1);
        HistoryEntity row = dao.queryBuilder().unique();
        assertEquals("News", row.getTitle());
        assertEquals("https://news.example/favicon.ico", row.getLogoUrl());

        final RecyclerView list = Robolectric.buildActivity(HistoryActivity.class).setup().get()
                .findViewById(R.id.history_listView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void aSecondVisitOfThePageUpdatesItsRow() throws Exception {
        final HistoryDao dao = DaoProvider.instance.getDaoSession().getHistoryDao();
        FaviconRepository.INSTANCE.recordVisit("https://news.example/today", "News", null);
        waitUntil(() -> dao.count() == 1);
        long created = dao.queryBuilder().unique().getCreatedDate();
        FaviconRepository.INSTANCE.recordVisit("https://news.example/today", "News, later", null);
        waitUntil(() -> "News, later".equals(dao.queryBuilder().unique().getTitle()));
        assertEquals(1, dao.count());
        assertEquals(created, dao.queryBuilder().unique().getCreatedDate());
    }
}
