package com.syrenor.spn.download;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DownloadItemData;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Executors;

/** A small HTTP server on 127.0.0.1 for the download tests, and the wait on download_v12.db rows. */
final class DownloadTestServer {
    final HttpServer server;
    final String base;

    DownloadTestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handlers that hold a response back must not block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void serve(String path, final String type, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, 200, type, body);
            }
        });
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    void stop() {
        server.stop(0);
    }

    interface RowCheck {
        boolean matches(DownloadItemData row);
    }

    /** Idles the main looper until a row of the download database passes the check (30 s at most). */
    static DownloadItemData waitForRow(RowCheck check) throws InterruptedException {
        return waitForRow(check, 30);
    }

    static DownloadItemData waitForRow(RowCheck check, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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

    static byte[] bytes(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * 31 + i / 7);
        }
        return b;
    }
}
