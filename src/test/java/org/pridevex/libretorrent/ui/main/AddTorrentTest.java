package org.pridevex.libretorrent.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.common.unit.TorrentTaskLauncher;
import com.syrenor.dao.gen.DownloadItemData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pridevex.libretorrent.LibreTorrentApp;
import org.pridevex.libretorrent.TorrentTestFiles;
import org.pridevex.libretorrent.core.model.data.c_2;
import org.pridevex.libretorrent.services.TorrentService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AddTorrentTest {
    private static final String MAGNET_HASH = "0123456789abcdef0123456789abcdef01234567";

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /** A picked .torrent file and a magnet link from a page both reach the downloads list's view model. */
    @Test
    public void torrentFileAndMagnetShowInDownloadsList() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        new LibreTorrentApp().initialize(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File torrentFile = TorrentTestFiles.write(app.getCacheDir(), "album");

        TorrentTaskLauncher.addTorrent(activity, Uri.fromFile(torrentFile), "seed");
        TorrentTaskLauncher.addTorrentFromUrl(activity, "https://example.org/page",
                "magnet:?xt=urn:btih:" + MAGNET_HASH + "&dn=Some+Movie", "browser", "Page title");
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(TorrentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(TorrentService.class, service).create().startCommand(0, 1);

        // The downloads list maps the view model's list as DownloadFragment does.
        a_2 viewModel = new a_2(app);
        List<TorrentListItem> items = Flowable.fromIterable(viewModel.cAJ().blockingFirst())
                .filter(viewModel.cAM())
                .map(TorrentListItem::new)
                .toSortedList(viewModel.cAL())
                .blockingGet();

        TorrentListItem magnet = find(items, MAGNET_HASH);
        TorrentListItem album = find(items, TorrentTestFiles.infoHash("album"));
        assertTrue("newest first", items.indexOf(magnet) < items.indexOf(album));
        assertEquals("Some Movie", magnet.getTitle());
        assertEquals(c_2.DOWNLOADING_METADATA, magnet.csc());
        assertEquals("browser", magnet.from);
        assertTrue(magnet.csf());

        assertEquals("album", album.getTitle());
        assertEquals(1024, album.getTotalBytes());
        assertEquals(2, album.getFiles().length);
        assertEquals("album/movie.mp4", album.getFiles()[0].path);
        assertEquals(c_2.DOWNLOADING, album.csc());
        assertEquals(DownloadItemData.DownloadStatus.RunningStatus.INSTANCE, album.getStatus());
        assertEquals("seed", album.from);
    }

    private static TorrentListItem find(List<TorrentListItem> items, String id) {
        for (TorrentListItem item : items) {
            if (item.csh().equals(id)) {
                return item;
            }
        }
        throw new AssertionError("not in the list: " + id);
    }
}
