/*
 * Stores each torrent as a row in the Torrent table plus, when known, its raw .torrent bytes in a
 * per-id file under the app's files folder, and mirrors those rows into one session held by a
 * lazily created singleton. start adds every stored row to the session once; addTorrentFile and
 * addMagnet insert a row only for a new info-hash id and hand it to the session only after start
 * has run. Each change pushes a tick into a BehaviorProcessor, and the observe methods rebuild
 * their results from the table and session on every tick. The methods that change the table and
 * session do so under the engine's lock.
 */
package org.pridevex.libretorrent.core;

import android.content.Context;
import android.net.Uri;

import com.syrenor.spn.event.AppPreferences;

import org.cynevo.swig.add_torrent_params;
import org.cynevo.swig.session;
import org.cynevo.swig.torrent_handle;
import org.cynevo.swig.torrent_info;
import org.cynevo.swig.torrent_status;
import org.pridevex.libretorrent.core.model.data.AdvancedTorrentInfo;
import org.pridevex.libretorrent.core.model.data.TorrentFile;
import org.pridevex.libretorrent.core.model.data.TorrentInfo;
import org.pridevex.libretorrent.core.model.data.TorrentStateCode;
import org.pridevex.libretorrent.core.model.data.entity.Torrent;
import org.pridevex.libretorrent.core.model.data.metainfo.TorrentMetaInfo;
import org.pridevex.libretorrent.core.storage.AppDatabase;
import org.pridevex.libretorrent.core.storage.dao.TorrentDao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.processors.BehaviorProcessor;

/**
 * The torrent core: adds torrents from .torrent files and magnet links, keeps them in the Torrent
 * table, runs them in the libtorrent session and reports their state.
 */
public class TorrentEngine {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built engine to
     * other threads.
     */
    private static volatile TorrentEngine instance;

    /**
     * The application context from getInstance, so the long-lived singleton holds no Activity.
     */
    private final Context appContext;
    private final TorrentDao torrentDao;
    private final session session = new session();
    /**
     * Change signal: createDefault(0L) gives each new subscriber an immediate tick, so observers
     * get the current list at once; the nanoTime values pushed later only trigger a recompute and
     * are never read.
     */
    private final BehaviorProcessor<Long> changes = BehaviorProcessor.createDefault(0L);
    /**
     * volatile because isRunning reads it without taking the lock.
     */
    private volatile boolean running;

    private TorrentEngine(Context appContext) {
        this.appContext = appContext;
        this.torrentDao = AppDatabase.getInstance(appContext).torrentDao();
    }

    public static TorrentEngine getInstance(Context context) {
        // Checked once without the lock so later calls skip synchronization; the context passed to
        // any call after the first is ignored.
        if (instance == null) {
            synchronized (TorrentEngine.class) {
                if (instance == null) {
                    instance = new TorrentEngine(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    /** Adds every stored torrent to the session; paused ones stay paused. */
    public synchronized void start() {
        // Without this guard a second start would add every torrent to the session again.
        if (running) {
            return;
        }
        for (Torrent torrent : torrentDao.getAllTorrents()) {
            addToSession(torrent);
        }
        // Set after the loop under the same lock the add methods hold for their insert, so a
        // torrent inserted concurrently is either listed above or sees running true and adds
        // itself; none is missed or added twice.
        running = true;
        notifyChanged();
    }

    /** Adds a torrent from a .torrent file (file:// or content:// Uri) and returns its id. */
    public String addTorrentFile(Uri fileUri, String from) throws IOException {
        byte[] data = readAll(fileUri);
        torrent_info ti = new torrent_info(data);
        // The info hash is the id, so adding the same torrent again inserts nothing and returns
        // the existing id.
        String id = ti.info_hash();
        synchronized (this) {
            if (torrentDao.findTorrentById(id) == null) {
                // Metadata is written before the row is inserted, so addToSession can load it; if
                // the write throws, no row is inserted and the IOException reaches the caller.
                writeMetadata(id, data);
                Torrent torrent = new Torrent(id, null, false, Uri.fromFile(downloadDir()), ti.name(), false,
                        System.currentTimeMillis(), from, false, null);
                torrentDao.insert(torrent);
                if (running) {
                    addToSession(torrent);
                }
            }
        }
        // Fires even when the id already existed, which only makes observers recompute.
        notifyChanged();
        return id;
    }

    /** Adds a torrent from a magnet link and returns its id; its metadata is then fetched by the engine. */
    public String addMagnet(String magnet, String name, String from) {
        add_torrent_params params = add_torrent_params.parse_magnet_uri(magnet);
        String id = params.info_hash;
        synchronized (this) {
            if (torrentDao.findTorrentById(id) == null) {
                // Name order: the name parsed from the magnet, then the caller's name, then the
                // id; e.g. with no parsed name and name null the row is named by its info hash.
                String torrentName = params.name != null ? params.name : (name != null ? name : id);
                Torrent torrent = new Torrent(id, magnet, true, Uri.fromFile(downloadDir()), torrentName, false,
                        System.currentTimeMillis(), from, false, null);
                // No metadata file is written for a magnet, so addToSession later takes its magnet
                // branch for this row.
                torrent.downloadingMetadata = true;
                torrentDao.insert(torrent);
                if (running) {
                    addToSession(torrent);
                }
            }
        }
        notifyChanged();
        return id;
    }

    public synchronized void pauseTorrent(String id) {
        setPaused(id, true);
    }

    public synchronized void resumeTorrent(String id) {
        setPaused(id, false);
    }

    /**
     * Called only from the synchronized pause and resume methods; a missing row or an unchanged
     * flag returns early without a database write or a notification.
     */
    private void setPaused(String id, boolean paused) {
        Torrent torrent = torrentDao.findTorrentById(id);
        if (torrent == null || torrent.manuallyPaused == paused) {
            return;
        }
        // The flag is stored before touching the session, so a torrent with no handle yet is still
        // paused by addToSession when start adds it.
        torrent.manuallyPaused = paused;
        torrentDao.update(torrent);
        // The handle is null when the engine has not started or the row could not be added; the
        // stored flag alone then carries the change.
        torrent_handle handle = session.find_torrent(id);
        if (handle != null) {
            if (paused) {
                handle.pause();
            } else {
                handle.resume();
            }
        }
        notifyChanged();
    }

    /** Removes the torrents; with withFiles their downloaded files are deleted as well. */
    public synchronized void deleteTorrents(List<String> ids, boolean withFiles) {
        for (String id : ids) {
            Torrent torrent = torrentDao.findTorrentById(id);
            // Ids with no row are skipped, so a duplicate id in the list is handled once.
            if (torrent == null) {
                continue;
            }
            torrent_handle handle = session.find_torrent(id);
            // Metadata comes from the live handle, else from the stored file; if neither yields
            // any, no files are deleted even when withFiles is true.
            torrent_info ti = handle != null ? handle.torrent_file() : loadMetadata(id);
            if (withFiles && ti != null) {
                deleteFiles(torrent, ti);
            }
            if (handle != null) {
                session.remove_torrent(handle);
            }
            torrentDao.delete(torrent);
            // Removed last; File.delete just returns false when there is no metadata file, as for
            // a magnet that never had one.
            metadataFile(id).delete();
        }
        notifyChanged();
    }

    /** Emits the list of torrents now and after every change. */
    public Flowable<List<TorrentInfo>> observeTorrentsInfo() {
        // onBackpressureLatest keeps only the newest tick for a slow consumer, so a burst of
        // changes collapses into one rebuild of the list.
        return changes.onBackpressureLatest().map(tick -> getTorrentsInfo());
    }

    /** Emits the torrent now and after every change, until it is deleted. */
    public Flowable<TorrentInfo> observeTorrentInfo(String id) {
        // takeWhile completes the stream at the first tick where the row is missing, so
        // subscribers see completion once the torrent is deleted.
        return changes.onBackpressureLatest()
                .map(tick -> {
                    // An empty list stands for a deleted torrent.
                    List<TorrentInfo> found = new ArrayList<>();
                    Torrent torrent = torrentDao.findTorrentById(id);
                    if (torrent != null) {
                        found.add(makeInfo(torrent));
                    }
                    return found;
                })
                .takeWhile(found -> !found.isEmpty())
                .map(found -> found.get(0));
    }

    /**
     * Synchronized so the list is built from one consistent view of the table and session.
     */
    public synchronized List<TorrentInfo> getTorrentsInfo() {
        List<TorrentInfo> result = new ArrayList<>();
        for (Torrent torrent : torrentDao.getAllTorrents()) {
            result.add(makeInfo(torrent));
        }
        return result;
    }

    public Torrent getTorrent(String id) {
        return torrentDao.findTorrentById(id);
    }

    /**
     * Returns null when no metadata file is stored, as for a magnet torrent.
     */
    public TorrentMetaInfo getTorrentMetaInfo(String id) {
        torrent_info ti = loadMetadata(id);
        return ti == null ? null : new TorrentMetaInfo(ti);
    }

    public synchronized AdvancedTorrentInfo makeAdvancedInfo(String id) {
        torrent_handle handle = session.find_torrent(id);
        if (handle == null) {
            return null;
        }
        torrent_status status = handle.status();
        // Guards the division: 300 bytes up with 0 down gives 0 rather than dividing by zero,
        // while 300 up with 150 down gives 2.0.
        double ratio = status.total_download == 0 ? 0 : (double) status.total_upload / status.total_download;
        // Leechers are peers minus seeds: 12 connected peers of which 5 are seeds gives 7; the
        // list counts are derived the same way.
        return new AdvancedTorrentInfo(id, status.num_seeds, status.list_seeds, status.num_peers - status.num_seeds,
                status.list_peers - status.list_seeds, status.total_upload, status.total_download, status.num_pieces,
                ratio, status.distributed_copies);
    }

    /** Free bytes where the torrent's files are saved. */
    public long getFreeSpace(String id) {
        Torrent torrent = torrentDao.findTorrentById(id);
        // No row or no path gives 0 free bytes.
        if (torrent == null || torrent.downloadPath == null || torrent.downloadPath.getPath() == null) {
            return 0;
        }
        File dir = new File(torrent.downloadPath.getPath());
        // Walks up to the nearest existing folder, so a save folder not yet created reports the
        // free space of its closest existing parent.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir == null ? 0 : dir.getUsableSpace();
    }

    private TorrentInfo makeInfo(Torrent torrent) {
        if (torrent == null) {
            return null;
        }
        torrent_handle handle = session.find_torrent(torrent.id);
        torrent_info ti = handle != null ? handle.torrent_file() : loadMetadata(torrent.id);
        TorrentFile[] files = ti == null ? new TorrentFile[0] : new TorrentMetaInfo(ti).files;
        long total = ti == null ? 0 : ti.total_size();
        String folder = torrent.downloadPath == null ? null : torrent.downloadPath.getPath();
        // Without a handle (engine not started, or nothing to add) the torrent is ERROR if an
        // error is stored and PAUSED otherwise, with zero done bytes and rates and the total taken
        // from the stored metadata.
        if (handle == null) {
            TorrentStateCode state = torrent.error != null ? TorrentStateCode.ERROR : TorrentStateCode.PAUSED;
            return new TorrentInfo(torrent.id, torrent.name, state, torrent.from, torrent.getMagnet(),
                    torrent.isFromMagnet(), folder, total, 0, 0, 0, torrent.dateAdded, torrent.error, files);
        }
        torrent_status status = handle.status();
        TorrentStateCode state;
        // Order matters: a stored error wins over everything, and seeding or finished is checked
        // before paused, so a paused torrent that has finished shows FINISHED.
        if (torrent.error != null) {
            state = TorrentStateCode.ERROR;
        } else if (status.state == torrent_status.state_t.seeding || status.state == torrent_status.state_t.finished) {
            state = TorrentStateCode.FINISHED;
        } else if (status.paused) {
            state = TorrentStateCode.PAUSED;
        } else if (status.state == torrent_status.state_t.downloading_metadata) {
            state = TorrentStateCode.DOWNLOADING_METADATA;
        } else {
            state = TorrentStateCode.DOWNLOADING;
        }
        // With a handle, total and done bytes come from the live status rather than from the
        // metadata's total_size.
        return new TorrentInfo(torrent.id, torrent.name, state, torrent.from, torrent.getMagnet(),
                torrent.isFromMagnet(), folder, status.total_wanted, status.total_done, status.download_rate,
                status.upload_rate, torrent.dateAdded, torrent.error, files);
    }

    private void addToSession(Torrent torrent) {
        // Prefers stored metadata and falls back to the magnet; a row with neither never gets a
        // handle and is reported as PAUSED or ERROR.
        torrent_info ti = loadMetadata(torrent.id);
        add_torrent_params params;
        if (ti != null) {
            // Needs a non-null downloadPath; the add methods always store a file Uri of the
            // download folder.
            params = new add_torrent_params(ti, torrent.downloadPath.getPath());
        } else if (torrent.getMagnet() != null) {
            params = add_torrent_params.parse_magnet_uri(torrent.getMagnet());
            params.save_path = torrent.downloadPath.getPath();
        } else {
            return;
        }
        torrent_handle handle = session.add_torrent(params);
        // The stored pause is applied after add_torrent returns, since the params built here carry
        // no pause setting.
        if (torrent.manuallyPaused) {
            handle.pause();
        }
    }

    /**
     * Synchronized so onNext is never called from two threads at once, which Reactive Streams
     * processors require.
     */
    private synchronized void notifyChanged() {
        changes.onNext(System.nanoTime());
    }

    /** The app's download folder, where a finished torrent's file becomes a download row. */
    private File downloadDir() {
        // Read on each call, so a changed preference affects only torrents added afterwards;
        // existing rows keep their stored path.
        return new File(AppPreferences.getDefaultDownloadDir());
    }

    private File metadataFile(String id) {
        // One file per info hash, e.g. an id X is stored as torrents/X.torrent inside the app's
        // private files folder.
        return new File(new File(appContext.getFilesDir(), "torrents"), id + ".torrent");
    }

    private void writeMetadata(String id, byte[] data) throws IOException {
        File file = metadataFile(id);
        // The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
        // below throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private torrent_info loadMetadata(String id) {
        File file = metadataFile(id);
        // A missing file means no metadata, e.g. a magnet torrent.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return new torrent_info(readAll(in));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private void deleteFiles(Torrent torrent, torrent_info ti) {
        String dir = torrent.downloadPath.getPath();
        File root = new File(dir);
        // Deletes each file, then climbs its parent folders up to but not including the save
        // folder; deleting a non-empty folder fails, which stops the climb, e.g. a/b/c.mkv removes
        // c.mkv, then b and a only while they are empty.
        for (int i = 0; i < ti.num_files(); i++) {
            File file = new File(dir, ti.file_path(i));
            file.delete();
            for (File parent = file.getParentFile(); parent != null && !parent.equals(root); parent = parent.getParentFile()) {
                if (!parent.delete()) {
                    break;
                }
            }
        }
        // Also removes the top folder named after the torrent, skipped for a single-file torrent
        // whose path equals its name because that file is already gone; File.delete on a non-empty
        // folder leaves it in place.
        if (ti.num_files() > 1 || !ti.file_path(0).equals(ti.name())) {
            new File(dir, ti.name()).delete();
        }
    }

    private byte[] readAll(Uri uri) throws IOException {
        InputStream in = appContext.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("can't open " + uri);
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at end of stream, which ends the loop; every chunk read is appended in
        // order.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
