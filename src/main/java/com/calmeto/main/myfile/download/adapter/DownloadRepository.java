/*
 * A process-wide singleton that hands each call straight to DownloadFileFacade's shared instance
 * and keeps no state of its own. The two LiveData getters expose the facade's downloads and
 * play-list streams. The other methods each forward single items or lists to one facade method,
 * and the two list methods skip a null list.
 */
package com.calmeto.main.myfile.download.adapter;

import androidx.lifecycle.LiveData;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;

import java.util.List;

public class DownloadRepository {

    private static DownloadRepository instance;

    private DownloadRepository() {
    }

    /**
     * Double-checked locking creates the instance on first use and takes the lock only while the
     * field is still null.
     */
    public static DownloadRepository getInstance() {
        if (instance == null) {
            synchronized (DownloadRepository.class) {
                if (instance == null) {
                    instance = new DownloadRepository();
                }
            }
        }
        return instance;
    }

    public LiveData<List<DownloadItemData>> getDownloadList() {
        return DownloadFileFacade.Companion.getSharedInstance().getDownloadsLiveData();
    }

    public LiveData<List<DownloadItemData>> getCompletedList() {
        return DownloadFileFacade.Companion.getSharedInstance().getPlayListLiveData();
    }

    public void deleteItems(List<DownloadItemData> items) {
        if (items != null) {
            // Null lists stop here, so dispatchAll only ever receives a list.
            DownloadFileFacade.Companion.getSharedInstance().dispatchAll(items);
        }
    }

    public void cancelItems(List<DownloadItemData> items) {
        if (items == null) {
            return;
        }
        DownloadFileFacade.Companion.getSharedInstance().scheduleResume(items);
    }

    /**
     * Each single-item method maps to one facade call: pause to deleteItem, resume to
     * addToPlayList, start and stop to setPlayListFlag with true and false, and retry to
     * moveToPrivate.
     */
    public void pauseDownload(DownloadItemData item) {
        DownloadFileFacade.Companion.getSharedInstance().deleteItem(item);
    }

    public void resumeDownload(DownloadItemData item) {
        DownloadFileFacade.Companion.getSharedInstance().addToPlayList(item);
    }

    public void startDownload(DownloadItemData item) {
        DownloadFileFacade.Companion.getSharedInstance().setPlayListFlag(item, true);
    }

    public void stopDownload(DownloadItemData item) {
        DownloadFileFacade.Companion.getSharedInstance().setPlayListFlag(item, false);
    }

    public void retryDownload(DownloadItemData item) {
        DownloadFileFacade.Companion.getSharedInstance().moveToPrivate(item);
    }

    /**
     * Passes the callback through unchanged; when it is invoked, and with which Integer, is up to
     * renameItem.
     */
    public void rename(DownloadItemData item, String newName, Function1<Integer, Unit> renameCallback) {
        DownloadFileFacade.Companion.getSharedInstance().renameItem(item, newName, renameCallback);
    }
}
