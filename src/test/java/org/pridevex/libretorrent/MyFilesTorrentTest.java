/*
 * Drives the My files screen end to end. A .torrent chosen in the picker and a magnet taken from
 * the clipboard go to the torrent service; a lifecycle restart then makes them show in the
 * downloads list, and tapping a row's thumbnail opens the detail screen. A second test taps the
 * torrent service's notification inside a running app. Rx io work runs on one executor that the
 * test owns, and TorrentTestFiles.drain alternates that executor with the main looper, so each
 * step's background and UI work completes before the next assertion.
 */
package org.pridevex.libretorrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calmeto.main.myfile.MyFileActivity;
import com.calmeto.main.myfile.download.adapter.DownloadListAdapter;
import com.calmeto.main.view.NewTaskDialog;
import com.download.turbo.start.LoadingActivityStartTest;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.home.HomePageJobsTest;
import com.syrenor.spn.permission.PermissionExternalStorageActivity;
import com.syrenor.spn.download.DownloadTestServer;

import com.sysatro.lifecycle.LifecycleTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pridevex.libretorrent.core.model.data.TorrentInfo;
import org.pridevex.libretorrent.services.TorrentService;
import org.pridevex.libretorrent.ui.detailtorrent.DetailTorrentActivity;
import org.pridevex.libretorrent.ui.filemanager.FileManagerDialog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import free.speedvpn.video.downloader.R;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import stubs.backend.BackendServer;

/**
 * My files' add button: a .torrent file chosen in the picker and a magnet link typed into the new
 * task dialog both show in the downloads list, where a torrent's thumbnail opens its detail pages;
 * a torrent complete on disk becomes a finished download row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = com.calmeto.main.myfile.MountedStorageApp.class)
public class MyFilesTorrentTest {
    /**
     * A 40-digit hex info-hash; the magnet's xt value is built from it.
     */
    private static final String MAGNET_HASH = "0123456789abcdef0123456789abcdef01234567";

    /**
     * A single thread keeps background jobs in submission order, so one empty task submitted by
     * drain waits for all work queued before it.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        // Sends every Rx io job to the test's executor, so the test decides when background work
        // runs.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(background));
    }

    @After
    public void tearDown() throws Exception {
        // Restores the default Rx schedulers before the executor behind the test's io scheduler is
        // shut down.
        RxJavaPlugins.reset();
        background.shutdown();
        // DvbApplication registered the static LifecycleTracker with this test's Application: free it
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(LifecycleTracker.INSTANCE);
        // Sets the tracker's static initialized field back to false by reflection, so state from
        // this test's Application does not carry into the next test.
        java.lang.reflect.Field initialized = LifecycleTracker.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    @Test
    public void aTorrentFileAndAMagnetShowInTheDownloadsList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder returned here is where the finished single-file download is written later on.
        File folder = DownloadTestServer.useDownloadFolder(new File(app.getFilesDir(), "Download"));
        ActivityController<MyFileActivity> controller = Robolectric.buildActivity(MyFileActivity.class).setup();
        MyFileActivity activity = controller.get();
        // Writes album.torrent to the cache directory; the torrent's name, "album", is the title
        // the list is expected to show.
        File picked = TorrentTestFiles.write(app.getCacheDir(), "album");

        // the add button's ".torrent file": the picker answers with the chosen file
        openAddMenu(activity);
        activity.findViewById(R.id.text_file).performClick();
        // The file option starts the picker for a result; the shadow records that start instead of
        // launching a screen.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileManagerDialog.class.getName(), picker.intent.getComponent().getClassName());
        // Answers the picker as if the user chose the file, delivering its file Uri with
        // RESULT_OK.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TorrentTestFiles.drain(background);

        // the add button's "link": the new task dialog takes a magnet link from the clipboard
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The magnet carries a display name, "Some+Movie", which the list should show as "Some
        // Movie".
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "magnet:?xt=urn:btih:" + MAGNET_HASH + "&dn=Some+Movie"));
        openAddMenu(activity);
        activity.findViewById(R.id.text_link).performClick();
        TorrentTestFiles.drain(background);
        // The new task dialog is found by the fragment tag "fab".
        NewTaskDialog dialog = (NewTaskDialog) activity.getSupportFragmentManager().findFragmentByTag("fab");
        dialog.getDialog().findViewById(R.id.new_task_download).performClick();
        TorrentTestFiles.drain(background);

        // the torrent engine's service takes both
        Intent service;
        // Empties the queue of started services and runs only the TorrentService ones, start id 1
        // with no flags, so the engine picks up both torrents.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (TorrentService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(TorrentService.class, service).create().startCommand(0, 1);
            }
        }
        TorrentTestFiles.drain(background);

        // the downloads list adds the torrents on its next start
        controller.pause().stop().restart().start().resume();
        TorrentTestFiles.drain(background);
        // The list is read only after the restart above has run and the drain has completed.
        RecyclerView list = activity.findViewById(R.id.download_rc);
        List<String> titles = new ArrayList<>();
        for (DownloadItemData item : ((DownloadListAdapter) list.getAdapter()).getAllItems()) {
            titles.add(item.getTitle());
        }
        // The title list is the assertion message, so a failure shows what the list held.
        assertTrue(titles.toString(), titles.contains("album"));
        assertTrue(titles.toString(), titles.contains("Some Movie"));

        // a torrent's thumbnail in the list opens its detail pages
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // Finds the row whose views include the text "album" and clicks that row's thumbnail.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> named = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(named, "album", View.FIND_VIEWS_WITH_TEXT);
            if (!named.isEmpty()) {
                list.getChildAt(i).findViewById(R.id.video_thumb).performClick();
            }
        }
        TorrentTestFiles.drain(background);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // the picker was the first screen started
        if (FileManagerDialog.class.getName().equals(detail.getComponent().getClassName())) {
            detail = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(DetailTorrentActivity.class.getName(), detail.getComponent().getClassName());
        // Builds the detail screen from the exact intent the thumbnail started.
        DetailTorrentActivity page = Robolectric.buildActivity(DetailTorrentActivity.class, detail).setup().get();
        TorrentTestFiles.drain(background);
        ArrayList<View> shown = new ArrayList<>();
        // The torrent's name on the detail pages shows that the intent carried the right torrent.
        page.findViewById(R.id.detail_pages).findViewsWithText(shown, "album", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(!shown.isEmpty());

        // a one-file .torrent whose file is complete in the download folder: its file becomes a
        // finished download row, and the list goes on following the engine (the torrent leaves it)
        byte[] clip = "clip".getBytes();
        folder.mkdirs();
        Files.write(new File(folder, "clip.mp4").toPath(), clip);
        File single = new File(app.getCacheDir(), "clip.torrent");
        // A one-file torrent with no files list, whose name is clip.mp4; written next to the data
        // already in the download folder.
        Files.write(single.toPath(), "d4:infod6:lengthi4e4:name8:clip.mp412:piece lengthi16384e6:pieces20:AAAAAAAAAAAAAAAAAAAAee".getBytes());
        openAddMenu(activity);
        activity.findViewById(R.id.text_file).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(single)));
        TorrentTestFiles.drain(background);
        // Blocks until a row titled clip.mp4 has the succeeded status.
        DownloadItemData row = DownloadTestServer.waitForRow(r -> "clip.mp4".equals(r.getTitle())
                && r.getStatus() == DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE);
        // The finished row points at a file whose bytes are still the ones written before the
        // torrent was added.
        assertArrayEquals(clip, Files.readAllBytes(new File(row.getFileAbsName()).toPath()));
        TorrentTestFiles.drain(background);
        List<String> rows = new ArrayList<>();
        for (DownloadItemData item : ((DownloadListAdapter) list.getAdapter()).getAllItems()) {
            // Torrent rows get a "torrent " prefix, so a torrent row and a plain download row with
            // the same title can be told apart.
            rows.add((item instanceof TorrentInfo ? "torrent " : "") + item.getTitle());
        }
        assertTrue(rows.toString(), rows.contains("clip.mp4"));
        // The completed torrent must have left the list, leaving only the plain download row for
        // its file.
        assertFalse(rows.toString(), rows.contains("torrent clip.mp4"));
        // Exact 320x1600 specs fix the size of the screenshot.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 1600);
        LoadingActivityStartTest.screenshot(list, "torrent_finished");
    }

    /** The torrent engine's notification, tapped while the app runs, opens the downloads (asking for storage first). */
    @Test
    public void theTorrentNotificationOpensTheDownloadsInTheRunningApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A stub backend, started for the app launch and stopped at the end of the test.
        BackendServer server = BackendServer.start();
        ActivityController<MainActivity> main = HomePageJobsTest.launch(server);
        // Starting the service posts its running notification.
        Robolectric.buildService(TorrentService.class).create().startCommand(0, 1);
        // Picks the notification by its title string; get() fails the test if the notification was
        // not posted.
        Notification running = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
                .filter(n -> app.getString(R.string.torrent_service_running).equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        // Clears the activities the launch started, so the next one read comes from the
        // notification tap.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens the start opened
        }
        // Sends the notification's saved content intent to the main activity that is already
        // running, as a tap would.
        main.newIntent(shadowOf(running.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Storage permission is asked for before the downloads can open, so that screen is started
        // first.
        assertEquals(PermissionExternalStorageActivity.class.getName(), opened.getComponent().getClassName());
        main.pause().stop().destroy();
        server.stop();
    }

    /**
     * Clicks the add button, then runs main-thread work posted up to one second ahead, so the
     * menu's items are ready before a caller clicks one.
     */
    private static void openAddMenu(MyFileActivity activity) {
        activity.findViewById(R.id.mDragView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
