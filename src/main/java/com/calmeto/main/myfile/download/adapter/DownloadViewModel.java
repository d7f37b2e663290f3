/*
 * Holds the download screen's UI state as MutableLiveData fields, with starting values set at
 * construction. The selection flags start false, the item lists start empty, and both sort values
 * start as "add_time". Its methods pass work to the DownloadRepository supplied by the factory,
 * which in turn calls the download facade. resumeDownload and retryDownload first set the item's
 * status to SucceededStatus, so the item already carries that status when the repository receives
 * it.
 */
package com.calmeto.main.myfile.download.adapter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.music.VideoBean;

import java.util.ArrayList;
import java.util.List;

public class DownloadViewModel extends ViewModel {
    private DownloadRepository repository;
    // 选择模式
    public MutableLiveData<Boolean> selectionMode = new MutableLiveData<>(false);
    // 是否全选
    public MutableLiveData<Boolean> allSelected = new MutableLiveData<>(false);
    // 下载中的任务
    public MutableLiveData<List<DownloadItemData>> downloadingItems = new MutableLiveData<>(new ArrayList<>());
    // 已完成的任务
    public MutableLiveData<List<DownloadItemData>> completedItems = new MutableLiveData<>(new ArrayList<>());

    public MutableLiveData<List<VideoBean>> musicItems = new MutableLiveData<>(new ArrayList<>());

    // 已完成的音频
    public MutableLiveData<List<AudioBean>> audioBeans = new MutableLiveData<>(new ArrayList<>());

    // 排序方式
    public MutableLiveData<String> sortField = new MutableLiveData<>("add_time");
    /**
     * Starts equal to sortField, but the two are separate LiveData objects, so changing one does
     * not change the other.
     */
    public MutableLiveData<String> sortKey = new MutableLiveData<>("add_time");

    // 选中状态
    public MutableLiveData<Boolean> hasSelection = new MutableLiveData<>(false);


    /**
     * The repository is supplied rather than fetched, so DownloadViewModelFactory decides which
     * instance every view model shares.
     */
    public DownloadViewModel(DownloadRepository repository) {
        this.repository = repository;
    }

    public LiveData<List<DownloadItemData>> getDownloadList() {
        return repository.getDownloadList();
    }

    public LiveData<List<DownloadItemData>> getCompletedList() {
        return repository.getCompletedList();
    }

    /**
     * Null lists are filtered here as well as in the repository. cancelItems relies on the
     * repository's check alone.
     */
    public void deleteItems(List<DownloadItemData> items) {
        if (items != null) {
            repository.deleteItems(items);
        }
    }

    public void cancelItems(List<DownloadItemData> items) {
        repository.cancelItems(items);
    }

    public void pauseDownload(DownloadItemData item) {
        repository.pauseDownload(item);
    }

    public void resumeDownload(DownloadItemData item) {
        item.setStatus(DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE);
        repository.resumeDownload(item);
    }

    public void startDownload(DownloadItemData item) {
        repository.startDownload(item);
    }

    public void stopDownload(DownloadItemData item) {
        repository.stopDownload(item);
    }

    public void retryDownload(DownloadItemData item) {
        item.setStatus(DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE);
        repository.retryDownload(item);
    }

    public void rename(DownloadItemData item, String newName, Function1<Integer, Unit> renameCallback) {
        repository.rename(item, newName, renameCallback);
    }
}
