package com.syrenor.spn.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.FavoriteItem;
import com.syrenor.process.AppContextHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J7: a page is bookmarked, found, and removed again through BookmarkManager (the home menu's calls). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookmarkJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppContextHolder.init(app);
    }

    @After
    public void tearDown() {
        DaoProvider.instance.reset();
    }

    @Test
    public void bookmarkIsAddedFoundAndRemoved() throws Exception {
        DaoSession session = DaoProvider.instance.getDaoSession();
        final List<Boolean> added = new CopyOnWriteArrayList<>();
        BookmarkManager.addBookmark(session, app, "https://a.example/", "A", (c, url, ok) -> added.add(ok));
        for (int i = 0; i < 250 && added.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(added.get(0));
        FavoriteItem row = session.getBookmarkDao().queryBuilder().unique();
        assertEquals("A", row.getTitle());
        assertEquals(0L, row.getVersion());

        final List<Boolean> exists = new CopyOnWriteArrayList<>();
        BookmarkManager.checkExists(session, app, "https://a.example/", (c, url, ok) -> exists.add(ok));
        assertTrue(exists.get(0));
        assertEquals(1, BookmarkManager.removeByUrl(session, "https://a.example/"));
        BookmarkManager.checkExists(session, app, "https://a.example/", (c, url, ok) -> exists.add(ok));
        assertFalse(exists.get(1));
        assertEquals(0, BookmarkManager.removeByUrl(session, "https://a.example/"));
    }
}
