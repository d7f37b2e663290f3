/*
 * Maps each TorrentInfo to a TorrentListItem for the torrent stream, and a single shared instance
 * handles every mapping.
 */
package com.syrenor.spn.home

import io.reactivex.functions.Function
import org.pridevex.libretorrent.core.model.data.TorrentInfo
import org.pridevex.libretorrent.ui.main.TorrentListItem

internal class TorrentListItemMapper : Function<TorrentInfo, TorrentListItem> {

    public override fun apply(torrent: TorrentInfo): TorrentListItem {
        return TorrentListItem(torrent)
    }

    companion object {

        val instance = TorrentListItemMapper()
    }
}
