package org.pridevex.libretorrent.ui.main;

import androidx.lifecycle.ViewModel;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * MsgMainViewModel: carries "open this torrent's details" from the downloads list to the activity
 * that opens the detail page.
 */
public class MsgMainViewModel extends ViewModel {
    private final PublishSubject<String> torrentDetailsOpened = PublishSubject.create();

    /** Asks to open the details of the torrent with this id. */
    public void openTorrentDetails(String torrentId) {
        torrentDetailsOpened.onNext(torrentId);
    }

    /** Ids of the torrents whose details were asked for. */
    public Observable<String> observeTorrentDetailsOpened() {
        return torrentDetailsOpened;
    }
}
