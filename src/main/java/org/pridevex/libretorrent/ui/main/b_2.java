package org.pridevex.libretorrent.ui.main;

import androidx.lifecycle.ViewModel;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * MsgMainViewModel: carries "open this torrent's details" from the downloads list to the activity
 * that opens the detail page.
 */
public class b_2 extends ViewModel {
    private final PublishSubject<String> torrentDetailsOpened = PublishSubject.create();

    /** Asks to open the details of the torrent with this id. */
    public void CT(String torrentId) {
        torrentDetailsOpened.onNext(torrentId);
    }

    /** Ids of the torrents whose details were asked for. */
    public Observable<String> cAR() {
        return torrentDetailsOpened;
    }
}
