/*
 * Shows the device's videos in a RecyclerView and handles selecting, playing, sharing, renaming
 * and deleting them. sortVideos runs queryVideos off the main thread, which posts the result into
 * the shared DownloadViewModel's musicItems. Its observer feeds updateVideoList, which fills
 * videoList and the adapter. The view model is scoped to the activity, so selectionMode,
 * allSelected and sortField changes made elsewhere reach this fragment, and selectedItems goes
 * back out through downloadingItems. The item listener and the MediaStore observer are attached in
 * onResume and detached in onPause, so row actions are only handled while the fragment is resumed.
 */
package com.calmeto.main.myfile.video;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.database.ContentObserver;
import android.media.MediaMetadataRetriever;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import kotlin.Unit;

import com.syrenor.util.KeyboardUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.BrowserNavigator;
import com.syrenor.spn.music.MusicQueue;
import com.syrenor.spn.music.VideoBean;
import com.bumptech.glide.Glide;
import com.common.unit.AnalyticsReporter;
import com.common.unit.FileUtil;
import com.common.unit.report.ReportPayload.ReportEvent.Segment;
import com.calmeto.main.details.VideoDetailsActiv;
import com.calmeto.main.media.VideoLoader;
import com.calmeto.main.myfile.MediaFileUtils;
import com.calmeto.main.myfile.download.DownloadActionListener;
import com.calmeto.main.myfile.download.adapter.DownloadViewModel;
import com.calmeto.main.myfile.download.adapter.DownloadViewModelFactory;
import com.calmeto.main.share.ShareHelper;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.start.binding.AbstractLocalFileBinding;
import com.calmeto.main.util2.DownloadTaskFactory;
import com.calmeto.main.util2.ResourceUtil;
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

// Lists the local videos and handles the actions on them
public class VideoFragment extends Fragment {
    /**
     * Data binding for the placeholder layout, which holds the recycler, the loading spinner and
     * the empty-state layout; assigned in onCreateView.
     */
    private AbstractLocalFileBinding binding;

    /**
     * True while a background query runs; sortVideos drops a new query then unless omitLoading is
     * set, and queryVideos clears it after posting its result.
     */
    private boolean isLoading = false;

    private VideoListAdapter adapter;

    /**
     * Fragment-side copy of the list last shown; onSortChanged sorts a copy of it, and
     * onItemChecked compares the selection size with its size.
     */
    private List<VideoBean> videoList = new ArrayList<>();
    /**
     * Current multi-selection; the adapter is handed this same list, and it is published to
     * downloadingItems after each change.
     */
    private List<DownloadItemData> selectedItems = new ArrayList<>();
    /**
     * Holds the clone built by the last confirmRename, which is used to redraw the renamed row.
     */
    private DownloadItemData downloadItemData = new DownloadItemData();
    private DownloadViewModel downloadViewModel;

    RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    private MediaStoreObserver mediaStoreObserver;

    /**
     * True only between onResume and onPause; onSelectAllChanged drops select-all changes that
     * arrive while it is false.
     */
    private boolean isResume = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_my_file_place_holder, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Callbacks run on the main looper; the observer is only registered in onResume.
        mediaStoreObserver = new MediaStoreObserver(new Handler(Looper.getMainLooper()));

        // setupRecyclerView
        adapter = new VideoListAdapter();
        binding.placeholderRecycler.setAdapter(adapter);
        binding.placeholderRecycler.setRecycledViewPool(viewPool);
        // Glide requests are paused while the list is dragged or settling and resumed once it is
        // idle, so thumbnail loads wait until scrolling stops.
        binding.placeholderRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        Glide.with(DvbApplication.getInstance()).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Glide.with(DvbApplication.getInstance()).pauseRequests();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Turns off change animations, so updateItem after a rename redraws the row without the
        // default cross-fade.
        setChangeAnimFalse(binding.placeholderRecycler);

        // setupViewModel
        DownloadViewModelFactory viewModelFactory = DownloadTaskFactory.getDownloadTask(getContext());
        // Scoped to the activity rather than the fragment, so every fragment of the same activity
        // shares these LiveData fields.
        downloadViewModel = new ViewModelProvider(requireActivity(), viewModelFactory).get(DownloadViewModel.class);
        // Every list posted to musicItems, whether by queryVideos or by onSortChanged, ends up in
        // updateVideoList.
        downloadViewModel.musicItems.observe(getViewLifecycleOwner(), videos -> updateVideoList(videos));
        downloadViewModel.selectionMode.observe(getViewLifecycleOwner(), selectionMode -> onSelectModeChanged(selectionMode));
        downloadViewModel.allSelected.observe(getViewLifecycleOwner(), allSelected -> onSelectAllChanged(allSelected));
        downloadViewModel.sortField.observe(getViewLifecycleOwner(), sortType -> onSortChanged(sortType));

        // First load uses the saved sort key, or add_time if none is stored; omitLoading true
        // queues the query even if one is running.
        sortVideos(Prefs.getString("video_fragment_sort_type", "add_time"), true);
    }

    /**
     * Replaces videoList with the incoming list and hides the spinner. It then shows either the
     * recycler or the empty-state layout, hands the list to the adapter and passes it on to
     * MusicQueue.postVideoAudios.
     */
    private void updateVideoList(List videos) {
        videoList.clear();
        videoList.addAll(videos);

        if (videos.size() > 0) {
            binding.loadingProgress.setVisibility(View.GONE);
            binding.placeholderRecycler.setVisibility(View.VISIBLE);
            binding.noFileLayout.setVisibility(View.GONE);
        }else{
            binding.loadingProgress.setVisibility(View.GONE);
            binding.noFileLayout.setVisibility(View.VISIBLE);
            binding.placeholderRecycler.setVisibility(View.GONE);
        }

        this.adapter.setItems(videos);
        MusicQueue.INSTANCE.postVideoAudios(videos);
    }

    private void onSelectModeChanged(Boolean selectionMode){
        // Leaving selection mode empties selectedItems and publishes the empty list before the
        // adapter switches mode.
        if (!selectionMode) {
            selectedItems.clear();
            downloadViewModel.downloadingItems.setValue(selectedItems);
        }
        this.adapter.setSelectionMode(selectionMode);
    }

    /**
     * Rebuilds selectedItems from the adapter's items. Select-all converts each item to
     * DownloadItemData, and deselect leaves the list empty. Either way, the result goes to the
     * adapter and to downloadingItems.
     */
    private void onSelectAllChanged(Boolean allSelected) {
        if (!isResume) {
            return;
        }
        selectedItems.clear();
        if (allSelected) {
            List<VideoBean> medias = this.adapter.getItems();
            if (medias != null && medias.size() > 0) {
                // The adapter gets the same list reference before and after filling, so it ends up
                // holding the filled list.
                this.adapter.setSelectedItems(selectedItems);
                for (int i = 0; i < medias.size(); i++) {
                    VideoBean mediaItem = medias.get(i);
                    // Records each row index before conversion; the third row gets 2.
                    mediaItem.setLayoutPosition(i);
                    selectedItems.add(mediaItem.convertToDownloadItemData());
                }
                this.adapter.setSelectedItems(selectedItems);
            }
        } else {
            this.adapter.setSelectedItems(selectedItems);
        }
        downloadViewModel.downloadingItems.setValue(selectedItems);
    }

    /**
     * Sorts a copy of videoList by the key read from Prefs, not by the sortType argument, and
     * posts it back to musicItems, which re-enters updateVideoList. An empty list is left
     * untouched.
     */
    private void onSortChanged(String sortType) {
        List<VideoBean> medias = new ArrayList<>(videoList);
        if (!medias.isEmpty()) {
            String newSortType = Prefs.getString("video_fragment_sort_type", "add_time");
            VideoLoader.sortVideos(medias, newSortType);
            downloadViewModel.musicItems.setValue(medias);
        }
    }

    public VideoListAdapter getVideoAdapter() {
        return this.adapter;
    }

    private void setResume(boolean value) {
        this.isResume = value;
    }

    @Override
    public void onResume() {
        super.onResume();
        setResume(true);
        // Reattaches the row listener that onPause removed.
        setItemListener(true);
        // Registered on every resume and unregistered in onPause.
        this.getContext().getContentResolver().registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaStoreObserver);
        // Forces a new query on each resume, even if one is running, so files added or removed
        // while paused appear.
        sortVideos(Prefs.getString("video_fragment_sort_type", "add_time"), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setResume(false);
        setItemListener(false);
        getContext().getContentResolver().unregisterContentObserver(mediaStoreObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Queues queryVideos on ThreadPools' serial executor. With omitLoading false, a call made
     * while isLoading is true is dropped; with true it is always queued.
     */
    public void sortVideos(String sortType, boolean omitLoading) {
        if (!isLoading || omitLoading) {
            ThreadPools.executeSerial(() -> queryVideos(sortType));
        }
    }

    /**
     * Runs on the worker thread, so the result is delivered with postValue; isLoading is cleared
     * only when the view model is there to receive it.
     */
    private void queryVideos(String sortType) {
        isLoading = true;
        List medias = VideoLoader.getInstance().queryVideos(BaseApplication.getInstance(), sortType);
        if (downloadViewModel != null && downloadViewModel.musicItems != null) {
            downloadViewModel.musicItems.postValue(medias);
            isLoading = false;
        }
    }

    /**
     * With set true, installs a listener that handles row taps, checkbox changes, long presses and
     * overflow-menu choices; with false, removes it. Does nothing if the adapter does not exist
     * yet.
     */
    public void setItemListener(boolean set) {
        Log.d("VideoFragment", "setOnChildChangeListener: " + set);

        if (adapter == null) return;

        if (set) {
            this.adapter.setItemListener(new DownloadActionListener() {
                @Override
                public void onItemClick(View v, DownloadItemData downloadItemData) {
                    // A tap on the row body first checks the file. If it is missing, NotFileDialog
                    // offers to drop the item; otherwise the orientation is worked out and the
                    // details screen opens.
                    if (v.getId() == R.id.download_root) {
                        trackEvent("dl_FileList_video_play");
                        reportFileEvent(downloadItemData, "sd_files_file_click");

                        String absPath = downloadItemData.getFileAbsName();
                        if (!new File(absPath).exists()) {
                            final NotFileDialog dialog = new NotFileDialog(v.getContext());
                            dialog.setConfirmListener(() -> deleteItem(downloadItemData));
                            dialog.show();
                        } else {
                            // Landscape is the default whenever metadata cannot be read.
                            boolean isLandscape = true;
                            File videoFile = new File(downloadItemData.getFileAbsName());
                            if (videoFile.exists()) {
                                MediaMetadataRetriever retr = new MediaMetadataRetriever();
                                try {
                                    retr.setDataSource(videoFile.getPath());
                                    String rotation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                    String width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                    String height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                    // A rotation of 90 or 270 swaps the stored dimensions. For
                                    // example, width 1080 and height 1920 with rotation 90 display
                                    // as 1920x1080, and 1080 <= 1920 gives landscape.
                                    if (rotation.equals("90") || rotation.equals("270")) {
                                        isLandscape = Integer.parseInt(width) <= Integer.parseInt(height);
                                    } else {
                                        isLandscape = Integer.parseInt(width) >= Integer.parseInt(height);
                                    }
                                } catch (Exception ignore) {
                                    ignore.printStackTrace();
                                } finally {
                                    // release is guarded on its own, so a failure there does not
                                    // escape the click handler.
                                    try {
                                        retr.release();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The play queue is set before the details screen starts with the
                            // orientation found above.
                            MusicQueue.INSTANCE.replacePlayQueue(MusicQueue.INSTANCE.getVideoAudios());
                            VideoDetailsActiv.start(requireContext(), downloadItemData, isLandscape);
                        }
                    }
                    // Checked separately from the row-body branch; the action button shares the
                    // item, then logs it.
                    if (v.getId() == R.id.download_action) {
                        ShareHelper.getInstance().share(requireContext(), VideoFragment.this, downloadItemData);
                        trackEvent("dl_FileList_share");
                        reportFileEvent(downloadItemData, "sd_files_share_click");
                    }
                }

                @Override
                public void onItemChecked(boolean isChecked, DownloadItemData downloadItemData) {
                    if (isChecked) {
                        if (!selectedItems.contains(downloadItemData)) {
                            selectedItems.add(downloadItemData);
                        }
                    } else {
                        if (selectedItems.contains(downloadItemData)) {
                            selectedItems.remove(downloadItemData);
                        }
                    }

                    downloadViewModel.downloadingItems.setValue(selectedItems);

                    if (selectedItems.size() == videoList.size()) {
                        downloadViewModel.hasSelection.setValue(true);
                    }

                    if (selectedItems.size() == videoList.size() - 1) {
                        downloadViewModel.hasSelection.setValue(false);
                    }
                }

                @Override
                public void onItemLongClick(View v, DownloadItemData downloadItemData) {
                    selectedItems.clear();
                    selectedItems.add(downloadItemData);
                    adapter.setSelectedList(VideoFragment.this.selectedItems);
                    downloadViewModel.selectionMode.setValue(true);
                }

                @Override
                public void onMoreClick(PopupMenu popupMenu, DownloadItemData downloadItemData) {
                    // Binds this row's item into the handler of the popup that was passed in.
                    popupMenu.setOnMenuItemClickListener(item -> onMenuItemSelected(downloadItemData, item));
                }

                // Dispatches on the menu id. add_to_private removes the row at once, while
                // delete_file defers to the dialog. Always returns false.
                private boolean onMenuItemSelected(DownloadItemData downloadItemData, MenuItem item) {
                    boolean isCanceled = false;
                    switch (item.getItemId()) {
                        case R.id.add_to_private:
                            downloadViewModel.retryDownload(downloadItemData);
                            adapter.removeItem(downloadItemData.getChildPosition());
                            break;
                        case R.id.rename:
                            showRenameDialog(downloadItemData);
                            trackEvent("dl_FileList_rename_click");
                            break;
                        case R.id.add_to_play_list:
                            AnalyticsReporter.logEventWithParam("dl_FileList_playlist_add_click", "from", "videos");
                            downloadViewModel.resumeDownload(downloadItemData);
                            Toast.makeText(requireContext(), R.string.added_to_playlist, Toast.LENGTH_SHORT).show();
                            break;
                        case R.id.delete_file:
                            trackEvent("dl_FileList_deletefile_click");
                            reportFileEvent(downloadItemData, "sd_files_delete_click");
                            // The boolean from the dialog's confirm callback decides the path
                            // taken in confirmDelete.
                            DeleteFileDialog deleteFileDialog = new DeleteFileDialog(getContext(), true);
                            deleteFileDialog.setOnConfirmListener(checked -> confirmDelete(downloadItemData, checked));
                            deleteFileDialog.show();
                            break;
                        case R.id.go_to_website:
                            BrowserNavigator.INSTANCE.openUrl(DvbApplication.getInstance(), downloadItemData.getSrcUrl());
                            break;
                        case R.id.share_file:
                            ShareHelper.getInstance().share(requireContext(), VideoFragment.this, downloadItemData);
                            break;
                        default:
                            break;
                    }
                    return isCanceled; // true: no more process
                }

                // With checked true, deletes the MediaStore entry whose URI string is in getCaller
                // and calls pauseDownload. With false, calls retryDownload and shows the
                // add-to-private toast. Both paths remove the row at the item's child position.
                private void confirmDelete(DownloadItemData downloadItemData, boolean checked) {
                    if (checked) {
                        MediaFileUtils.deleteUri(Uri.parse(downloadItemData.getCaller()));
                        downloadViewModel.pauseDownload(downloadItemData);
                    } else {
                        downloadViewModel.retryDownload(downloadItemData);
                        Toast.makeText(getContext(), ResourceUtil.getString(R.string.add_to_private_toast), Toast.LENGTH_SHORT).show();
                    }
                    adapter.removeItem(downloadItemData.getChildPosition());
                }

                // Used when the file is already gone from disk, so only the view model call and
                // the row removal remain.
                private void deleteItem(DownloadItemData item) {
                    downloadViewModel.pauseDownload(item);
                    adapter.removeItem(item.getChildPosition());
                }
            });
        } else {
            this.adapter.setItemListener(null);
        }
    }

    //region Rename
    private void showRenameDialog(DownloadItemData downloadItemData) {
        // A one-element array, so the TextWatcher and click lambdas can share the current text. It
        // starts as the full title with its extension; if the user saves without typing,
        // confirmRename sees a name that already ends with the extension.
        final String[] name = {downloadItemData.getTitle()};
        Dialog dialog = new Dialog(requireContext(), R.style.dialog);
        dialog.setCancelable(false);
        @SuppressLint({"InflateParams", "ResourceType"}) View textEntryView = getLayoutInflater().inflate(R.layout.dialog_rename, null);
        dialog.setContentView(textEntryView);
        TextInputEditText editView = textEntryView.findViewById(R.id.rename_edit_filed);
        TextView cancel = textEntryView.findViewById(R.id.rename_cancel);
        TextView save = textEntryView.findViewById(R.id.rename_save);
        ImageView clear = textEntryView.findViewById(R.id.clear_name);
        // Pre-fills the name without its extension and selects all of it, so typing replaces it;
        // confirmRename adds the extension back.
        editView.setText(MediaFileUtils.stripExtension(name[0]));
        editView.selectAll();
        editView.requestFocus();
        editView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps name[0] in step with every edit, including the empty text set by
                // clearNameInput.
                name[0] = String.valueOf(s);
            }
        });
        clear.setOnClickListener(v -> clearNameInput(editView, v));
        cancel.setOnClickListener(v -> cancelRename(editView, dialog, v));
        save.setOnClickListener(v -> confirmRename(name, downloadItemData, save, editView, dialog, v));
        Window window = dialog.getWindow();
        if (window != null) {
            // Asks for the soft keyboard to appear together with the dialog.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    private static void clearNameInput(TextInputEditText editView, View v) {
        editView.setText("");
    }

    private static void cancelRename(TextInputEditText editView, Dialog dialog, View v) {
        KeyboardUtils.hideKeyboard(editView);
        dialog.cancel();
    }

    /**
     * Checks the typed name for blankness, then length, then allowed characters. On the first
     * failure it shows the matching toast and leaves the dialog open. Otherwise it builds the
     * target name and rejects it if that file already exists in the same folder. Then it starts
     * the rename, closes the dialog and redraws the row without waiting for the result code.
     */
    private void confirmRename(String[] name, DownloadItemData downloadItemData, TextView save, TextInputEditText editView, Dialog dialog, View v) {
        String sDisplayName = name[0];
        if (MediaFileUtils.isBlankFileName(sDisplayName)) {
            Toast.makeText(requireContext(), R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!MediaFileUtils.isNameWithinLength(sDisplayName)) {
            Toast.makeText(requireContext(), R.string.rename_failed_403, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!MediaFileUtils.isValidFileName(sDisplayName)) {
            Toast.makeText(requireContext(), R.string.rename_failed_402, Toast.LENGTH_SHORT).show();
            return;
        }
        String targetFileName = sDisplayName;
        // The original extension is appended unless the name already ends with it: "clip.final"
        // for "a.mp4" gives "clip.final.mp4", and "clip" gives "clip.mp4".
        String extension = MediaFileUtils.getExtensionWithDot(downloadItemData.getTitle());
        if (!targetFileName.endsWith(extension)) {
            targetFileName = targetFileName + extension;
        }
        // For example, parent /sdcard/Movies and target clip.mp4 give /sdcard/Movies/clip.mp4.
        String sAbsName = downloadItemData.getParentFolder() + File.separator + targetFileName;
        if (MediaFileUtils.isFileExists(sAbsName)) {
            Toast.makeText(requireContext(), R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the clone gets the new title, so rename still receives the item with its old title;
        // the child position is copied explicitly.
        this.downloadItemData = downloadItemData.cloneItem();
        this.downloadItemData.setTitle(targetFileName);
        this.downloadItemData.setChildPosition(downloadItemData.getChildPosition());
        downloadViewModel.rename(downloadItemData, targetFileName, renameCode -> onRenameResult(save, renameCode));
        KeyboardUtils.hideKeyboard(editView);
        dialog.dismiss();
        adapter.updateItem(this.downloadItemData.getChildPosition(), toMediaItem(this.downloadItemData));
    }

    /**
     * The result may arrive off the UI thread, so the toast is posted to the main thread.
     */
    private Unit onRenameResult(TextView view, Integer code) {
        MainHandler.getInstance().post(() -> showRenameResult(code));
        return null;
    }

    private void showRenameResult(Integer code) {
        // Only 400 and 401 count as failures; 200 and any other code show the success toast.
        switch (code) {
            case 400:
                Toast.makeText(requireContext(), R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
                break;
            case 401:
                Toast.makeText(requireContext(), R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
                break;
            case 200:
            default:
                Toast.makeText(requireContext(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void setChangeAnimFalse(RecyclerView recyclerView) {
        // The default animator, DefaultItemAnimator, is a SimpleItemAnimator, so the cast holds
        // unless another animator was set.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
    }
    //endregion

    /**
     * Check if data change in MediaStore
     */
    class MediaStoreObserver extends ContentObserver {
        public MediaStoreObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards the one-argument callback to the two-argument form with a null URI.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
        }
    }

    /**
     * Builds the bean for the renamed row from the clone. The caller string becomes the content
     * URI and the child position becomes the layout position. The last-modified time is set to now
     * rather than read from the file.
     */
    private VideoBean toMediaItem(DownloadItemData item){
        VideoBean bean = new VideoBean();
        bean.setParentFolder(item.getParentFolder());
        bean.setDisplayName(item.getTitle());
        bean.setContentUri(Uri.parse(item.getCaller()));
        bean.setLayoutPosition(item.getChildPosition());
        bean.setDuration(item.getDuration());
        bean.setSize(item.getTotalBytes());
        bean.setLastModified(System.currentTimeMillis());
        return bean;
    }

    /**
     * Every event sent through this method carries type=video and from=videos.
     */
    private void trackEvent(String event) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "video");
        params.put("from", "videos");
        AnalyticsReporter.logEventWithParams(event, params);
    }

    /**
     * Sends a segment with action video and the file name taken from the item's absolute path.
     */
    private void reportFileEvent(DownloadItemData downloadItemData, String eventName) {
        Segment segment = new Segment();
        segment.setAction("video");
        segment.setTitle(FileUtil.getFileName(downloadItemData.getFileAbsName()));
        AnalyticsFacade.registerListener(eventName, segment);
    }
}
