package org.pridevex.libretorrent.ui.main;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.syrenor.dao.gen.DownloadItemData;

import org.pridevex.libretorrent.core.TorrentEngine;
import org.pridevex.libretorrent.core.model.data.TorrentInfo;
import org.pridevex.libretorrent.services.TorrentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

/**
 * MainViewModel: the torrent list for the downloads screens and the list's actions (pause, resume,
 * delete), run in the background.
 */
public class MainViewModel extends AndroidViewModel {
    private final TorrentEngine engine;

    public MainViewModel(Application application) {
        super(application);
        engine = TorrentEngine.getInstance(application);
    }

    /** All torrents, now and after each change. */
    public Flowable<List<TorrentInfo>> observeAllTorrentsInfo() {
        return engine.observeTorrentsInfo();
    }

    /** Which torrents the lists show: all of them. */
    public Predicate<TorrentInfo> getTorrentFilter() {
        return torrent -> true;
    }

    /** List order: newest added first. */
    public Comparator<TorrentInfo> getSortingComparator() {
        return (first, second) -> Long.compare(second.dateAdded, first.dateAdded);
    }

    /** Emits whether the engine still has to be started. */
    public Observable<Boolean> observeNeedStartEngine() {
        return Observable.fromCallable(() -> !engine.isRunning());
    }

    /** Starts the engine. */
    public void startEngine() {
        TorrentService.start(getApplication());
    }

    /** Deletes the torrents, with their files when withFiles. */
    public void deleteTorrents(List<String> ids, boolean withFiles) {
        List<String> copy = new ArrayList<>(ids);
        runInBackground(() -> engine.deleteTorrents(copy, withFiles));
    }

    /** Pauses the torrent; with resume, a paused one is resumed instead. */
    public void pauseResumeTorrent(String id, boolean resume) {
        runInBackground(() -> {
            TorrentInfo info = findInfo(id);
            if (info == null) {
                return;
            }
            if (resume && info.getStateCode() == org.pridevex.libretorrent.core.model.data.TorrentStateCode.PAUSED) {
                engine.resumeTorrent(id);
            } else {
                engine.pauseTorrent(id);
            }
        });
    }

    /** Resumes the torrents among the items. */
    public void resumeTorrents(List<DownloadItemData> items) {
        List<String> ids = torrentIds(items);
        runInBackground(() -> {
            for (String id : ids) {
                engine.resumeTorrent(id);
            }
        });
    }

    /** Pauses the torrents among the items. */
    public void pauseTorrents(List<DownloadItemData> items) {
        List<String> ids = torrentIds(items);
        runInBackground(() -> {
            for (String id : ids) {
                engine.pauseTorrent(id);
            }
        });
    }

    private TorrentInfo findInfo(String id) {
        for (TorrentInfo info : engine.getTorrentsInfo()) {
            if (info.getTorrentId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    private static List<String> torrentIds(List<DownloadItemData> items) {
        if (items == null) {
            return Collections.emptyList();
        }
        List<String> ids = new ArrayList<>();
        for (DownloadItemData item : items) {
            if (item instanceof TorrentInfo) {
                ids.add(((TorrentInfo) item).getTorrentId());
            }
        }
        return ids;
    }

    private static void runInBackground(Action action) {
        Completable.fromAction(action).subscribeOn(Schedulers.io()).subscribe(() -> { }, Throwable::printStackTrace);
    }
}
