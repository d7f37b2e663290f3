/*
 * Exercises the browser database through the shared DaoProvider session. It covers storing,
 * querying, updating and deleting history rows; ordering bookmarks within a parent; the
 * frequent-visit grid; an upgrade from a hand-built older file; and the history observer callback.
 * setUp hands the Robolectric application to AppContextHolder before any test asks for a session,
 * and tearDown resets the provider after each test. Queries chain where clauses, ordering and
 * limits, then end with list, unique or count.
 */
package com.syrenor.dao.gen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.syrenor.dao.DaoProvider;
import com.syrenor.process.AppContextHolder;

import com.sysatro.chain.Chain;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** browser_v2.db through the app's own DaoProvider session: history, bookmarks, grid sites. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrowserDatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test so the context is in place before the first getDaoSession call.
        AppContextHolder.init(app);
    }

    @After
    public void tearDown() {
        // Resetting after each test means the next test's getDaoSession call does not start from
        // this test's provider state.
        DaoProvider.instance.reset();
    }

    @Test
    public void historyIsStoredQueriedUpdatedAndDeleted() {
        HistoryDao dao = DaoProvider.instance.getDaoSession().getHistoryDao();
        HistoryDao.HistoryDaoProperties p = HistoryDao.HistoryDaoProperties.properties;
        // Ids are null so the DAO assigns them on insert. The last argument is the update date the
        // queries below sort and filter on: 10 for a, 30 for b1 and 20 for b2.
        dao.insert(new HistoryEntity(null, "a", "https://a.example/", "", null, 1, 10));
        dao.insert(new HistoryEntity(null, "b1", "https://b.example/1", "", new byte[]{1, 2}, 2, 30));
        HistoryEntity b2 = new HistoryEntity(null, "b2", "https://b.example/2", "", null, 3, 20);
        dao.insert(b2);
        // insert writes the generated key back into the entity, and the update and delete below
        // need that key.
        assertTrue(b2.getId() != null);

        // Both b rows match the URL pattern. Sorting by update date descending puts b1 (30) ahead
        // of b2 (20), and limit 1 keeps only b1.
        List<HistoryEntity> latest = dao.queryBuilder().where(p.getUrlProperty().like("%b.example%"))
                .orderDesc(p.getUpdateDateProperty()).limit(1).list();
        assertEquals(1, latest.size());
        assertEquals("b1", latest.get(0).getTitle());
        assertArrayEquals(new byte[]{1, 2}, latest.get(0).getLogoBytes());
        // Row a also has an update date under 40, so the count of 2 shows that the two where
        // conditions are combined with AND.
        assertEquals(2, dao.queryBuilder().where(p.getTitleProperty().like("b%"), p.getUpdateDateProperty().lessThan(40L)).count());

        // A title containing a quote must survive the update and still be found by an eq query.
        b2.setTitle("it's b2");
        assertEquals(1, dao.update(b2));
        assertEquals(1, dao.queryBuilder().where(p.getTitleProperty().eq("it's b2")).count());

        // delete and update both return the number of rows affected; after b2 is removed, a and b1
        // remain.
        assertEquals(1, dao.delete(b2));
        assertEquals(2, dao.count());
        // unique returns null when no row matches.
        assertNull(dao.queryBuilder().where(p.getUrlProperty().eq("https://b.example/2")).unique());
    }

    @Test
    public void bookmarksAndGridSitesRoundTrip() {
        DaoSession session = DaoProvider.instance.getDaoSession();
        BookmarkDao bookmarks = session.getBookmarkDao();
        // The folder is the only row whose folder flag is true. The two children carry parent 7
        // and positions 2 and 1, so position rather than insert order decides their order.
        FavoriteItem folder = new FavoriteItem(null, "folder", "", 1, 1, "", 0, 0, true, null, ItemType.SecondType.INSTANCE, 7);
        bookmarks.insert(folder);
        bookmarks.insert(new FavoriteItem(null, "second", "https://s.example/", 2, 2, "", 2, 7, false, null, ItemType.SecondType.INSTANCE, 8));
        FavoriteItem first = new FavoriteItem(null, "first", "https://f.example/", 3, 3, "", 1, 7, false, null, ItemType.SecondType.INSTANCE, 9);
        bookmarks.insert(first);
        List<FavoriteItem> children = bookmarks.queryBuilder().where(BookmarkDao.Properties.INSTANCE.getParentId().eq(7L))
                .orderAsc(BookmarkDao.Properties.INSTANCE.getPosition()).list();
        assertEquals("first", children.get(0).getTitle());
        assertEquals("second", children.get(1).getTitle());
        assertEquals(folder.getId(), bookmarks.queryBuilder().where(BookmarkDao.Properties.INSTANCE.getIsFolder().eq(true)).unique().getId());
        // Moving first to position 5 puts second (position 2) ahead of it, so limit 1 now returns
        // second.
        first.setPosition(5);
        bookmarks.update(first);
        assertEquals("second", bookmarks.queryBuilder().where(BookmarkDao.Properties.INSTANCE.getParentId().eq(7L))
                .orderAsc(BookmarkDao.Properties.INSTANCE.getPosition()).limit(1).unique().getTitle());
        // deleteEntities removes both children and returns 2, which leaves only the folder row.
        assertEquals(2, bookmarks.deleteEntities(children));
        assertEquals(1, bookmarks.count());

        FrequentVisitDao grid = session.getFrequentVisitDao();
        GridSiteItem site = new GridSiteItem(null, "Site", "logo", 0, "https://site.example/", 1, 1, 3, ItemType.SecondType.INSTANCE, 0, 1, 0);
        grid.insert(site);
        site.setPosition(4);
        grid.update(site);
        // The row is matched on its URL together with position 4, which only succeeds if the
        // update actually stored the new position.
        GridSiteItem read = grid.queryBuilder().where(FrequentVisitDao.FrequentVisitProperties.properties.getUrlProperty().eq("https://site.example/"),
                FrequentVisitDao.FrequentVisitProperties.properties.getPositionProperty().eq(4)).unique();
        grid.deleteByKey(read.getId());
        assertEquals(0, grid.count());
    }

    @Test
    public void upgradeFromAnOlderTablesVersionKeepsRows() {
        // An older layout is written straight into browser_v2.db before any session opens it, and
        // the file version is set to 201.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("browser_v2.db"), null);
        old.execSQL("CREATE TABLE \"tables_version\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"history\" INTEGER NOT NULL DEFAULT 0 ,"
                + "\"bookmarks\" INTEGER NOT NULL DEFAULT 0 ,\"frequent_visit\" INTEGER NOT NULL DEFAULT 0 ,\"search_word\" INTEGER NOT NULL DEFAULT 0 ,"
                + "\"open_host\" INTEGER NOT NULL DEFAULT 0 ,\"sync_version\" INTEGER NOT NULL DEFAULT 0 );");
        // The values are id 1, then history 1, bookmarks 2, frequent_visit 4, search_word 1,
        // open_host 1 and sync_version 1.
        old.execSQL("INSERT INTO tables_version VALUES (1, 1, 2, 4, 1, 1, 1)");
        old.execSQL("CREATE TABLE \"bookmarks\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"title\" TEXT NOT NULL ,\"url\" TEXT NOT NULL ,"
                + "\"created\" INTEGER NOT NULL DEFAULT 0 ,\"last_modify_time\" INTEGER NOT NULL DEFAULT 0 ,\"logoUrl\" TEXT NOT NULL ,"
                + "\"pos\" INTEGER NOT NULL DEFAULT 0 ,\"parent\" INTEGER NOT NULL DEFAULT 0 ,\"folder\" INTEGER NOT NULL DEFAULT 0 ,\"logoByte\" BLOB);");
        // Only title, url, logoUrl and pos are given; every other column takes its default.
        old.execSQL("INSERT INTO bookmarks (title, url, logoUrl, pos) VALUES ('kept', 'https://kept.example/', '', 3)");
        old.setVersion(201);
        old.close();

        // Opening the session on the old file must keep the row, with pos 3 read back as position
        // 3, and must raise the recorded bookmarks version from 2 to 3.
        DaoSession session = DaoProvider.instance.getDaoSession();
        FavoriteItem kept = session.getBookmarkDao().queryBuilder().list().get(0);
        assertEquals("kept", kept.getTitle());
        assertEquals(3, kept.getPosition());
        Cursor c = session.getDatabase().rawQuery("SELECT bookmarks FROM tables_version", null);
        assertTrue(c.moveToFirst());
        assertEquals(3, c.getInt(0));
        c.close();
    }

    @Test
    public void historyObserverIsToldOfAnInsert() {
        final HistoryDao dao = DaoProvider.instance.getDaoSession().getHistoryDao();
        final List<String> added = new ArrayList<>();
        // createQuery supplies the query the observer watches, and onChanged collects only the
        // titles in its first list.
        HistoryDao.HistoryQuery observer = new HistoryDao.HistoryQuery() {
            @Override
            public Chain<Object, List<HistoryEntity>> createQuery() {
                return dao.queryBuilder().orderDesc(HistoryDao.HistoryDaoProperties.properties.getUpdateDateProperty()).build();
            }

            @Override
            public void onChanged(List<? extends HistoryEntity> a, List<? extends HistoryEntity> u, List<? extends HistoryEntity> r) {
                for (HistoryEntity e : a) {
                    added.add(e.getTitle());
                }
            }
        };
        dao.registerObserver(observer);
        // The main looper is idled after registering and again after the insert, so callbacks
        // posted to it run before the check. Exactly one added title is expected.
        shadowOf(Looper.getMainLooper()).idle();
        dao.insert(new HistoryEntity(null, "seen", "https://seen.example/", "", null, 1, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, added.size());
        assertEquals("seen", added.get(0));
    }
}
