package org.pridevex.libretorrent.core.system;

import android.app.Application;

import org.pridevex.libretorrent.core.TorrentEngine;

/**
 * Sets up the torrent core once the app starts: its database and engine.
 */
public class CoreInitializer {
    public static void init(Application application) {
        TorrentEngine.getInstance(application);
    }
}
