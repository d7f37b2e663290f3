package com.syrenor.dao.gen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** download_v12.db rows of the download engine (J14) through the app's own session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadDatabaseTest {

    @Test
    public void downloadRowsAreStoredUpdatedDeletedAndObserved() {
        Application app = ApplicationProvider.getApplicationContext();
        DownloadItemDataDao dao = DownloadDaoMaster.Companion.createSession(app).getDownloadItemDao();
        DownloadItemDataDao.Properties p = DownloadItemDataDao.Properties.instance;
        final List<Long> inserted = new ArrayList<>();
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
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item.getId(), inserted.get(0));

        item.setCurrentBytes(512);
        item.setStatus(DownloadItemData.DownloadStatus.RunningStatus.INSTANCE);
        dao.update(item);
        DownloadItemData read = dao.queryBuilder()
                .where(p.getStatusProperty().eq(DownloadItemData.DownloadStatus.RunningStatus.INSTANCE.getId()))
                .where(p.getParentFolderProperty().eq("/sdcard/Download"), p.getTitleProperty().eq("movie.mp4"))
                .unique();
        assertEquals(512L, read.getCurrentBytes());
        assertEquals(2048L, read.getTotalBytes());
        assertSame(DownloadItemData.DownloadStatus.RunningStatus.INSTANCE, read.getStatus());
        assertEquals("https://cdn.example/movie.mp4", read.getUrl());

        dao.delete(read);
        assertEquals(0, dao.count());
    }
}
