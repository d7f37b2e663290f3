/*
 * Value object holding torrent details attached to a feed entry: file name, magnet URI, info hash,
 * content length, seed and peer counts, and a verified flag. All seven fields are set in the
 * constructor and only the info hash has a getter; the rest show only through equals, hashCode and
 * toString. Equality needs every field to match, with null-safe comparison of the three strings,
 * and hashCode combines the same seven fields so equal objects hash alike.
 */
package com.zalvovel.parser;

public class TorrentMetadata {

    private String fileName;
    private String magnetUri;
    private String infoHash;
    private long contentLength;
    private int seeds;
    private int peers;
    private boolean verified;

    public TorrentMetadata(String fileName, String magnetUri, String infoHash, long contentLength, int seeds, int peers, boolean verified) {
        this.fileName = fileName;
        this.magnetUri = magnetUri;
        this.infoHash = infoHash;
        this.contentLength = contentLength;
        this.seeds = seeds;
        this.peers = peers;
        this.verified = verified;
    }

    public String getInfoHash() {
        return infoHash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TorrentMetadata that = (TorrentMetadata) o;

        // Cheap primitive comparisons run first and return false at the first mismatch.
        if (contentLength != that.contentLength) return false;
        if (seeds != that.seeds) return false;
        if (peers != that.peers) return false;
        if (verified != that.verified) return false;
        if (fileName != null ? !fileName.equals(that.fileName) : that.fileName != null)
            return false;
        if (magnetUri != null ? !magnetUri.equals(that.magnetUri) : that.magnetUri != null)
            return false;
        return infoHash != null ? infoHash.equals(that.infoHash) : that.infoHash == null;

    }

    @Override
    public int hashCode() {
        // The hash is a multiply-by-31 chain: each step is 31 times the running result plus the
        // next field's hash, with null strings counting as 0.
        int result = fileName != null ? fileName.hashCode() : 0;
        result = 31 * result + (magnetUri != null ? magnetUri.hashCode() : 0);
        result = 31 * result + (infoHash != null ? infoHash.hashCode() : 0);
        result = 31 * result + (int) (contentLength ^ (contentLength >>> 32));
        result = 31 * result + seeds;
        result = 31 * result + peers;
        // The boolean contributes 1 for true and 0 for false.
        result = 31 * result + (verified ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TorrentMetadata{" +
                "fileName='" + fileName + '\'' +
                ", magnetUri='" + magnetUri + '\'' +
                ", infoHash='" + infoHash + '\'' +
                ", contentLength=" + contentLength +
                ", seeds=" + seeds +
                ", peers=" + peers +
                ", verified=" + verified +
                '}';
    }
}
