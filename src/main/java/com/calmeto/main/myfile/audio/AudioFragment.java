/*
 * Shows the device's audio files as a list and routes row actions to an activity-scoped
 * DownloadViewModel. Loading runs queryAudioList on a ThreadPools worker, which posts to
 * viewModel.audioBeans. The updateAudioList observer copies that result, toggles the progress,
 * empty and list views, and hands it to AudioListAdapter. Selection travels through the model's
 * selectionMode, allSelected, downloadingItems and hasSelection values, with selectedItems as the
 * one list published. The row listener and a MediaStore audio observer are attached in onResume
 * and removed in onPause.
 */
package com.calmeto.main.myfile.audio;

import android.app.Dialog;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.BrowserNavigator;
import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.music.MusicQueue;
import com.syrenor.spn.music.MusicUtils;
import com.syrenor.util.KeyboardUtils;
import com.common.unit.AnalyticsReporter;
import com.common.unit.FileUtil;
import com.common.unit.report.ReportPayload;
import com.calmeto.main.share.ShareHelper;
import com.calmeto.main.media.AudioLoader;
import com.calmeto.main.myfile.MediaFileUtils;
import com.calmeto.main.myfile.download.DownloadActionListener;
import com.calmeto.main.myfile.download.adapter.DownloadViewModel;
import com.calmeto.main.myfile.download.adapter.DownloadViewModelFactory;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.start.binding.AbstractLocalFileBinding;
import com.calmeto.main.util2.DownloadTaskFactory;
import com.calmeto.main.view.DeleteFileDialog;
import com.calmeto.main.view.password.NotFileDialog;
import com.google.android.material.textfield.TextInputEditText;

import free.speedvpn.video.downloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.zaltemex.common.cache.MainHandler;
import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.Prefs;
import us.zaltemex.common.cache.ThreadPools;

public class AudioFragment extends Fragment {

    /**
     * Set in onCreateView; every later view access goes through it, so nothing may touch views
     * before that call.
     */
    private AbstractLocalFileBinding binding;

    /**
     * Created in onViewCreated, registered on the audio collection in onResume and unregistered in
     * onPause.
     */
    private MediaObserver contentObserver;

    /**
     * Receives media-store change callbacks on the handler passed in, which here is the main
     * looper.
     */
    class MediaObserver extends ContentObserver {

        public MediaObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
        }
    }



    private AudioListAdapter adapter;

    /**
     * True while a worker query runs; loadAudioList consults it only when force is false.
     */
    private boolean loading = false;

    /**
     * Mirrors onResume and onPause; onSelectAllChanged ignores changes while it is false.
     */
    private boolean resumed = false;

    private DownloadViewModel viewModel;

    /**
     * The fragment's own copy of the last list shown. It is the source for re-sorting and the row
     * count for the all-selected checks in onItemChecked.
     */
    private List<AudioBean> audioBeans = new ArrayList<>();

    /**
     * The single list instance published to viewModel.downloadingItems; it is changed in place and
     * set again after each change.
     */
    private List<DownloadItemData> selectedItems = new ArrayList<>();


    /**
     * Replaced by a clone of the item on every accepted save in the rename dialog.
     */
    private DownloadItemData renamedItem = new DownloadItemData();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 数据绑定(Data Binding)
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_my_file_place_holder, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The observer and adapter must exist before onResume registers the observer and attaches
        // the adapter listener.
        contentObserver = new MediaObserver(new Handler(Looper.getMainLooper()));
        adapter = new AudioListAdapter(getContext());
        binding.placeholderRecycler.setAdapter(adapter);
        binding.placeholderRecycler.setVisibility(View.GONE);

        DownloadViewModelFactory localFileViewModelFactory = DownloadTaskFactory.getDownloadTask(getContext());
        // requireActivity scopes the model to the activity, so these LiveData values are shared
        // across that activity. The observers are bound to the view lifecycle and stop with the
        // view.
        viewModel = new ViewModelProvider(requireActivity(), localFileViewModelFactory).get(DownloadViewModel.class);
        viewModel.audioBeans.observe(getViewLifecycleOwner(), this::updateAudioList);
        viewModel.selectionMode.observe(getViewLifecycleOwner(), this::onSelectModeChanged);
        viewModel.allSelected.observe(getViewLifecycleOwner(), this::onSelectAllChanged);
        viewModel.sortKey.observe(getViewLifecycleOwner(), this::onSortTypeChanged);

        // The sort type comes from Prefs, defaulting to "add_time", and the load is forced.
        String sortType = Prefs.getString("audio_fragment_sort_type", "add_time");
        loadAudioList(sortType, true);
    }

    // 音频列表有更新时，会回调到这里
    private void updateAudioList(List<AudioBean> audioBeans) {
        // The parameter shadows the field: the field keeps its own copy, while the adapter
        // receives the posted list itself. Clearing first would wipe the data if both were the
        // same instance, which is why onSortTypeChanged passes a copy.
        this.audioBeans.clear();
        this.audioBeans.addAll(audioBeans);
        if (audioBeans.size() > 0) {
            binding.loadingProgress.setVisibility(View.GONE);
            binding.placeholderRecycler.setVisibility(View.VISIBLE);
            binding.noFileLayout.setVisibility(View.GONE);
        } else {
            binding.loadingProgress.setVisibility(View.GONE);
            binding.noFileLayout.setVisibility(View.VISIBLE);
            binding.placeholderRecycler.setVisibility(View.GONE);
        }
        adapter.setAudioList(audioBeans);
    }

    private void onSelectModeChanged(Boolean selectMode) {
        // Leaving selection mode empties selectedItems and republishes it. Entering only switches
        // the adapter to edit mode and keeps items already chosen, such as a long-pressed row.
        if (!selectMode) {
            selectedItems.clear();
            viewModel.downloadingItems.setValue(selectedItems);
        }
        adapter.setEditMode(selectMode);
    }

    private void onSelectAllChanged(Boolean isSelected) {
        // Changes that arrive while the fragment is not resumed are ignored, leaving selectedItems
        // as it was.
        if (!resumed) {
            return;
        }
        selectedItems.clear();
        if (isSelected) {
            // Select-all rebuilds selectedItems from the adapter's list, setting each bean's
            // layout position to its index i before converting it. With an empty adapter list
            // nothing is checked, but the empty selection is still published.
            List<AudioBean> audioList = adapter.getAudioList();
            if (null != audioList && audioList.size() > 0) {
                for (int i = 0; i < audioList.size(); i++) {
                    AudioBean bean = audioList.get(i);
                    bean.setLayoutPosition(i);
                    DownloadItemData item = bean.convertToDownloadItemData();
                    selectedItems.add(item);
                }
                adapter.updateCheckedItems(selectedItems);
            }
        } else {
            adapter.updateCheckedItems(selectedItems);
        }
        viewModel.downloadingItems.setValue(selectedItems);
    }

    private void onSortTypeChanged(String newSortType) {
        // Works on a copy because updateAudioList clears this.audioBeans before adding from its
        // argument. The sort key is read from Prefs rather than taken from newSortType, and an
        // empty list is not republished.
        List<AudioBean> list = new ArrayList<>(audioBeans);
        if (!list.isEmpty()) {
            AudioLoader.sortAudios(list, Prefs.getString("audio_fragment_sort_type", "add_time"));
            viewModel.audioBeans.setValue(list);
        }
    }

    public AudioListAdapter getAdapter() {
        return adapter;
    }

    private void setResume(boolean resumed) {
        this.resumed = resumed;
    }

    // 当用户看到Fragment时调用
    @Override
    public void onResume() {
        super.onResume();
        setResume(true);
        setChildChangeListener(true);
        // 监听媒体库的变化
        getContext().getContentResolver()
                .registerContentObserver(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        true,
                        contentObserver);
        String sortType = Prefs.getString("audio_fragment_sort_type", "add_time");
        loadAudioList(sortType, true);
    }

    // 当离开Fragment时调用
    @Override
    public void onPause() {
        super.onPause();
        setResume(false);
        setChildChangeListener(false);
        getContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void loadAudioList(String sortType, boolean force) {
        // A running load blocks only unforced calls; every call in this class passes force as
        // true.
        if (loading && !force) {
            return;
        }
        // The query runs off the main thread, and its result returns through LiveData.
        ThreadPools.execute(() -> queryAudioList(sortType));
    }

    private void queryAudioList(String sortType) {
        loading = true;
        // Blocking media query made with the application context rather than the fragment's.
        List<AudioBean> audioBeans = AudioLoader.getInstance().queryAudios(BaseApplication.getInstance(), sortType);
        if (null == viewModel || null == viewModel.audioBeans) {
            loading = false;
            return;
        }
        // postValue is used because this runs on a worker thread; the main thread then calls
        // updateAudioList. If the model or its LiveData is missing, the result is dropped.
        viewModel.audioBeans.postValue(audioBeans);
        loading = false;
    }

    public void setChildChangeListener(boolean hasListener) {
        Log.d("AudioFragment", "setOnChildChangeListener: " + hasListener);
        if (null == adapter) {
            return;
        }
        // The listener exists only while resumed; passing false sets it to null, so row events are
        // not handled while paused.
        if (hasListener) {
            adapter.setListener(new DownloadActionListener() {

                @Override
                public void onMoreClick(PopupMenu popupMenu, DownloadItemData data) {
                    // Each popup gets a handler bound to its own row's item.
                    popupMenu.setOnMenuItemClickListener(item -> onMenuItemClick(data, item));
                }

                private boolean onMenuItemClick(DownloadItemData item, MenuItem menuItem) {
                    // The add_to_play_list entry calls resumeDownload and shows the playlist
                    // toast; add_to_private calls retryDownload.
                    switch (menuItem.getItemId()) {
                        case R.id.add_to_play_list:
                            viewModel.resumeDownload(item);
                            Toast.makeText(requireContext(), R.string.added_to_playlist, Toast.LENGTH_SHORT).show();
                            break;
                        case R.id.rename:
                            showRenameDialog(item);
                            logEvent("dl_FileList_rename_click");
                            break;
                        case R.id.share_file:
                            ShareHelper.getInstance().share(requireContext(), AudioFragment.this, item);
                            break;
                        case R.id.add_to_private:
                            viewModel.retryDownload(item);
                            break;
                        case R.id.go_to_website:
                            BrowserNavigator.INSTANCE.openUrl(DvbApplication.getInstance(), item.getSrcUrl());
                            break;
                        case R.id.delete_file:
                            logEvent("dl_FileList_deletefile_click");
                            reportFileEvent(item, "sd_files_delete_click");
                            // 弹出删除文件的Dialog
                            DeleteFileDialog deleteFileDialog = new DeleteFileDialog(getContext(), false);
                            deleteFileDialog.setOnConfirmListener(isDeleteCloudEnabled -> {
                                deleteConfirmed(item, isDeleteCloudEnabled);
                            });
                            deleteFileDialog.show();
                            break;
                        default:
                            break;
                    }
                    return false;
                }

                // Deletes the media row named by the item's caller URI, pauses the item in the
                // model, then drops the adapter row at its child position. The row is removed
                // whatever deleteUri returns.
                private void deleteConfirmed(DownloadItemData item, boolean isDeleteCloudEnabled) {
                    // 本地删除
                    MediaFileUtils.deleteUri(Uri.parse(item.getCaller()));
                    // 停止下载
                    viewModel.pauseDownload(item);
                    // 删除item
                    adapter.removeItem(item.getChildPosition());
                }

                @Override
                public void onItemChecked(boolean checked, DownloadItemData child) {
                    // contains stops an item from being added twice and guards removal; both rely
                    // on DownloadItemData equality.
                    if (checked) {
                        if (!selectedItems.contains(child)) {
                            selectedItems.add(child);
                        }
                    } else {
                        if (selectedItems.contains(child)) {
                            selectedItems.remove(child);
                        }
                    }
                    // The same list instance is set every time, and LiveData still dispatches it
                    // to observers.
                    viewModel.downloadingItems.setValue(selectedItems);

                    // hasSelection turns true when every row is checked and false when exactly one
                    // is missing; other counts leave it as is. With 5 rows, checking the fifth
                    // sets true, unchecking back to 4 sets false, and going from 4 to 3 changes
                    // nothing.
                    if (selectedItems.size() == audioBeans.size()) {
                        viewModel.hasSelection.setValue(true);
                    }

                    if (selectedItems.size() == (audioBeans.size() -1)) {
                        viewModel.hasSelection.setValue(false);
                    }
                }

                @Override
                public void onItemClick(View view, DownloadItemData child) {
                    switch (view.getId()) {
                        case R.id.download_action:
                            ShareHelper.getInstance().share(requireContext(), AudioFragment.this, child);

                            logEvent("dl_FileList_share");
                            reportFileEvent(child, "sd_files_share_click");
                            break;

                        case R.id.download_root:
                            logEvent("dl_FileList_video_play");
                            reportFileEvent(child, "sd_files_file_click");
                            // 检查文件是否存在
                            File file = new File(child.getFileAbsName());
                            // A row whose file is gone offers NotFileDialog, and confirming runs
                            // removeMissingItem instead of playing.
                            if (!file.exists()) {
                                NotFileDialog notFileDialog = new NotFileDialog(view.getContext());
                                notFileDialog.setConfirmListener(() -> removeMissingItem(child));
                                notFileDialog.show();
                            } else {
                            // 播放
                                MusicQueue.INSTANCE.replacePlayQueue(adapter.getAudioList());
                                // The whole adapter list becomes the play queue before the player
                                // is started for this row's file.
                                MusicUtils.startMusicPlayer(getContext(), child.getTitle(), 0L, "", new File(child.getFileAbsName()).getAbsolutePath(), "", true, "musicList", true);
                                AnalyticsReporter.logEventWithParam("dl_music_player_enter", "from", "musicList");
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Same pause-then-remove steps as deleteConfirmed, without touching the media
                // store.
                private void removeMissingItem(DownloadItemData child) {
                    // 停止下载
                    viewModel.pauseDownload(child);
                    // 删除item
                    adapter.removeItem(child.getChildPosition());
                }

                @Override
                public void onItemLongClick(View view, DownloadItemData child) {
                    // A long press starts selection with only this row. The list is reset to it
                    // and pushed to the adapter and the model, then selectionMode turns true;
                    // onSelectModeChanged does not clear the list on true.
                    selectedItems.clear();
                    selectedItems.add(child);
                    adapter.setCheckedItems(selectedItems);
                    viewModel.downloadingItems.setValue(selectedItems);
                    viewModel.selectionMode.setValue(true);
                }
            });
        } else {
            adapter.setListener(null);
        }
    }

    // 显示重命名对话框
    private void showRenameDialog(DownloadItemData localFile) {
        // A one-element array lets the anonymous TextWatcher and the lambdas update it; it starts
        // as the full title, extension included.
        final String[] newName = {localFile.getTitle()};

        Dialog renameDialog = new Dialog(requireContext(), R.style.dialog);
        renameDialog.setCancelable(false);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_rename, null);
        renameDialog.setContentView(dialogView);

        TextInputEditText nameEdit = dialogView.findViewById(R.id.rename_edit_filed);
        TextView cancelBtn = dialogView.findViewById(R.id.rename_cancel);
        TextView saveBtn = dialogView.findViewById(R.id.rename_save);
        ImageView clearBtn = dialogView.findViewById(R.id.clear_name);

        // The field shows the title without its extension, so "song.mp3" shows as "song". The
        // watcher is added after setText, so newName[0] stays "song.mp3" until the user types.
        // Saving unedited then finds that name in the folder, if the file is there, and shows the
        // 401 message.
        String oldName = MediaFileUtils.stripExtension(newName[0]);
        nameEdit.setText(oldName);
        nameEdit.selectAll();
        nameEdit.requestFocus();
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // none;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newName[0] = String.valueOf(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        clearBtn.setOnClickListener(v -> nameEdit.setText(""));

        cancelBtn.setOnClickListener(v -> {
            KeyboardUtils.hideKeyboard(nameEdit);
            renameDialog.cancel();
        });

        saveBtn.setOnClickListener(v -> {
            String targetName = newName[0];

            // 检查重命名是否合法
            if (MediaFileUtils.isBlankFileName(targetName)) {
                Toast.makeText(requireContext(), R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!MediaFileUtils.isNameWithinLength(targetName)) {
                Toast.makeText(requireContext(), R.string.rename_failed_403, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!MediaFileUtils.isValidFileName(targetName)) {
                Toast.makeText(requireContext(), R.string.rename_failed_402, Toast.LENGTH_SHORT).show();
                return;
            }

            // 拼接扩展名；
            String extension = MediaFileUtils.getExtensionWithDot(localFile.getTitle());
            if (!targetName.endsWith(extension)) {
                targetName = targetName + extension;
            }

            // A name already taken in the parent folder is refused before the model is asked to
            // rename.
            if (MediaFileUtils.isFileExists(localFile.getParentFolder() + File.separator + targetName)) {
                Toast.makeText(requireContext(), R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
                return;
            }

            // A clone of the item carries the new title and the original row position for the
            // adapter update.
            renamedItem = localFile.cloneItem();
            renamedItem.setTitle(targetName);
            renamedItem.setChildPosition(localFile.getChildPosition());

            // 重命名
            viewModel.rename(localFile, targetName, status -> {
                // The callback is posted to the main thread so the result toast runs on the UI thread.
                MainHandler.getInstance().post(() -> showRenameResult(status));
                return null;
            });

            KeyboardUtils.hideKeyboard(nameEdit);
            renameDialog.dismiss();

            // The row is replaced at once with the new title, without waiting for the rename
            // status.
            adapter.replaceItem(renamedItem.getChildPosition(), toAudioBean(renamedItem));
        });

        Window window = renameDialog.getWindow();
        if (null != window) {
            // Asks for the soft keyboard to show when the dialog window appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        renameDialog.show();
    }

    // 显示重命名结果
    private void showRenameResult(Integer status) {
        Log.d("AudioFragment", "showRenameDialog: " + status);
        // 400 and 401 show their specific failure messages; every other status value shows the
        // success message.
        switch (status) {
            case 400:
                Toast.makeText(requireContext(), R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
                break;
            case 401:
                Toast.makeText(requireContext(), R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(requireContext(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                break;
        }
    }


    // 把DownloadItemData转化为AudioBean
    private AudioBean toAudioBean(DownloadItemData itemData) {
        // Rebuilds a display bean from the renamed item, with lastModified set to the current
        // time. The content URI is set twice, and the second one, a file URI built from the parent
        // folder and new title, is kept.
        AudioBean bean = new AudioBean();
        bean.setParentFolder(itemData.getParentFolder());
        bean.setTitle(itemData.getTitle());
        bean.setMimeType(itemData.getMimeType());
        bean.setContentUri(Uri.parse(itemData.getCaller()));
        bean.setLayoutPosition(itemData.getChildPosition());
        bean.setDuration(itemData.getDuration());
        bean.setSize(itemData.getTotalBytes());
        bean.setLastModified(System.currentTimeMillis());
        bean.setContentUri(Uri.fromFile(new File(itemData.getParentFolder(), itemData.getTitle())));
        return bean;
    }


    private void logEvent(String eventName) {
        Map<String, String> params = new HashMap<>();
        {
            params.put("type", "music");
            params.put("from", "music");
        }
        AnalyticsReporter.logEventWithParams(eventName, params);
    }

    private void reportFileEvent(DownloadItemData fileInfo, String event) {
        // The event is reported with action "music" and the file's name taken from its absolute
        // path.
        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
        segment.setAction("music");
        segment.setTitle(FileUtil.getFileName(fileInfo.getFileAbsName()));

        AnalyticsFacade.registerListener(event, segment);
    }

}
