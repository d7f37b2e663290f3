package org.pridevex.libretorrent.core.storage.dao;

/** Reads and writes the Feed rows; nothing in this app queries them yet. */
public interface FeedDao {
}
