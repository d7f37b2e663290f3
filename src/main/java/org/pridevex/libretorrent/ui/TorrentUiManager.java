/*
 * Process-wide singleton that registers itself with TorrentTaskLauncher and turns each add request
 * into an engine call. addTorrentTask does the add on an io thread and chooses a magnet or a file
 * add by the URI scheme. Back on the main thread, it starts TorrentService on success, or logs the
 * error and shows a toast on failure. initialize must run before requests can reach this handler.
 */
package org.pridevex.libretorrent.ui;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.common.unit.TorrentTaskLauncher;

import org.pridevex.libretorrent.R;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import org.pridevex.libretorrent.core.TorrentEngine;
import org.pridevex.libretorrent.services.TorrentService;

/**
 * Joins the app's torrent entry points (TorrentTaskLauncher: the .torrent picker, downloaded
 * .torrent files, magnet links from pages and the new-task dialog) to the torrent core.
 */
public class TorrentUiManager implements TorrentTaskLauncher.TorrentTaskCallback {
    private static final String TAG = TorrentUiManager.class.getSimpleName();
    /**
     * Volatile, so the double-checked locking in getInstance cannot hand out a partly built
     * instance.
     */
    private static volatile TorrentUiManager instance;

    private final Application application;

    private TorrentUiManager(Application application) {
        this.application = application;
    }

    /**
     * The Application from the first call is kept; later arguments are ignored.
     */
    public static TorrentUiManager getInstance(Application application) {
        if (instance == null) {
            synchronized (TorrentUiManager.class) {
                if (instance == null) {
                    instance = new TorrentUiManager(application);
                }
            }
        }
        return instance;
    }

    public void initialize() {
        TorrentTaskLauncher.setHandler(this);
    }

    @Override
    public void addTorrentTask(Activity activity, String name, Uri torrentUri, String checkMethod, String threadTitle) {
        TorrentEngine engine = TorrentEngine.getInstance(application);
        // The database is not read on the main thread.
        Completable.fromAction(() -> {
            // The match ignores case, so MAGNET: also counts, and a URI with no scheme goes to the
            // file branch.
            if ("magnet".equalsIgnoreCase(torrentUri.getScheme())) {
                // Only magnet adds receive threadTitle, along with the full URI text.
                engine.addMagnet(torrentUri.toString(), threadTitle, checkMethod);
            } else {
                engine.addTorrentFile(torrentUri, checkMethod);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> TorrentService.start(application), e -> {
                    // Failures from either add call arrive here on the main thread, where the
                    // toast can be shown.
                    Log.e(TAG, "Can't add torrent " + torrentUri + ": " + Log.getStackTraceString(e));
                    Toast.makeText(application, R.string.error_open_torrent_file, Toast.LENGTH_SHORT).show();
                });
    }
}
