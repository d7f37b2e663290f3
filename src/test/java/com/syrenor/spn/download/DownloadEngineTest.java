/*
 * Runs real downloads against a local DownloadTestServer through the DownloadFileFacade singleton
 * and checks the rows written to the secondary DAO session. Each test serves bytes on a path and
 * starts a download with a DownloadParam and an index. It then polls the database with waitForRow
 * until the row reaches the wanted status and compares the file with the served bytes. setUp
 * points the default download folder at a temporary folder with free space. tearDown waits for
 * each finished download in that folder to send its media-scan broadcast before the server stops.
 */
package com.syrenor.spn.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.dao.gen.DownloadItemData.DownloadStatus;
import com.syrenor.spn.download.ui.DownloadParam;
import com.syrenor.spn.event.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import us.zaltemex.common.cache.Md5Util;

/** The download engine (DownloadFileFacade -> DownloadHelper -> DownloadTaskManager on OkDownload). */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DownloadTestServer server;
    private File downloads;

    @Before
    public void setUp() throws IOException {
        server = new DownloadTestServer();
        // Every test's files go into this temporary folder, and tearDown picks out the test's own
        // rows by this path.
        downloads = DownloadTestServer.useDownloadFolder(tmp.newFolder("Downloads"));
    }

    /**
     * A finished download's last step, its media scan, is posted to the main thread after its row
     * is marked done. The test ends only once that ran, so no step of it lands in the next test.
     */
    @After
    public void tearDown() throws Exception {
        for (DownloadItemData row : DaoProvider.instance.getSecondaryDaoSession().getDownloadItemDao().queryBuilder().list()) {
            // Only rows saved into this test's folder and marked succeeded are waited for; rows
            // inserted by hand have no parent folder and are skipped.
            if (downloads.getAbsolutePath().equals(row.getParentFolder())
                    && row.getStatus() == DownloadStatus.SucceededStatus.INSTANCE) {
                waitForScan(new File(row.getFileAbsName()));
            }
        }
        // One last idle runs whatever the scan waits left queued on the main looper before the
        // server stops.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /**
     * Polls for up to 20 s. Each pass idles the main looper for 50 ms, looks through every
     * broadcast the application has sent for a media-scanner intent whose data is the file's URI,
     * and sleeps 50 ms before the next pass. If none matches, the test fails.
     */
    private static void waitForScan(File file) throws InterruptedException {
        Uri uri = Uri.fromFile(file);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()) && uri.equals(sent.getData())) {
                    return;
                }
            }
        }
        throw new AssertionError("no media scan of " + file);
    }

    @Test
    public void fileFromAPageIsDownloadedIntoTheDownloadFolderWithItsRow() throws Exception {
        byte[] body = DownloadTestServer.bytes(300_000);
        server.serve("/media/clip.mp4", "video/mp4", body);

        // Index 1 shows up in the stored file name as _01.
        DownloadFileFacade.Companion.getInstance().startDownload(new DownloadParam()
                .setUrl(server.base + "/media/clip.mp4").setFileName("clip.mp4").setMimeType("video/mp4")
                .setTrace(true).setSource("webpage"), 1);

        DownloadItemData row = DownloadTestServer.waitForRow(r -> r.getUrl().endsWith("/media/clip.mp4")
                && r.getStatus() == DownloadStatus.SucceededStatus.INSTANCE);
        // startDownload names the file with a timestamp and the two-digit index.
        assertTrue(row.getTitle(), row.getTitle().matches("clip__\\d{4}-\\d\\d-\\d\\d_.*_01\\.mp4"));
        // The row's folder must be the default that setUp set through useDownloadFolder.
        assertEquals(AppPreferences.getDefaultDownloadDir(), row.getParentFolder());
        File file = new File(row.getFileAbsName());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(body.length, row.getTotalBytes());
        // The stored md5 must equal one worked out from the finished file on disk.
        assertEquals(Md5Util.md5OfFilePath(file.getPath()), row.getMd5());
    }

    @Test
    public void aFailedRequestIsRetriedUntilTheFileArrives() throws Exception {
        final byte[] body = DownloadTestServer.bytes(50_000);
        final AtomicInteger failures = new AtomicInteger();
        server.server.createContext("/flaky/song.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // getAndIncrement makes only the first request fail, with 503 and an empty body;
                // every later request gets the whole file.
                if (failures.getAndIncrement() == 0) {
                    DownloadTestServer.send(ex, 503, "text/plain", new byte[0]);
                } else {
                    DownloadTestServer.send(ex, 200, "audio/mpeg", body);
                }
            }
        });

        DownloadFileFacade.Companion.getInstance().startDownload(new DownloadParam()
                .setUrl(server.base + "/flaky/song.mp3").setFileName("song.mp3").setMimeType("audio/mpeg"), 2);

        DownloadItemData row = DownloadTestServer.waitForRow(r -> r.getUrl().endsWith("/flaky/song.mp3")
                && r.getStatus() == DownloadStatus.SucceededStatus.INSTANCE);
        // The count includes the failed request, so a value of at least 2 means the engine tried
        // again after the 503.
        assertTrue(failures.get() >= 2);
        assertArrayEquals(body, Files.readAllBytes(new File(row.getFileAbsName()).toPath()));
    }

    @Test
    public void anEmptyCallerBecomesWebpageAndTheMimeTypeStays() throws Exception {
        server.serve("/media/tune.mp3", "audio/mpeg", DownloadTestServer.bytes(10_000));

        // An empty caller is passed with index 4, and the row must store it as webpage.
        DownloadFileFacade.Companion.getInstance().startDownload(new DownloadParam()
                .setUrl(server.base + "/media/tune.mp3").setFileName("tune.mp3").setMimeType("audio/mpeg")
                .setCaller(""), 4);

        DownloadItemData row = DownloadTestServer.waitForRow(r -> r.getUrl().endsWith("/media/tune.mp3")
                && r.getStatus() == DownloadStatus.SucceededStatus.INSTANCE);
        assertEquals("audio/mpeg", row.getMimeType());
        assertEquals("webpage", row.getCaller());
    }

    @Test
    public void aChangeLeavesTheDownloadListPostedBeforeItAsItWas() throws Exception {
        DownloadFileFacade facade = DownloadFileFacade.Companion.getInstance();
        // Rows are written straight to the DAO with no download, so nothing is fetched and
        // tearDown has no scan to wait for.
        insertFinishedRow("one.mp4");
        List<DownloadItemData> shown = waitForDownloadList(facade, "one.mp4");
        // The size of the list as handed out, taken before the second row exists.
        int count = shown.size();

        // A second row arrives while the first list is on screen; the list handed out must not change.
        insertFinishedRow("two.mp4");
        // A new list containing two.mp4 is posted, and the list held in shown must keep its old
        // size, so the facade hands out a fresh list rather than changing one already given.
        waitForDownloadList(facade, "two.mp4");
        assertEquals(count, shown.size());
    }

    private void insertFinishedRow(String name) {
        DownloadItemData row = new DownloadItemData();
        row.setUrl(server.base + "/" + name);
        row.setTitle(name);
        row.setStatus(DownloadStatus.SucceededStatus.INSTANCE);
        DaoProvider.instance.getSecondaryDaoSession().getDownloadItemDao().insert(row);
    }

    /** Idles the main looper until the posted download list holds a row with the title. */
    private static List<DownloadItemData> waitForDownloadList(DownloadFileFacade facade, String title) throws Exception {
        // Up to 20 s of 50 ms main-looper idles and 50 ms sleeps. A null value means no list has
        // been posted yet and is passed over.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<DownloadItemData> list = facade.getDownloadsLiveData().getValue();
            for (int i = 0; list != null && i < list.size(); i++) {
                if (title.equals(list.get(i).getTitle())) {
                    return list;
                }
            }
        }
        throw new AssertionError("download list: " + facade.getDownloadsLiveData().getValue());
    }

    @Test
    public void aPausedDownloadResumesToTheWholeFile() throws Exception {
        // With 400_000 bytes the handler holds at byte 200_000. It sends 100_000 bytes, pauses 1.2
        // s, sends another 100_000, then waits up to 20 s for the latch before sending the rest.
        final byte[] body = DownloadTestServer.bytes(400_000);
        final CountDownLatch paused = new CountDownLatch(1);
        server.server.createContext("/slow/movie.mp4", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    // The second half comes only after the test paused the download.
                    DownloadTestServer.send(ex, 200, "video/mp4", body, body.length / 2, paused);
                } catch (IOException cancelled) {
                    // the paused download closed the connection
                }
            }
        });
        DownloadFileFacade facade = DownloadFileFacade.Companion.getInstance();
        facade.startDownload(new DownloadParam()
                .setUrl(server.base + "/slow/movie.mp4").setFileName("movie.mp4").setMimeType("video/mp4"), 3);
        // The row is read once the transfer is running; its id ties together the notification, the
        // pause and the finished row.
        DownloadItemData running = DownloadTestServer.waitForRow(r -> r.getUrl().endsWith("/slow/movie.mp4")
                && r.getStatus() == DownloadStatus.RunningStatus.INSTANCE);

        // While it runs, its progress shows in a notification on the DOWNLOAD channel.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = null;
        for (long end = System.currentTimeMillis() + 30000; progress == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The progress notification's id is the row's id plus one; for example, row 5 posts
            // notification 6.
            progress = shadowOf(notifications).getNotification((int) (running.getId() + 1));
            Thread.sleep(50);
        }
        assertEquals("DOWNLOAD", progress.getChannelId());

        // Dispatching a running row pauses it, as the wait for PausedStatus below checks.
        facade.dispatchByStatus(running);
        DownloadItemData stopped = DownloadTestServer.waitForRow(r -> r.getUrl().endsWith("/slow/movie.mp4")
                && r.getStatus() == DownloadStatus.PausedStatus.INSTANCE);
        // Opening the latch frees the first handler, which is still blocked on it, and keeps any
        // later request from being held at byte 200_000.
        paused.countDown();
        // If the resumed request asks for a Range starting at the bytes already saved, the server
        // answers 206 from there; a range starting at 200_000 or later holds no bytes.
        facade.resumeDownload(stopped);

        DownloadItemData done = DownloadTestServer.waitForRow(r -> r.getUrl().endsWith("/slow/movie.mp4")
                && r.getStatus() == DownloadStatus.SucceededStatus.INSTANCE);
        // Resuming must continue the same row rather than create a new one.
        assertEquals(running.getId(), done.getId());
        assertArrayEquals(body, Files.readAllBytes(new File(done.getFileAbsName()).toPath()));
    }
}
