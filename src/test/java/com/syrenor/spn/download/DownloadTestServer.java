package com.syrenor.spn.download;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.event.AppPreferences;
import com.sysatro.busy.BusyManager;

import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;

import kotlin.Unit;

/** A small HTTP server on 127.0.0.1 for the download tests, and the wait on download_v12.db rows. */
public final class DownloadTestServer {
    public final HttpServer server;
    public final String base;

    public DownloadTestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handlers that hold a response back must not block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void serve(String path, final String type, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, type, body);
            }
        });
    }

    /** Answers with the body, or with the byte range the client asked for (206), as a CDN does. */
    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        send(ex, code, type, body, -1, null);
    }

    /** As send, but the bytes from holdAt on wait until release opens (a slow transfer). */
    public static void send(HttpExchange ex, int code, String type, byte[] body, int holdAt, CountDownLatch release)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int from = 0;
        int to = body.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (code == 200 && range != null && range.startsWith("bytes=")) {
            String[] fromTo = range.substring(6).split("-", -1);
            from = Integer.parseInt(fromTo[0]);
            if (!fromTo[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(fromTo[1]));
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : to - from + 1);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                int held = release == null || holdAt <= from || holdAt > to ? to + 1 : holdAt;
                if (held <= to) {
                    // Before the hold the bytes trickle in two parts over more than a second, so
                    // the downloader reports progress more than once (at most once a second).
                    int part = (held - from) / 2;
                    os.write(body, from, part);
                    os.flush();
                    Thread.sleep(1200);
                    os.write(body, from + part, held - from - part);
                    os.flush();
                    release.await(20, TimeUnit.SECONDS);
                    os.write(body, held, to - held + 1);
                } else {
                    os.write(body, from, held - from);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        ex.close();
    }

    /**
     * Sets the download folder as the user does in the settings, and gives its volume free space
     * (the disk check reads StatFs, which reports nothing here unless told).
     * <p>
     * Robolectric drops every looper's pending messages between tests, while BusyManager keeps its
     * queues. A database task that a late download callback queued for the main thread as the last
     * test ended keeps its place there, and holds back every later database task, until some other
     * main-thread task is posted; one empty task is posted here, so it runs at this test's first idle.
     */
    public static File useDownloadFolder(File dir) {
        AppPreferences.setDefaultDownloadDir(dir.getAbsolutePath());
        ShadowStatFs.registerStats(dir, 1_000_000, 1_000_000, 1_000_000);
        BusyManager.INSTANCE.postFunction(() -> Unit.INSTANCE);
        return dir;
    }

    public void stop() {
        server.stop(0);
    }

    public interface RowCheck {
        boolean matches(DownloadItemData row);
    }

    /** Idles the main looper until a row of the download database passes the check (60 s at most). */
    public static DownloadItemData waitForRow(RowCheck check) throws InterruptedException {
        return waitForRow(check, 60);
    }

    static DownloadItemData waitForRow(RowCheck check, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<DownloadItemData> rows = DaoProvider.instance.getSecondaryDaoSession().getDownloadItemDao()
                    .queryBuilder().list();
            for (DownloadItemData row : rows) {
                if (check.matches(row)) {
                    return row;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no such row in download_v12.db: "
                + DaoProvider.instance.getSecondaryDaoSession().getDownloadItemDao().queryBuilder().list());
    }

    public static byte[] bytes(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 31 + i / 7);
        }
        return b;
    }
}
