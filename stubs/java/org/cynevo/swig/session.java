// Stand-in for libtorrent's session (native engine, can't run here): keeps the added torrents by
// info-hash.
package org.cynevo.swig;

import java.util.HashMap;
import java.util.Map;

public class session {
    private final Map<String, torrent_handle> torrents = new HashMap<>();

    public synchronized torrent_handle add_torrent(add_torrent_params params) {
        torrent_handle handle = torrents.get(params.info_hash);
        if (handle == null) {
            handle = new torrent_handle(params);
            torrents.put(params.info_hash, handle);
        }
        return handle;
    }

    public synchronized torrent_handle find_torrent(String info_hash) {
        return torrents.get(info_hash);
    }

    /**
     * Removes at once; libtorrent removes asynchronously and posts a torrent_removed_alert when
     * done.
     */
    public synchronized void remove_torrent(torrent_handle handle) {
        torrents.remove(handle.info_hash());
    }
}
