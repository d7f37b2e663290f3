/*
 * Loads a torrent's detail data off the main thread and pushes it into two observable holders that
 * the detail pages bind to. setTorrentId starts a one-shot load of the stored row, metadata and
 * free space, plus a continuing subscription to the torrent's state, both delivering on the main
 * thread. The holders are reused for every id, and a new id drops the previous id's subscriptions.
 */
package org.pridevex.libretorrent.ui.detailtorrent;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import org.pridevex.libretorrent.R;
import org.pridevex.libretorrent.core.TorrentEngine;
import org.pridevex.libretorrent.core.model.data.AdvancedTorrentInfo;
import org.pridevex.libretorrent.core.model.data.TorrentInfo;
import org.pridevex.libretorrent.core.model.data.entity.Torrent;
import org.pridevex.libretorrent.core.model.data.metainfo.TorrentMetaInfo;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Feeds a torrent's detail pages: loads its stored row and metadata once, then follows its state.
 */
public class DetailTorrentViewModel extends AndroidViewModel {
    /**
     * Shared with the page bindings and never replaced; switching ids only overwrites their
     * values.
     */
    public final TorrentDetailInfo detailInfo = new TorrentDetailInfo();
    public final TorrentDetailState detailState = new TorrentDetailState();
    private final TorrentEngine engine;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private String torrentId;

    public DetailTorrentViewModel(Application application) {
        super(application);
        engine = TorrentEngine.getInstance(application);
    }

    /**
     * Ignoring null and the current id keeps a recreated activity, which gets the same view model,
     * from reloading and doubling subscriptions.
     */
    public void setTorrentId(String id) {
        if (id == null || id.equals(torrentId)) {
            return;
        }
        torrentId = id;
        // Cancels the old id's streams before subscribing, so their late results cannot overwrite
        // the new torrent's values.
        disposables.clear();
        disposables.add(Single.fromCallable(() -> new Object[]{engine.getTorrent(id), engine.getTorrentMetaInfo(id),
                        engine.getFreeSpace(id)})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    // Slots follow the callable's order: 0 the row, 1 the metadata, 2 the free
                    // space.
                    Torrent torrent = (Torrent) loaded[0];
                    // With no stored row the previous name stays, while the state still receives
                    // the null torrent.
                    if (torrent != null) {
                        detailInfo.setName(torrent.name);
                    }
                    detailState.setTorrent(torrent);
                    detailState.setTorrentMetaInfo((TorrentMetaInfo) loaded[1]);
                    detailState.setFreeSpace((Long) loaded[2]);
                }, Throwable::printStackTrace));
        // Each state emission is paired with advanced info before the hand-off to the main thread;
        // an error in either stream ends it, and later changes stop showing.
        disposables.add(engine.observeTorrentInfo(id)
                .map(info -> new Object[]{info, engine.makeAdvancedInfo(id)})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    TorrentInfo info = (TorrentInfo) state[0];
                    detailState.setTorrentInfo(info);
                    detailState.setAdvancedTorrentInfo((AdvancedTorrentInfo) state[1]);
                    detailState.setStatusText(statusText(info));
                }, Throwable::printStackTrace));
    }

    /**
     * Maps the state code to a status string: PAUSED gives torrent_status_paused, and any code
     * outside the four cases gives the downloading text.
     */
    private String statusText(TorrentInfo info) {
        int text;
        switch (info.getStateCode()) {
            case DOWNLOADING_METADATA:
                text = R.string.torrent_status_downloading_metadata;
                break;
            case PAUSED:
                text = R.string.torrent_status_paused;
                break;
            case FINISHED:
                text = R.string.torrent_status_finished;
                break;
            case ERROR:
                text = R.string.torrent_status_error;
                break;
            default:
                text = R.string.torrent_status_downloading;
        }
        return getApplication().getString(text);
    }

    @Override
    protected void onCleared() {
        // Drops both subscriptions when the view model is finished for good, so no callback
        // reaches it afterward.
        disposables.clear();
    }
}
