package org.pridevex.libretorrent.core.model.data;

import android.net.Uri;

import com.syrenor.dao.gen.DownloadItemData;

import java.io.File;

/**
 * A torrent's current state, as one row of the downloads list: the download fields the list reads
 * (title, folder, url, bytes, status, progress 0..1000) are filled from the torrent.
 */
public class TorrentInfo extends DownloadItemData {
    public final String torrentId;
    public final String name;
    /** State code. */
    public final TorrentStateCode stateCode;
    public final String from;
    /** The magnet link a torrent was added from, else null. */
    public final String magnet;
    public final boolean fromMagnet;
    public final long receivedBytes;
    public final long downloadSpeed;
    public final long uploadSpeed;
    /** Seconds left, -1 when unknown. */
    public final long eta;
    public final long dateAdded;
    public final String error;
    public final TorrentFile[] files;

    public TorrentInfo(String torrentId, String name, TorrentStateCode stateCode, String from, String magnet,
            boolean fromMagnet, String folder, long totalBytes, long receivedBytes, long downloadSpeed,
            long uploadSpeed, long dateAdded, String error, TorrentFile[] files) {
        this.torrentId = torrentId;
        this.name = name;
        this.stateCode = stateCode;
        this.from = from;
        this.magnet = magnet;
        this.fromMagnet = fromMagnet;
        this.receivedBytes = receivedBytes;
        this.downloadSpeed = downloadSpeed;
        this.uploadSpeed = uploadSpeed;
        this.eta = downloadSpeed > 0 ? (totalBytes - receivedBytes) / downloadSpeed : -1;
        this.dateAdded = dateAdded;
        this.error = error;
        this.files = files;
        setBtId(torrentId);
        setBtFromMagnet(fromMagnet);
        setCaller("torrent");
        setTitle(name);
        setParentFolder(folder);
        // The folder that holds the torrent's files, where its finished file becomes a download row.
        setUrl(Uri.fromFile(new File(folder)).toString());
        setSrcUrl(getMagnetLink());
        setTotalBytes(totalBytes);
        setCurrentBytes(receivedBytes);
        setStartDownloadTime(dateAdded);
        setProgress(totalBytes > 0 ? (int) (receivedBytes * 1000 / totalBytes) : 0);
        setSpeed(downloadSpeed > 0 ? String.valueOf(downloadSpeed) : "");
        switch (stateCode) {
            case FINISHED:
                setStatus(DownloadStatus.SucceededStatus.INSTANCE);
                setProgress(1000);
                break;
            case PAUSED:
                setStatus(DownloadStatus.PausedStatus.INSTANCE);
                break;
            case ERROR:
                setStatus(DownloadStatus.FailedStatus.INSTANCE);
                break;
            default:
                setStatus(DownloadStatus.RunningStatus.INSTANCE);
        }
    }

    /** Copy of another item's torrent fields. */
    protected TorrentInfo(TorrentInfo other) {
        this(other.torrentId, other.name, other.stateCode, other.from, other.magnet, other.fromMagnet,
                other.getParentFolder(), other.getTotalBytes(), other.receivedBytes, other.downloadSpeed,
                other.uploadSpeed, other.dateAdded, other.error, other.files);
    }

    /** Torrent id (info-hash). */
    public String getTorrentId() {
        return torrentId;
    }

    /** Where the torrent came from: its magnet link, else its id as a magnet link. */
    public String getMagnetLink() {
        return magnet != null ? magnet : "magnet:?xt=urn:btih:" + torrentId;
    }

    /** State code. */
    public TorrentStateCode getStateCode() {
        return stateCode;
    }

    /** Whether it was added from a magnet link. */
    public boolean isFromMagnet() {
        return fromMagnet;
    }

    public String getName() {
        return name;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public long getUploadSpeed() {
        return uploadSpeed;
    }

    public long getEta() {
        return eta;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public TorrentFile[] getFiles() {
        return files;
    }
}
