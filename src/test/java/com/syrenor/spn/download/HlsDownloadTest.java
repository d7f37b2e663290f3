package com.syrenor.spn.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.dao.gen.DownloadItemData.DownloadStatus;
import com.syrenor.spn.download.ui.DownloadParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HLS stream: master playlist -> first variant's media playlist -> segments -> local playlist. */
@RunWith(RobolectricTestRunner.class)
public class HlsDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DownloadTestServer server;

    @Before
    public void setUp() throws IOException {
        server = new DownloadTestServer();
        DownloadTestServer.useDownloadFolder(tmp.newFolder("Downloads"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void masterPlaylistDownloadsTheFirstVariantsSegmentsAndWritesALocalPlaylist() throws Exception {
        server.serve("/hls/master.m3u8", "application/vnd.apple.mpegurl", ("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1400000,RESOLUTION=1280x720\nhigh/index.m3u8\n").getBytes(StandardCharsets.UTF_8));
        server.serve("/hls/low/index.m3u8", "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n"
                + "#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:6.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n"
                + "#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        // Segments of 40,000 and 30,000 bytes, which are compared byte for byte after the
        // download.
        final byte[][] segments = {DownloadTestServer.bytes(40_000), DownloadTestServer.bytes(30_000)};
        // The count stays at one until the durations are registered, so no segment is delivered
        // before its future path is known to the metadata shadow.
        final CountDownLatch durationsKnown = new CountDownLatch(1);
        for (int i = 0; i < segments.length; i++) {
            final byte[] body = segments[i];
            // A raw HttpServer context is used so that the response can be held back.
            server.server.createContext("/hls/low/seg" + i + ".ts", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    try {
                        // Waits at most 20 seconds; on a timeout or an interrupt the segment is
                        // sent anyway.
                        durationsKnown.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                    DownloadTestServer.send(ex, 200, "video/mp2t", body);
                }
            });
        }

        // The download starts from the master URL; the row later carries the low variant's media
        // playlist URL, which is what waitForRow below looks for.
        DownloadFileFacade.Companion.getInstance().startDownload(new DownloadParam()
                .setUrl(server.base + "/hls/master.m3u8").setFileName("show.m3u8")
                .setMimeType("application/x-mpegURL").setTrace(true).setSource("webpage"), 1);

        // The segments land in the row's hidden m3u8 folder as 0.ts and 1.ts; their durations are
        // what the platform's metadata reader reports for those files.
        DownloadItemData started = DownloadTestServer.waitForRow(r -> r.isM3u8() && r.getM3u8Folder() != null
                && r.getUrl().endsWith("/hls/low/index.m3u8"));
        // The first variant (low, 800000 bandwidth) is the one fetched, and its folder is only
        // known once its row exists.
        String folder = started.getM3u8Folder();
        // Durations of 6000 and 4000 milliseconds match the playlist's EXTINF 6.0 and 4.0, and
        // they are keyed by the absolute path each segment will get.
        ShadowMediaMetadataRetriever.addMetadata(folder + "/0.ts", MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
        ShadowMediaMetadataRetriever.addMetadata(folder + "/1.ts", MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // Releases both of the held segment handlers.
        durationsKnown.countDown();

        DownloadItemData row = DownloadTestServer.waitForRow(r -> r.isM3u8()
                && r.getStatus() == DownloadStatus.SucceededStatus.INSTANCE);
        assertTrue(new File(folder).getName().startsWith("."));
        assertArrayEquals(segments[0], Files.readAllBytes(new File(folder, "0.ts").toPath()));
        assertArrayEquals(segments[1], Files.readAllBytes(new File(folder, "1.ts").toPath()));
        // The row's duration is the sum of what the reader reported: 6000 + 4000 = 10000.
        assertEquals(10000, row.getDuration());

        // The row's file is the rewritten local playlist, read here as text.
        String local = new String(Files.readAllBytes(new File(row.getFileAbsName()).toPath()), StandardCharsets.UTF_8);
        assertTrue(local, local.startsWith("#EXTM3U"));
        assertTrue(local, local.contains("file://" + folder + "/0.ts"));
        assertTrue(local, local.contains("file://" + folder + "/1.ts"));
        assertFalse(local, local.contains("127.0.0.1"));
    }
}
