// Stand-in for libtorrent's torrent_status (native engine, can't run here): a torrent's state and
// transfer counters as the engine reports them.
package org.cynevo.swig;

public class torrent_status {
    public enum state_t { checking_files, downloading_metadata, downloading, finished, seeding }

    public state_t state;
    public boolean paused;
    public long total_wanted;
    public long total_done;
    public long total_download;
    public long total_upload;
    public int download_rate;
    public int upload_rate;
    public int num_seeds;
    public int num_peers;
    public int list_seeds;
    public int list_peers;
    public int num_pieces;
    public float distributed_copies;

    public float progress() {
        return total_wanted == 0 ? 0f : (float) total_done / total_wanted;
    }
}
