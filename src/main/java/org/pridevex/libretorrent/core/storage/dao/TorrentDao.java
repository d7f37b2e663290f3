/*
 * Declares the storage operations for Torrent records: single-row insert, delete and update; a
 * full listing; and three forms of lookup by id (a plain value, a Single and a Flowable).
 */
package org.pridevex.libretorrent.core.storage.dao;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

import org.pridevex.libretorrent.core.model.data.entity.Torrent;

public interface TorrentDao
{
    void insert(Torrent query);

    void delete(Torrent query);

    void update(Torrent query);

    List<Torrent> getAllTorrents();

    Torrent findTorrentById(String id);

    Single<Torrent> findTorrentByIdSingle(String id);

    Flowable<Torrent> findTorrentByIdFlowable(String id);
}
