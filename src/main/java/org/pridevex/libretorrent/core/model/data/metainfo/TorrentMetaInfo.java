/*
 * Reads a torrent_info handle once and copies its hash, name, total size, dates, creator, comment,
 * piece layout and file list into final fields. The object then holds plain Java values that can
 * be read without going back to the handle.
 */
package org.pridevex.libretorrent.core.model.data.metainfo;

import org.cynevo.swig.torrent_info;
import org.pridevex.libretorrent.core.model.data.TorrentFile;

/** A torrent's metadata as its .torrent file gives it. */
public class TorrentMetaInfo {
    public final String sha1Hash;
    public final String torrentName;
    public final long torrentSize;
    /** Milliseconds since the epoch, 0 when unknown. */
    public final long creationDate;
    public final String createdBy;
    public final String comment;
    public final int pieceLength;
    public final int numPieces;
    public final TorrentFile[] files;

    public TorrentMetaInfo(torrent_info ti) {
        sha1Hash = ti.info_hash();
        torrentName = ti.name();
        torrentSize = ti.total_size();
        // Seconds become milliseconds, so 1,700 s gives 1,700,000 ms, and an unknown 0 stays 0.
        creationDate = ti.creation_date() * 1000L;
        createdBy = ti.creator();
        comment = ti.comment();
        // The cast to int keeps only the low 32 bits of the piece length.
        pieceLength = (int) ti.piece_length();
        numPieces = ti.num_pieces();
        // The array is sized by the file count and filled by index, so a torrent with no files
        // gives an empty array.
        files = new TorrentFile[ti.num_files()];
        for (int i = 0; i < files.length; i++) {
            files[i] = new TorrentFile(ti.file_path(i), ti.file_size(i));
        }
    }
}
