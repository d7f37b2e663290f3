/*
 * Keeps the process Application in a static field and runs startup in a fixed order: core
 * initialization, then UI manager setup, then passing the UidProvider value to
 * libtorrent.setG_user_mid.
 */
package org.pridevex.libretorrent;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import org.cynevo.swig.libtorrent;
import org.pridevex.libretorrent.core.system.CoreInitializer;
import org.pridevex.libretorrent.ui.TorrentUiManager;

import us.zaltemex.common.cache.UidProvider;

public class LibreTorrentApp {
    private static final String TAG = LibreTorrentApp.class.getSimpleName();

    private static Application application;

    static {
        // Runs once when the class loads, before any initialize call, turning on AppCompat's
        // vector drawable support for resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Returns null until initialize has run.
     */
    public static Application getApplication() {
        return application;
    }

    public void initialize(Application application) {
        // Set first, so getApplication already returns this instance while the calls below run.
        LibreTorrentApp.application = application;

        CoreInitializer.init(LibreTorrentApp.application);
        TorrentUiManager.getInstance(LibreTorrentApp.application).initialize();
        libtorrent.setG_user_mid(UidProvider.getUid(LibreTorrentApp.application));
    }
}
