/*
 * Holds what the detail pages display for one torrent: the stored row, live info, advanced info,
 * metadata, status text and free space. Each setter stores its value and then notifies with that
 * property's BR id, even when the value is unchanged, so bound expressions rerun for that property
 * alone.
 */
package org.pridevex.libretorrent.ui.detailtorrent;

import androidx.databinding.BaseObservable;

import org.pridevex.libretorrent.BR;
import org.pridevex.libretorrent.core.model.data.AdvancedTorrentInfo;
import org.pridevex.libretorrent.core.model.data.TorrentInfo;
import org.pridevex.libretorrent.core.model.data.entity.Torrent;
import org.pridevex.libretorrent.core.model.data.metainfo.TorrentMetaInfo;

/**
 * What the detail pages show of a torrent; each setter tells the bound pages which property changed.
 */
public class TorrentDetailState extends BaseObservable {
    /**
     * The object fields stay null until the view model's first load or state update arrives, so
     * bindings must handle null.
     */
    private Torrent torrent;
    private TorrentInfo torrentInfo;
    private AdvancedTorrentInfo advancedTorrentInfo;
    private TorrentMetaInfo torrentMetaInfo;
    private String statusText;
    /**
     * Reads 0 until the one-shot load sets it.
     */
    private long freeSpace;

    public Torrent getTorrent() {
        return torrent;
    }

    public void setTorrent(Torrent torrent) {
        this.torrent = torrent;
        notifyPropertyChanged(BR.torrent);
    }

    public TorrentInfo getTorrentInfo() {
        return torrentInfo;
    }

    public void setTorrentInfo(TorrentInfo torrentInfo) {
        this.torrentInfo = torrentInfo;
        notifyPropertyChanged(BR.torrentInfo);
    }

    public AdvancedTorrentInfo getAdvancedTorrentInfo() {
        return advancedTorrentInfo;
    }

    public void setAdvancedTorrentInfo(AdvancedTorrentInfo advancedTorrentInfo) {
        this.advancedTorrentInfo = advancedTorrentInfo;
        notifyPropertyChanged(BR.advancedTorrentInfo);
    }

    public TorrentMetaInfo getTorrentMetaInfo() {
        return torrentMetaInfo;
    }

    public void setTorrentMetaInfo(TorrentMetaInfo torrentMetaInfo) {
        this.torrentMetaInfo = torrentMetaInfo;
        notifyPropertyChanged(BR.torrentMetaInfo);
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * Takes text already localized by the view model from the state code.
     */
    public void setStatusText(String statusText) {
        this.statusText = statusText;
        notifyPropertyChanged(BR.statusText);
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
        notifyPropertyChanged(BR.freeSpace);
    }
}
