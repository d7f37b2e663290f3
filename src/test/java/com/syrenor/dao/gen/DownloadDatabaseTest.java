/*
 * Tests download records through sessions made by DownloadDaoMaster.Companion.createSession. The
 * checks cover insert, update, ordering and delete, plus a key observer that reports inserted ids.
 * They also check that the private and playlist flags are stored independently, and that an
 * upgrade from a hand-built version 11 file keeps its row. Stored values are read back through a
 * separate session so the checks reflect what was written.
 */
package com.syrenor.dao.gen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** download_v12.db rows of the download engine through the app's own session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadDatabaseTest {

    @Test
    public void downloadRowsAreStoredUpdatedDeletedAndObserved() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadItemDataDao dao = DownloadDaoMaster.Companion.createSession(app).getDownloadItemDao();
        DownloadItemDataDao.Properties p = DownloadItemDataDao.Properties.instance;
        final List<Long> inserted = new ArrayList<>();
        // The observer records the id of every inserted entity, in the order the entities are
        // passed to it.
        dao.addKeyObserver(new DownloadItemDataDao.KeyObserver() {
            @Override
            public void onEntitiesInserted(List<? extends DownloadItemData> entities) {
                for (DownloadItemData e : entities) {
                    inserted.add(e.getId());
                }
            }
        });

        DownloadItemData item = new DownloadItemData();
        item.setTitle("movie.mp4");
        item.setUrl("https://cdn.example/movie.mp4");
        item.setParentFolder("/sdcard/Download");
        item.setTotalBytes(2048);
        item.setStatus(DownloadItemData.DownloadStatus.PendingStatus.INSTANCE);
        dao.insert(item);
        // The observer's ids are checked only after the main looper is idled; the first id must
        // equal the one insert wrote back into item.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item.getId(), inserted.get(0));

        item.setCurrentBytes(512);
        item.setStatus(DownloadItemData.DownloadStatus.RunningStatus.INSTANCE);
        dao.update(item);
        // A second session has its own identity scope, so the row is read back from the file.
        DownloadItemData read = DownloadDaoMaster.Companion.createSession(app).getDownloadItemDao().queryBuilder()
                .where(p.getStatusProperty().eq(DownloadItemData.DownloadStatus.RunningStatus.INSTANCE.getId()))
                .where(p.getParentFolderProperty().eq("/sdcard/Download"), p.getTitleProperty().eq("movie.mp4"))
                .unique();
        assertEquals(512L, read.getCurrentBytes());
        assertEquals(2048L, read.getTotalBytes());
        // assertSame requires that the status read back maps to the same singleton instance, not
        // merely an equal object.
        assertSame(DownloadItemData.DownloadStatus.RunningStatus.INSTANCE, read.getStatus());
        assertEquals("https://cdn.example/movie.mp4", read.getUrl());

        // Despite its title, older is inserted last and so gets the highest id; ordering by id
        // descending with limit 1 therefore returns it.
        DownloadItemData older = new DownloadItemData();
        older.setTitle("older.mp4");
        dao.insert(older);
        List<DownloadItemData> newestFirst = dao.queryBuilder().orderDesc(p.getIdProperty()).limit(1).list();
        assertEquals("older.mp4", newestFirst.get(0).getTitle());

        // Deleting item leaves only older, so the count is 1.
        dao.delete(item);
        assertEquals(1, dao.count());
    }

    @Test
    public void aPrivateRowTakenOutOfThePlaylistStaysPrivate() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadItemDataDao dao = DownloadDaoMaster.Companion.createSession(app).getDownloadItemDao();
        DownloadItemData item = new DownloadItemData();
        item.setTitle("clip.mp4");
        // Both flags start true, so clearing one can be checked against the other.
        item.setPrivateStatus(true);
        item.setPlayListStatus(true);
        dao.insert(item);
        // What DownloadFileFacade.setPlayListFlag(item, false) does for the playlist's "remove".
        item.setPlayListStatus(false);
        dao.update(item);

        DownloadItemData read = DownloadDaoMaster.Companion.createSession(app).getDownloadItemDao().queryBuilder()
                .where(DownloadItemDataDao.Properties.instance.getIdProperty().eq(item.getId())).unique();
        // Clearing the playlist flag must leave the private flag set when the row is read back
        // through a new session.
        assertTrue(read.privateStatus());
        assertFalse(read.playListStatus());
    }

    @Test
    public void upgradeFromAnOlderTablesVersionKeepsRows() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("download_v12.db"), null);
        old.execSQL("CREATE TABLE \"tables_version\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"download_data\" INTEGER NOT NULL DEFAULT 0 );");
        // The tables_version row records download_data at version 11, matching the file version
        // set below.
        old.execSQL("INSERT INTO tables_version VALUES (1, 11)");
        // The old table has only five columns; caller, among others, does not exist yet.
        old.execSQL("CREATE TABLE \"download_data\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"title\" TEXT,\"uri\" TEXT,"
                + "\"totalBytes\" INTEGER DEFAULT 0 ,\"status\" INTEGER DEFAULT 1 );");
        old.execSQL("INSERT INTO download_data (title, uri, totalBytes, status) VALUES ('kept.mp4', 'https://cdn.example/kept.mp4', 99, 8)");
        old.setVersion(11);
        old.close();

        DownloadDaoSession session = DownloadDaoMaster.Companion.createSession(app);
        DownloadItemData kept = session.getDownloadItemDao().queryBuilder().unique();
        assertEquals("kept.mp4", kept.getTitle());
        assertEquals(99L, kept.getTotalBytes());
        // The old status value 8 comes back as SucceededStatus, and caller, absent from the old
        // table, reads as webpage after the upgrade.
        assertSame(DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE, kept.getStatus());
        assertEquals("webpage", kept.getCaller());
        Cursor c = session.getDatabase().rawQuery("SELECT download_data FROM tables_version", null);
        c.moveToFirst();
        // The recorded download_data version moves from 11 to 12.
        assertEquals(12, c.getInt(0));
        c.close();
    }
}
