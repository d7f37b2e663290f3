package com.calmeto.main.myfile.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.dao.gen.DownloadItemData.DownloadStatus;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.download.ui.DownloadParam;
import com.syrenor.spn.event.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import free.speedvpn.video.downloader.R;

/** J16: the downloads list pauses, resumes and renames a download from its rows. */
// NOT PASSING YET (a local whole-tree run, 15:30): the hosted fragment shows no download row yet. Keep it parked until mended.
@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String url;
    private final byte[] body = new byte[300_000];
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i % 251);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/films/trip.mp4", ex -> {
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body, 0, 1000);
                os.flush();
                // Held back until the test lets the download finish.
                release.await(20, TimeUnit.SECONDS);
                os.write(body, 1000, body.length - 1000);
            } catch (Exception cancelled) {
                // paused from the list
            }
            ex.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/films/trip.mp4";
        // The download folder picked in the settings, on a volume with free space.
        File downloads = tmp.newFolder("Downloads");
        AppPreferences.setDefaultDownloadDir(downloads.getAbsolutePath());
        ShadowStatFs.registerStats(downloads, 1_000_000, 1_000_000, 1_000_000);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void rowsPauseResumeAndRename() throws Exception {
        DownloadFileFacade.Companion.getInstance().startDownload(new DownloadParam()
                .setUrl(url).setFileName("trip.mp4").setMimeType("video/mp4"), 1);
        waitForStatus(DownloadStatus.RunningStatus.INSTANCE);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DownloadFragment fragment = new DownloadFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.requireView().findViewById(R.id.download_rc);

        // Tapping a running row pauses it.
        rowView(list).performClick();
        DownloadItemData paused = waitForStatus(DownloadStatus.PausedStatus.INSTANCE);

        // Tapping it again resumes it, and it finishes.
        release.countDown();
        rowView(list).performClick();
        DownloadItemData done = waitForStatus(DownloadStatus.SucceededStatus.INSTANCE);
        assertEquals(paused.getId(), done.getId());
        assertArrayEquals(body, Files.readAllBytes(new File(done.getFileAbsName()).toPath()));

        // Rename from the finished row's menu: the file and its row take the new name.
        rowView(list).findViewById(R.id.download_edit).performClick();
        idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        assertTrue(menu.getMenu().findItem(R.id.rename).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.rename));
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rename_edit_filed)).setText("holiday");
        rename.findViewById(R.id.rename_save).performClick();
        DownloadItemData renamed = waitForTitle("holiday.mp4");
        assertEquals(done.getId(), renamed.getId());
        assertTrue(new File(renamed.getParentFolder(), "holiday.mp4").isFile());
        assertFalse(new File(done.getFileAbsName()).exists());
    }

    /** The list's only download row, laid out. */
    private static View rowView(RecyclerView list) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).getId() == R.id.download_root) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no download row in the list");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private DownloadItemData waitForStatus(DownloadStatus status) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (DownloadItemData row : DaoProvider.instance.getSecondaryDaoSession().getDownloadItemDao().queryBuilder().list()) {
                if (url.equals(row.getUrl()) && row.getStatus() == status) {
                    return row;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no row with status " + status);
    }

    private DownloadItemData waitForTitle(String title) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (DownloadItemData row : DaoProvider.instance.getSecondaryDaoSession().getDownloadItemDao().queryBuilder().list()) {
                if (title.equals(row.getTitle())) {
                    return row;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no row titled " + title);
    }
}
