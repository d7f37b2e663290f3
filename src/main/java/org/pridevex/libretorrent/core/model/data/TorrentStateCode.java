package org.pridevex.libretorrent.core.model.data;

/**
 * A torrent's state as the list and detail pages show it.
 */
public enum TorrentStateCode {
    UNKNOWN,
    ERROR,
    DOWNLOADING,
    DOWNLOADING_METADATA,
    SEEDING,
    PAUSED,
    STOPPED,
    FINISHED,
    CHECKING
}
