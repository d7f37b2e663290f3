// Stand-in for libtorrent's torrent_handle (native engine, can't run here). No peer connections are
// made here, so no data arrives: a magnet stays in downloading_metadata, a .torrent in downloading
// with nothing done, unless its files are already complete on disk.
package org.cynevo.swig;

import java.io.File;

public class torrent_handle {
    private final add_torrent_params params;
    private boolean paused;

    torrent_handle(add_torrent_params params) {
        this.params = params;
    }

    public String info_hash() {
        return params.info_hash;
    }

    public torrent_info torrent_file() {
        return params.ti;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public torrent_status status() {
        torrent_status status = new torrent_status();
        status.paused = paused;
        torrent_info ti = params.ti;
        if (ti == null) {
            status.state = torrent_status.state_t.downloading_metadata;
            return status;
        }
        status.total_wanted = ti.total_size();
        for (int i = 0; i < ti.num_files(); i++) {
            File file = new File(params.save_path, ti.file_path(i));
            if (file.isFile()) {
                status.total_done += Math.min(file.length(), ti.file_size(i));
            }
        }
        boolean done = status.total_done == status.total_wanted;
        status.state = done ? torrent_status.state_t.seeding : torrent_status.state_t.downloading;
        status.num_pieces = done ? ti.num_pieces() : 0;
        return status;
    }
}
