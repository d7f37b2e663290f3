package org.pridevex.libretorrent.ui.main;

import org.pridevex.libretorrent.core.model.data.TorrentInfo;

/**
 * A torrent as one item of a list: a snapshot of its TorrentInfo.
 */
public class TorrentListItem extends TorrentInfo {
    public TorrentListItem(TorrentInfo info) {
        super(info);
    }
}
