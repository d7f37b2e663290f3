/*
 * Builds and caches the list of status media. It gathers images and videos from MediaScanner and
 * sorts them with DateComparator. It then marks each one selected when a file with the same
 * display name and size already exists among the app's saved images or videos, or, in
 * refreshWithItems, among the given download records. Both refresh paths run the scan on
 * ThreadPools.executeSerial, then swap the finished list into items and hand it to the callback
 * from inside that task. The update and refreshPending flags are plain state for callers to set
 * and read; the manager itself never reads them.
 */
package com.download.ytb.home.saver.manager;

import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.music.VideoBean;
import com.download.ytb.media.MediaScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.ThreadPools;

/**
 * 保存status的manager
 */
public class StatusSaverManager {
    /**
     * Double-checked lazy singleton; volatile makes a fully built instance visible to threads that
     * skip the lock.
     */
    private static volatile StatusSaverManager instance;

    /**
     * The list of the last finished refresh. Each refresh fills a new list and swaps it in at the
     * end, so a list that getItems handed out never changes under its holder.
     */
    private volatile List<VideoBean> items = new ArrayList<>();
    /**
     * refresh sets loading, and the end of either scan clears it, so refresh drops calls while a
     * scan is under way. refreshAsync and refreshWithItems do not check it.
     */
    private boolean loading = false;
    private boolean update = false;
    private boolean refreshPending = false;

    public static StatusSaverManager getInstance() {
        if (instance == null) {
            synchronized (StatusSaverManager.class) {
                if (instance == null) {
                    instance = new StatusSaverManager();
                }
            }
        }
        return instance;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    /**
     * Keeps update and refreshPending equal by setting both from one value.
     */
    public void setUpdateState(boolean update){
        setUpdate(update);
        setRefreshPending(update);
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    public List<VideoBean> getItems() {
        return items;
    }

    public void refresh(List<DownloadItemData> downloadItems, DataCallback callback) {
        // A second refresh while the first scan is queued or running returns at once, and its
        // callback is never called.
        if (loading) return;
        loading = true;
        refreshWithItems(downloadItems, callback);
    }

    public void refreshAsync(DataCallback callback) {
        // Queues the scan and returns immediately; the callback fires from inside the queued task.
        ThreadPools.executeSerial(() -> doRefresh(callback));
    }

    private void doRefresh(DataCallback callback) {
        // This local shadows the field, so every write below goes to the new list and not to
        // this.items.
        List<VideoBean> items = new ArrayList<>();
        items.addAll(MediaScanner.getInstance().getWhatsAppImages(BaseApplication.getInstance()));
        items.addAll(MediaScanner.getInstance().getWhatsAppVideos(BaseApplication.getInstance()));
        Collections.sort(items, new MediaScanner.DateComparator());
        List<VideoBean> listImage = MediaScanner.getInstance().getAppImages(BaseApplication.getInstance());
        List<VideoBean> listVideo = MediaScanner.getInstance().getAppVideos(BaseApplication.getInstance());
        for (int i = 0; i < items.size(); i++) {
            VideoBean fileStatus = items.get(i);
            for (int j = 0; j < listImage.size(); j++) {
                // A recorded size of 0 is replaced by the file's length on disk, which writes it
                // back into the scanner's bean. File.length gives 0 for a missing file, so such an
                // entry stays 0.
                if (listImage.get(j).getSize() == 0){
                    File file = new File(listImage.get(j).getFileAbsName());
                    listImage.get(j).setSize(file.length());
                }
                // A match needs an equal display name and an equal size: a status "a.jpg" of 2048
                // bytes matches a saved "a.jpg" of 2048 bytes but not one of 2000 bytes.
                if (fileStatus.getDisplayName().equals(listImage.get(j).getDisplayName())
                        && fileStatus.getSize() == listImage.get(j).getSize()) {
                    items.get(i).setSelected(true);
                    // Stops at the first match in the image list; the video list is still
                    // searched, but setting the flag again changes nothing.
                    break;
                }
            }
            for (int j = 0; j < listVideo.size(); j++) {
                if (listVideo.get(j).getSize() == 0){
                    File file = new File(listVideo.get(j).getFileAbsName());
                    listVideo.get(j).setSize(file.length());
                }
                if (fileStatus.getDisplayName().equals(listVideo.get(j).getDisplayName())
                        && fileStatus.getSize() == listVideo.get(j).getSize()) {
                    items.get(i).setSelected(true);
                    break;
                }
            }
        }
        this.items = items;
        // loading is cleared only after the swap, so a refresh call arriving before this point
        // still sees a scan in progress.
        loading = false;
        if (callback != null) {
            // The callback receives the manager's new list itself, not a copy.
            callback.getData(items);
        }

    }

    /**
     * Does the same scan and marking as doRefresh, plus a check against download records.
     */
    public void refreshWithItems(List<DownloadItemData> downloadItems, DataCallback callback) {
        ThreadPools.executeSerial(() -> doRefreshWithItems(downloadItems, callback));
    }

    private void doRefreshWithItems(List<DownloadItemData> downloadItems, DataCallback callback) {

        List<VideoBean> items = new ArrayList<>();
        items.addAll(MediaScanner.getInstance().getWhatsAppImages(BaseApplication.getInstance()));
        items.addAll(MediaScanner.getInstance().getWhatsAppVideos(BaseApplication.getInstance()));
        Collections.sort(items, new MediaScanner.DateComparator());
        List<VideoBean> listImage = MediaScanner.getInstance().getAppImages(BaseApplication.getInstance());
        List<VideoBean> listVideo = MediaScanner.getInstance().getAppVideos(BaseApplication.getInstance());
        for (int i = 0; i < items.size(); i++) {
            VideoBean fileStatus = items.get(i);
            for (int j = 0; j < listImage.size(); j++) {
                if (listImage.get(j).getSize() == 0){
                    File file = new File(listImage.get(j).getFileAbsName());
                    listImage.get(j).setSize(file.length());
                }
                if (fileStatus.getDisplayName().equals(listImage.get(j).getDisplayName())
                        && fileStatus.getSize() == listImage.get(j).getSize()) {
                    items.get(i).setSelected(true);
                    break;
                }
            }
            for (int j = 0; j < listVideo.size(); j++) {
                if (listVideo.get(j).getSize() == 0){
                    File file = new File(listVideo.get(j).getFileAbsName());
                    listVideo.get(j).setSize(file.length());
                }
                if (fileStatus.getDisplayName().equals(listVideo.get(j).getDisplayName())
                        && fileStatus.getSize() == listVideo.get(j).getSize()) {
                    items.get(i).setSelected(true);
                    break;
                }
            }

            if (downloadItems != null) {
                for (int j = 0; j < downloadItems.size(); j++) {
                    // Records with zero total bytes get the file length from their path, which
                    // changes the caller's DownloadItemData objects.
                    if(downloadItems.get(j).getTotalBytes() == 0){
                        File file = new File(downloadItems.get(j).getFileAbsName());
                        downloadItems.get(j).setTotalBytes(file.length());
                    }
                    // Download records match by title rather than by display name, and still need
                    // an equal size.
                    if (fileStatus.getDisplayName().equals(downloadItems.get(j).getTitle())
                            && fileStatus.getSize() == downloadItems.get(j).getTotalBytes()) {
                        items.get(i).setSelected(true);
                        break;
                    }
                }
            }
        }
        this.items = items;
        loading = false;
        if (callback != null) {
            callback.getData(items);
        }
    }


    /**
     * getData receives the manager's new list.
     */
    public interface DataCallback {
        /**
         * Called from the scanning task, not from the thread that asked for the refresh.
         */
        void getData(List<VideoBean> beans);
    }
}
