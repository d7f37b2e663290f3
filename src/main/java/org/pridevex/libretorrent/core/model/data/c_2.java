package org.pridevex.libretorrent.core.model.data;

/**
 * A torrent's state as the list and detail pages show it.
 */
public enum c_2 {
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
