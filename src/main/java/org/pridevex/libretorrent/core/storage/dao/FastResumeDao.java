package org.pridevex.libretorrent.core.storage.dao;

/** Reads and writes the FastResume rows; nothing in this app queries them yet. */
public interface FastResumeDao {
}
