package org.pridevex.libretorrent.core.model.data;

/** One file of a torrent: its path inside the torrent and its size in bytes. */
public class TorrentFile {
    public final String path;
    public final long size;

    public TorrentFile(String path, long size) {
        this.path = path;
        this.size = size;
    }
}
