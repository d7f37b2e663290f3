package org.pridevex.libretorrent.core.model.data.entity;

import android.net.Uri;

/**
 * One row of the Torrent table: a torrent the user added, keyed by its info-hash.
 */
public class Torrent {
    public String id;
    public String name;
    public Uri downloadPath;
    public long dateAdded;
    public String error;
    /** Where the torrent was added from: "seed", "seed-download", "browser". */
    public String from;
    public boolean manuallyPaused;
    private boolean fromMagnet;
    private String magnet;
    public boolean downloadingMetadata;
    public int visibility;
    public boolean speedUp;
    public String dotText;

    public Torrent(String id, String magnet, boolean fromMagnet, Uri downloadPath, String name,
            boolean manuallyPaused, long dateAdded, String from, boolean speedUp, String dotText) {
        this.id = id;
        this.magnet = magnet;
        this.fromMagnet = fromMagnet;
        this.downloadPath = downloadPath;
        this.name = name;
        this.manuallyPaused = manuallyPaused;
        this.dateAdded = dateAdded;
        this.from = from;
        this.speedUp = speedUp;
        this.dotText = dotText;
    }

    public boolean isFromMagnet() {
        return fromMagnet;
    }

    public String getMagnet() {
        return magnet;
    }
}
