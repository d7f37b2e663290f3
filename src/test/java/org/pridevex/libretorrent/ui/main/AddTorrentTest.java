/*
 * Covers adding torrents as the app does it: the filtered .torrent picker, TorrentTaskLauncher for
 * a file Uri and for a magnet from a page, the TorrentService start, and MainViewModel's list
 * pipeline with its filter and sort order. Two more tests cover deleting a torrent together with
 * its files, and the error toast for a file that is not a valid .torrent. Rx io work runs on an
 * executor the test owns, and TorrentTestFiles.drain runs it together with the main looper.
 */
package org.pridevex.libretorrent.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;


import com.common.unit.TorrentTaskLauncher;
import com.download.turbo.start.LoadingActivityStartTest;
import com.syrenor.dao.gen.DownloadItemData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pridevex.libretorrent.R;
import org.pridevex.libretorrent.TorrentTestFiles;
import org.pridevex.libretorrent.core.TorrentEngine;
import org.pridevex.libretorrent.core.model.data.TorrentStateCode;
import org.pridevex.libretorrent.services.TorrentService;
import org.pridevex.libretorrent.ui.TorrentUiManager;
import org.pridevex.libretorrent.ui.filemanager.FileManagerConfig;
import org.pridevex.libretorrent.ui.filemanager.FileManagerDialog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.Flowable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.calmeto.main.myfile.MountedStorageApp.class)
public class AddTorrentTest {
    /**
     * The magnet's 40-digit hex info-hash, which also serves as its torrent id in the list.
     */
    private static final String MAGNET_HASH = "0123456789abcdef0123456789abcdef01234567";

    /**
     * Single thread, so submitting an empty task and waiting on it finishes all earlier background
     * work.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(background));
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        background.shutdown();
    }

    /** A .torrent file from the picker and a magnet link from a page both reach the downloads list's view model. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void torrentFileAndMagnetShowInDownloadsList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set up before the launcher is called, as the launcher works through it.
        TorrentUiManager.getInstance(app).initialize();
        // A plain activity serves only as the host context for the launcher calls.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File folder = new File(app.getCacheDir(), "picked");
        folder.mkdirs();
        TorrentTestFiles.write(folder, "album");
        // A non-torrent file, so the picker's extension filter has something to leave out.
        new File(folder, "notes.txt").createNewFile();

        // The .torrent picker lists only .torrent files; the chosen one's Uri goes to the launcher.
        FileManagerConfig config = new FileManagerConfig(folder.getPath(), "Choose", 0);
        // jkn holds the allowed extensions; with only "torrent", notes.txt is left off the
        // picker's list.
        config.jkn = Collections.singletonList("torrent");
        FileManagerDialog picker = Robolectric.buildActivity(FileManagerDialog.class,
                new Intent(app, FileManagerDialog.class).putExtra("config", config)).setup().get();
        ListView files = picker.findViewById(R.id.file_list);
        // Two rows, yet notes.txt is not among them; position 1 holds the torrent file.
        assertEquals(2, files.getCount());
        assertEquals("album.torrent", files.getItemAtPosition(1));
        LoadingActivityStartTest.screenshot(picker.getWindow().getDecorView(), "torrent_picker");
        // Simulates choosing the torrent row; the picker sets its result intent with the file's
        // Uri.
        shadowOf(files).performItemClick(1);
        Intent picked = shadowOf(picker).getResultIntent();
        // "seed" is the source label; it comes back later as the list item's from field.
        TorrentTaskLauncher.addTorrent(activity, picked.getData(), "seed");
        // The page address and title go along with the magnet, and "browser" is its source label.
        TorrentTaskLauncher.addTorrentFromUrl(activity, "https://example.org/page",
                "magnet:?xt=urn:btih:" + MAGNET_HASH + "&dn=Some+Movie", "browser", "Page title");
        TorrentTestFiles.drain(background);
        // One service start request is expected for the engine; it is run by hand on the next
        // line.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(TorrentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(TorrentService.class, service).create().startCommand(0, 1);
        TorrentTestFiles.drain(background);

        // The downloads list maps the view model's list as DownloadFragment does.
        MainViewModel viewModel = new MainViewModel(app);
        // Takes the first emitted list, which comes on the io scheduler and so on the test's
        // executor. It then filters, wraps and sorts the list the way the downloads screen does.
        List<TorrentListItem> items = Flowable.fromIterable(viewModel.observeAllTorrentsInfo().subscribeOn(Schedulers.io()).blockingFirst())
                .filter(viewModel.getTorrentFilter())
                .map(TorrentListItem::new)
                .toSortedList(viewModel.getSortingComparator())
                .blockingGet();

        TorrentListItem magnet = find(items, MAGNET_HASH);
        TorrentListItem album = find(items, TorrentTestFiles.infoHash("album"));
        // The magnet was added after the album, so newest-first order puts it ahead.
        assertTrue("newest first", items.indexOf(magnet) < items.indexOf(album));
        assertEquals("Some Movie", magnet.getTitle());
        // A magnet has no metadata yet, so it waits in the metadata state.
        assertEquals(TorrentStateCode.DOWNLOADING_METADATA, magnet.getStateCode());
        assertEquals("browser", magnet.from);
        assertTrue(magnet.isFromMagnet());

        assertEquals("album", album.getTitle());
        // The total is 1000 + 24 bytes, the two file lengths in the test torrent.
        assertEquals(1024, album.getTotalBytes());
        assertEquals(2, album.getFiles().length);
        // File paths begin with the torrent's name as their folder.
        assertEquals("album/movie.mp4", album.getFiles()[0].path);
        assertEquals(TorrentStateCode.DOWNLOADING, album.getStateCode());
        assertEquals(DownloadItemData.DownloadStatus.RunningStatus.INSTANCE, album.getStatus());
        assertEquals("seed", album.from);
    }

    /** Deleting a torrent with its files from the downloads list, before the engine runs, removes its files. */
    @Test
    public void deleteWithFilesRemovesTheDownloadedFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TorrentEngine engine = TorrentEngine.getInstance(app);
        Uri torrent = Uri.fromFile(TorrentTestFiles.write(app.getCacheDir(), "album"));
        String id = background.submit(() -> engine.addTorrentFile(torrent, "seed")).get();
        // The torrent's download path is read on the background executor, where the engine's other
        // calls run; the files are expected in a folder named after the torrent.
        File folder = new File(background.submit(() -> engine.getTorrent(id).downloadPath.getPath()).get(), "album");
        folder.mkdirs();
        new File(folder, "movie.mp4").createNewFile();
        new File(folder, "info.txt").createNewFile();

        // The true flag asks for the torrent's files to be deleted along with the torrent.
        new MainViewModel(app).deleteTorrents(Collections.singletonList(id), true);
        // Runs the deletion queued on the background executor before checking the folder.
        TorrentTestFiles.drain(background);

        assertFalse(folder.exists());
    }

    /** A file that is not a .torrent adds nothing and shows the open error. */
    @Test
    public void brokenTorrentFileShowsError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TorrentUiManager.getInstance(app).initialize();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File broken = new File(app.getCacheDir(), "broken.torrent");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Bencoded text whose info value is an integer rather than a dictionary, so opening
            // the file fails.
            out.write("d4:infoi3e".getBytes(StandardCharsets.US_ASCII));
        }
        // The count of torrents before the add, so the test can show nothing was added.
        int before = new MainViewModel(app).observeAllTorrentsInfo().subscribeOn(Schedulers.io()).blockingFirst().size();

        TorrentTaskLauncher.addTorrent(activity, Uri.fromFile(broken), "seed");
        TorrentTestFiles.drain(background);

        // The failure appears as a toast holding the open-file error text.
        assertEquals(app.getString(R.string.error_open_torrent_file), ShadowToast.getTextOfLatestToast());
        assertEquals(before, new MainViewModel(app).observeAllTorrentsInfo().subscribeOn(Schedulers.io()).blockingFirst().size());
    }

    /**
     * Returns the first item with the given id; if there is none it throws an AssertionError
     * naming the id, which fails the test with that message.
     */
    private static TorrentListItem find(List<TorrentListItem> items, String id) {
        for (TorrentListItem item : items) {
            if (item.getTorrentId().equals(id)) {
                return item;
            }
        }
        throw new AssertionError("not in the list: " + id);
    }
}
