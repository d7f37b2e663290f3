/*
 * Keeps one shared instance that queues preload requests by path. Once scrolling has stopped, it
 * hands local requests to a single background thread that reads the head of each file. preload
 * drains the queue at once when the list is idle; onScrolling holds requests back and onScrollIdle
 * releases them. release empties both maps and stops the thread, and the next drain starts a new
 * one. All state is touched under the instance lock.
 */
package com.download.ytb.shorts.preload;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Preloads the pages around the one on screen so a swipe starts playing at once: requests are
 * queued while the list scrolls and read ahead (the head of each local file) once it settles.
 * getPlayUrl gives what the player opens for a page.
 */
public class ShortsManager {

    /**
     * Reading stops once at least 512 KiB have been read; with full 64 KiB chunks that is exactly
     * eight reads.
     */
    private static final int PRELOAD_BYTES = 512 * 1024;

    private static ShortsManager instance;

    private final Map<String, Integer> pending = new LinkedHashMap<>();
    private final Map<String, Boolean> loaded = new LinkedHashMap<>();
    private ExecutorService executor;
    private boolean scrolling;

    private ShortsManager() {
    }

    public static synchronized ShortsManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShortsManager();
        }
        return instance;
    }

    public synchronized void preload(String path, int position, boolean local) {
        // A path already handed to the reader is ignored, even if its file was missing or its read
        // is still running.
        if (path == null || loaded.containsKey(path)) {
            return;
        }
        pending.put(path, position);
        if (!scrolling) {
            drain(local);
        }
    }

    public synchronized void onScrolling(int currentPosition, boolean swiping, boolean local) {
        scrolling = true;
    }

    public synchronized void onScrollIdle(int currentPosition, boolean swiping, boolean local) {
        scrolling = false;
        drain(local);
    }

    public String getPlayUrl(String path, boolean local) {
        return path;
    }

    public synchronized void release() {
        pending.clear();
        loaded.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void drain(boolean local) {
        // Without local nothing is read, and queued paths wait for a later drain with local true
        // or for release.
        if (!local || pending.isEmpty()) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        for (final String path : pending.keySet()) {
            loaded.put(path, Boolean.TRUE);
            executor.execute(() -> readHead(path));
        }
        pending.clear();
    }

    private static void readHead(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return;
        }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            int total = 0;
            int read;
            while (total < PRELOAD_BYTES && (read = in.read(buffer)) > 0) {
                total += read;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
