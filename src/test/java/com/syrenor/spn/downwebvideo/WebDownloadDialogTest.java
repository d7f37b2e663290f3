package com.syrenor.spn.downwebvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.dao.gen.DownloadItemData.DownloadStatus;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.permission.PermissionExternalStorageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import free.speedvpn.video.downloader.R;

/** J13: media found in a page are listed by WebDownloadDialog, and the chosen ones download. */
@RunWith(RobolectricTestRunner.class)
public class WebDownloadDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private final byte[] first = "first clip bytes".getBytes();
    private final byte[] second = "second clip, a little longer".getBytes();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/t/", ex -> {
            byte[] body = ex.getRequestURI().getPath().endsWith("a.mp4") ? first : second;
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
            if (!"HEAD".equals(ex.getRequestMethod())) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
            ex.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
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
    public void sniffedItemsAreListedAndTheChosenOnesDownload() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // What the page's sniffer hands over for a post with two videos.
        Bundle args = new Bundle();
        args.putString("web_down_key", "Twitter");
        args.putString("web_down_url", base + "/t/a.mp4?format=mp4|" + base + "/t/b.mp4?format=mp4");
        args.putString("web_down_title", "tweet");
        args.putString("down_from_key", "webpage");
        args.putString("down_src_url", "https://www.site.example/status/1");
        WebDownloadDialog dialog = new WebDownloadDialog(page);
        dialog.setArguments(args);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = dialog.findViewById(R.id.music_rcy);
        assertEquals(2, list.getAdapter().getItemCount());
        dialog.findViewById(R.id.down_btn).performClick();
        Intent permission = shadowOf(page).getNextStartedActivity();
        assertEquals(PermissionExternalStorageActivity.class.getName(), permission.getComponent().getClassName());
        Robolectric.buildActivity(PermissionExternalStorageActivity.class, permission).setup();

        List<DownloadItemData> done = new ArrayList<>();
        long end = System.currentTimeMillis() + 30000;
        while (done.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            done.clear();
            for (DownloadItemData row : DaoProvider.instance.getSecondaryDaoSession().getDownloadItemDao().queryBuilder().list()) {
                if (row.getStatus() == DownloadStatus.SucceededStatus.INSTANCE && row.getUrl().startsWith(base + "/t/")) {
                    done.add(row);
                }
            }
            Thread.sleep(50);
        }
        assertEquals(2, done.size());
        for (DownloadItemData row : done) {
            assertTrue(row.getTitle(), row.getTitle().matches("tweet__.*_0[12]\\.mp4"));
            byte[] expected = row.getUrl().contains("/a.mp4") ? first : second;
            assertArrayEquals(expected, Files.readAllBytes(new File(row.getFileAbsName()).toPath()));
        }
        assertFalse(dialog.isShowing());
    }
}
