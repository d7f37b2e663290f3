/*
 * Holds a torrent's name and sequential-download flag for data binding; each setter stores the
 * value and then notifies with that property's BR id, so bound views reread just that field. They
 * start as null and false.
 */
package org.pridevex.libretorrent.ui.detailtorrent;

import androidx.databinding.BaseObservable;

import org.pridevex.libretorrent.BR;

/**
 * The torrent settings the info page shows and edits: its name and sequential download.
 */
public class TorrentDetailInfo extends BaseObservable {
    private String name;
    private boolean sequentialDownload;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        notifyPropertyChanged(BR.name);
    }

    public boolean isSequentialDownload() {
        return sequentialDownload;
    }

    public void setSequentialDownload(boolean sequentialDownload) {
        this.sequentialDownload = sequentialDownload;
        notifyPropertyChanged(BR.sequentialDownload);
    }
}
