package com.syrenor.spn.home.gridsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.FrequentVisitDao;
import com.syrenor.dao.gen.GridSiteItem;
import com.syrenor.dao.gen.ItemType;
import com.syrenor.process.AppContextHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J8: a shortcut is added to the home grid after the last one, and a second add of its URL is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GridSiteJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContextHolder.init(app);
    }

    @After
    public void tearDown() {
        DaoProvider.instance.reset();
    }

    private GridSiteManager.SaveResult add(DaoSession session, GridSiteItem site) throws Exception {
        final List<GridSiteManager.SaveResult> results = new CopyOnWriteArrayList<>();
        GridSiteManager.instance.addFavoriteFlow(session).map(r -> {
            results.add(r);
            return Unit.INSTANCE;
        }).runWithoutListener(site);
        for (int i = 0; i < 250 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return results.get(0);
    }

    @Test
    public void siteIsAddedAfterTheLastAndNotTwice() throws Exception {
        DaoSession session = DaoProvider.instance.getDaoSession();
        FrequentVisitDao dao = session.getFrequentVisitDao();
        dao.insert(new GridSiteItem(null, "Old", "", 0, "https://old.example/", 1, 1, 500, ItemType.SecondType.INSTANCE, 0, 1, 0));
        GridSiteItem site = new GridSiteItem();
        site.setTitle("New");
        site.setUrl("https://new.example/");

        assertSame(GridSiteManager.SaveResult.SuccessResult.INSTANCE, add(session, site));
        GridSiteItem added = dao.queryBuilder()
                .where(FrequentVisitDao.FrequentVisitProperties.properties.getUrlProperty().eq("https://new.example/")).unique();
        assertEquals(500 + AppContextHolder.getPositionStep(), added.getPosition());
        assertSame(ItemType.SecondType.INSTANCE, added.getOperation());

        assertSame(GridSiteManager.SaveResult.ExistsResult.INSTANCE, add(session, site));
        assertEquals(2, dao.count());
    }
}
