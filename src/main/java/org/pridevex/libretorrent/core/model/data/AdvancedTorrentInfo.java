/*
 * Holds a fixed snapshot of one torrent's peer counts, sent and received byte totals, downloaded
 * piece count, share ratio and availability. Every field is final and set once by the constructor,
 * which copies its arguments without checking or deriving anything.
 */
package org.pridevex.libretorrent.core.model.data;

/** Peer, transfer and piece counters of a torrent for its detail page. */
public class AdvancedTorrentInfo {
    public final String torrentId;
    public final int seeds;
    public final int totalSeeds;
    public final int leechers;
    public final int totalLeechers;
    public final long totalSentBytes;
    public final long totalReceivedBytes;
    public final int downloadedPieces;
    public final double shareRatio;
    public final double availability;

    /**
     * Arguments map one-to-one, in order, to the fields of the same name, so swapping two ints or
     * two longs still compiles but fills the wrong fields.
     */
    public AdvancedTorrentInfo(String torrentId, int seeds, int totalSeeds, int leechers, int totalLeechers,
            long totalSentBytes, long totalReceivedBytes, int downloadedPieces, double shareRatio,
            double availability) {
        this.torrentId = torrentId;
        this.seeds = seeds;
        this.totalSeeds = totalSeeds;
        this.leechers = leechers;
        this.totalLeechers = totalLeechers;
        this.totalSentBytes = totalSentBytes;
        this.totalReceivedBytes = totalReceivedBytes;
        this.downloadedPieces = downloadedPieces;
        this.shareRatio = shareRatio;
        this.availability = availability;
    }
}
