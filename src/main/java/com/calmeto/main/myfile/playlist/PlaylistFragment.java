/*
 * Shows the downloaded playlist and lets the user play, share, rename, select items or open an
 * item's source page. The activity-scoped DownloadViewModel supplies the completed list;
 * showPlaylist copies it into playlistItems and hands it to PlaylistAdapter. The view model's
 * selectionMode and allSelected values drive the adapter's selection state, and the fragment
 * publishes the current selection back through downloadingItems and hasSelection. The adapter's
 * action listener is installed in onResume and removed in onPause, so row actions are handled only
 * while the fragment is resumed. onResume also asks the download facade to query the playlist in
 * the stored sort order.
 */
package com.calmeto.main.myfile.playlist;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import us.zaltemex.common.cache.MainHandler;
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
import com.syrenor.process.BrowserNavigator;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.music.MusicQueue;
import com.bumptech.glide.Glide;
import com.common.unit.AnalyticsReporter;
import com.calmeto.main.details.VideoDetailsActiv;
import com.calmeto.main.myfile.MediaFileUtils;
import com.calmeto.main.myfile.download.DownloadActionListener;
import com.calmeto.main.myfile.download.adapter.DownloadViewModel;
import com.calmeto.main.myfile.download.adapter.DownloadViewModelFactory;
import com.calmeto.main.share.ShareHelper;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.start.binding.AbstractLocalFileBinding;
import com.calmeto.main.util2.DownloadTaskFactory;
import com.calmeto.main.view.password.NotFileDialog;
import com.google.android.material.textfield.TextInputEditText;

import free.speedvpn.video.downloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.zaltemex.common.cache.Prefs;

public class PlaylistFragment extends Fragment {
    private AbstractLocalFileBinding binding;
    private DownloadViewModel viewModel;
    private PlaylistAdapter adapter;

    /**
     * The fragment's copy of the latest non-empty completed list; its size is compared with the
     * selection count in onItemChecked.
     */
    private List<DownloadItemData> playlistItems = new ArrayList<>();
    /**
     * Handed to the adapter by reference, so the adapter's checkbox listener and this fragment's
     * handlers edit the same list.
     */
    private List<DownloadItemData> selectedItems = new ArrayList<>();
    /**
     * True only between onResume and onPause; select-all changes that arrive while it is false are
     * ignored.
     */
    private boolean isResumed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_my_file_place_holder, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.loadingProgress.setVisibility(View.GONE);

        // The adapter gets its own empty list rather than playlistItems. updateItems clears the
        // adapter's list before copying newItems, and newItems is playlistItems, so sharing one
        // list would empty the input.
        adapter = new PlaylistAdapter(new ArrayList<>());
        binding.placeholderRecycler.setAdapter(adapter);
        // Stops the cross-fade on rows that DiffUtil reports as changed, so a row updates in
        // place.
        setChangeAnimFalse(binding.placeholderRecycler);
        // Image loading is paused while the list scrolls and resumed when it stops
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState){
                    case RecyclerView.SCROLL_STATE_IDLE:
                        Glide.with(DvbApplication.getInstance()).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Glide.with(DvbApplication.getInstance()).pauseRequests();
                        break;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        };
        binding.placeholderRecycler.addOnScrollListener(onScrollListener);

        DownloadViewModelFactory downloadTask = DownloadTaskFactory.getDownloadTask(getContext());
        // Scoping the view model to the activity means every fragment of that activity using this
        // provider gets the same instance and the same selection values.
        viewModel = new ViewModelProvider(requireActivity(), downloadTask).get(DownloadViewModel.class);
        viewModel.getCompletedList().observe(getViewLifecycleOwner(), this::showPlaylist);
        viewModel.selectionMode.observe(getViewLifecycleOwner(), this::onSelectModeChanged);
        viewModel.allSelected.observe(getViewLifecycleOwner(), this::onSelectAllChanged);
    }

    /**
     * A null or empty list shows the no-file layout and hides the list, leaving the adapter's rows
     * as they were. Otherwise the list also becomes the music queue's download audio list before
     * it is diffed into the adapter.
     */
    private void showPlaylist(List list) {
        if (list != null && list.size() > 0) {
            playlistItems.clear();
            playlistItems.addAll(list);
            MusicQueue.INSTANCE.setDownloadAudios(list);
            adapter.updateItems(playlistItems);
            binding.placeholderRecycler.setVisibility(View.VISIBLE);
            binding.noFileLayout.setVisibility(View.GONE);
        } else {
            binding.noFileLayout.setVisibility(View.VISIBLE);
            binding.placeholderRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * Leaving selection mode publishes an empty selection before the adapter clears and redraws
     * its rows.
     */
    private void onSelectModeChanged(Boolean selectionMode) {
        if (!selectionMode) {
            selectedItems.clear();
            viewModel.downloadingItems.setValue(selectedItems);
        }
        adapter.setSelectionMode(selectionMode);
    }

    /**
     * Selecting all copies the whole completed list from the view model, and deselecting leaves
     * the selection empty. Either way the selection is published, and every row is rebound through
     * updateSelectedItems.
     */
    private void onSelectAllChanged(Boolean selected) {
        if (!isResumed) {
            return;
        }
        selectedItems.clear();
        if (selected) {
            selectedItems.addAll(viewModel.getCompletedList().getValue());
        }
        viewModel.downloadingItems.setValue(selectedItems);
        adapter.updateSelectedItems(selectedItems);
    }

    /**
     * 去掉动画效果
     */
    private void setChangeAnimFalse(RecyclerView recyclerView) {
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
    }

    private void setResume(boolean resume) {
        isResumed = resume;
    }

    @Override
    public void onResume() {
        super.onResume();
        setResume(true);
        setChildChangeListener(true);
        DownloadFileFacade instance = DownloadFileFacade.Companion.getInstance();
        // Asks the facade to query the playlist key using the sort order saved in preferences.
        instance.queryByKeyAndOrder(DownloadFileFacade.ListKey.PlayListKey.INSTANCE, getSortType());
    }


    @Override
    public void onPause() {
        super.onPause();
        setResume(false);
        setChildChangeListener(false);
    }

    @NonNull
    private DownloadFileFacade.OrderType getSortType() {
        // Falls back to the add-time order's id when no sort type has been saved.
        int sortType = Prefs.getInt("playlist_fragment_sort_type", DownloadFileFacade.OrderType.AddTimeOrder.INSTANCE.getId());
        return DownloadFileFacade.OrderType.Companion.fromId(sortType);
    }

    /**
     * Nothing happens if the adapter has not been created yet. Disabling sets a null listener, and
     * the adapter checks for null before each call.
     */
    public void setChildChangeListener(boolean enable) {
        Log.d(TAG, "setOnChildChangeListener: " + enable);
        if (adapter == null) {
            return;
        }
        if (enable) {
            adapter.setActionListener(new DownloadActionListener() {
                @Override
                public void onMoreClick(PopupMenu popupMenu, DownloadItemData item) {
                    // Attaches the item's menu handler to the popup that the adapter has already
                    // shown.
                    popupMenu.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(item, menuItem));
                }

                // Rename opens the dialog, and remove calls stopDownload. Share passes the item to
                // ShareHelper, add-to-private calls retryDownload, and go-to-website opens the
                // source. Returning false reports the click as not consumed.
                private boolean onMenuItemSelected(DownloadItemData item, MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.rename:
                            showRenameDialog(item);
                            logEvent("dl_FileList_rename_click");
                            break;
                        case R.id.remove_file:
                            viewModel.stopDownload(item);
                            break;
                         case R.id.share_file:
                            ShareHelper.getInstance().share(requireContext(), PlaylistFragment.this, item);
                            break;
                        case R.id.add_to_private:
                            viewModel.retryDownload(item);
                            break;
                        case R.id.go_to_website:
                            logEvent("dl_FileList_goWeb_click");
                            String srcUrl = item.getSrcUrl();
                            if (srcUrl.startsWith("https://www.youtube.com/watch?v=")) {
                                int startIndex = srcUrl.lastIndexOf("watch?v=") + "watch?v=".length();
                                String youtubeId = srcUrl.substring(startIndex);
                                MusicQueue.INSTANCE.replacePlayQueue(MusicQueue.INSTANCE.getLocalAudios());
                                VideoDetailsActiv.startWithVideoId(requireContext(), null, youtubeId, "", item.getCover(), "");
                            } else {
                                BrowserNavigator.INSTANCE.openUrl(DvbApplication.getInstance(), srcUrl);
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }

                @Override
                public void onItemChecked(boolean isChecked, DownloadItemData item) {
                    if (isChecked) {
                        if (!selectedItems.contains(item)) {
                            selectedItems.add(item);
                        }
                    } else {
                        if (selectedItems.contains(item)) {
                            selectedItems.remove(item);
                        }
                    }
                    viewModel.downloadingItems.setValue(selectedItems);
                    if (selectedItems.size() == playlistItems.size()) {
                        viewModel.hasSelection.setValue(true);
                    }
                    if (selectedItems.size() == playlistItems.size() - 1) {
                        viewModel.hasSelection.setValue(false);
                    }
                }

                @Override
                public void onItemClick(View view, DownloadItemData item) {
                    switch (view.getId()) {
                        case R.id.download_root:
                            logEvent("dl_FileList_video_play");
                            String path = item.getFileAbsName();
                            File file = new File(path);
                            // A file missing from disk opens a dialog whose confirmation removes
                            // the item through stopDownload, and nothing is played.
                            if (!file.exists()) {
                                NotFileDialog notFileDialog = new NotFileDialog(view.getContext());
                                notFileDialog.setConfirmListener(() -> removeMissingFile(item));
                                notFileDialog.show();
                            } else {
                                boolean isLandscape = true;
                                File videoFile = new File(item.getFileAbsName());
                                if (videoFile.exists()) {
                                    //retrieve the video resolution
                                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                    try {
                                        retriever.setDataSource(videoFile.getPath());
                                        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                        String weight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                                        // A rotation of 90 or 270 swaps the axes. A 1080x1920
                                        // video rotated 90 therefore counts as landscape, and an
                                        // unrotated 1920x1080 video also does. Any failure while
                                        // reading, including missing metadata, leaves the default
                                        // of true.
                                        isLandscape = rotation.equals("90") || rotation.equals("270") ? Integer.parseInt(weight) <= Integer.parseInt(height) : Integer.parseInt(weight) >= Integer.parseInt(height);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            retriever.release();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // The play queue is switched to the download audios before the
                                // file opens.
                                MusicQueue.INSTANCE.replacePlayQueue(MusicQueue.INSTANCE.getDownloadAudios());
                                VideoDetailsActiv.startWithFile(requireContext(), item, isLandscape);
                            }
                            break;
                        case R.id.download_action:
                            ShareHelper.getInstance().share(requireContext(), PlaylistFragment.this, item);
                            logEvent("dl_FileList_share");
                            break;
                    }
                }

                private void removeMissingFile(DownloadItemData item) {
                    viewModel.stopDownload(item);
                }

                @Override
                public void onItemLongClick(View view, DownloadItemData item) {
                    selectedItems.clear();
                    selectedItems.add(item);
                    adapter.setSelectedItems(selectedItems);
                    viewModel.selectionMode.setValue(true);
                }
            });
        } else {
            adapter.setActionListener(null);
        }
    }

    private void showRenameDialog(DownloadItemData item) {
        // A one-element array so the text watcher can update the name that the confirm lambda
        // reads later.
        final String[] fileName = {item.getTitle()};
        Dialog dialog = new Dialog(requireContext(), R.style.dialog);
        dialog.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_rename, null);
        dialog.setContentView(view);

        TextInputEditText editText = view.findViewById(R.id.rename_edit_filed);
        TextView cancelButton = view.findViewById(R.id.rename_cancel);
        TextView confirmButton = view.findViewById(R.id.rename_save);
        ImageView clearBtn = view.findViewById(R.id.clear_name);
        // The field shows the title without its extension; confirmRename adds the extension back.
        editText.setText(MediaFileUtils.stripExtension(fileName[0]));
        editText.selectAll();
        editText.requestFocus();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                fileName[0] = String.valueOf(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        clearBtn.setOnClickListener(v -> clearRenameField(editText, v));
        cancelButton.setOnClickListener(v -> cancelRename(editText, dialog, v));
        confirmButton.setOnClickListener(v -> confirmRename(fileName, item, confirmButton, editText, dialog, v));

        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    private static void clearRenameField(TextInputEditText editText, View v) {
        editText.setText("");
    }

    private static void cancelRename(TextInputEditText editText,
                                     Dialog dialog,
                                     View v) {
        KeyboardUtils.hideKeyboard(editText);
        dialog.cancel();
    }

    /**
     * Checks run in order: blank name, then length, then invalid characters, then an existing file
     * of the same name in the item's folder. Each failure shows its own message and keeps the
     * dialog open.
     */
    private void confirmRename(String[] fileName,
                               DownloadItemData item,
                               TextView confirmButton,
                               TextInputEditText editText,
                               Dialog dialog,
                               View v) {
        String newName = fileName[0];
        if (MediaFileUtils.isBlankFileName(newName)) {
            Toast.makeText(requireContext(), R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
        } else if (!MediaFileUtils.isNameWithinLength(newName)) {
            Toast.makeText(requireContext(), R.string.rename_failed_403, Toast.LENGTH_SHORT).show();
        } else if (!MediaFileUtils.isValidFileName(newName)) {
            Toast.makeText(requireContext(), R.string.rename_failed_402, Toast.LENGTH_SHORT).show();
        } else {
            // The original extension is kept: title "clip.mp4" with input "my.video" gives
            // "my.video.mp4".
            String realName = newName;
            String extension = MediaFileUtils.getExtensionWithDot(item.getTitle());
            if (!realName.endsWith(extension)) {
                realName = realName + extension;
            }

            if (MediaFileUtils.isFileExists(item.getParentFolder() + File.separator + realName)) {
                Toast.makeText(requireContext(), R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
            } else {
                // The dialog closes as soon as the rename is requested; the result code is shown
                // later as a toast.
                viewModel.rename(item, realName, resultCode -> requestRenameResult(confirmButton, resultCode));
                KeyboardUtils.hideKeyboard(editText);
                dialog.dismiss();
            }
        }
    }

    /**
     * Posting to the main thread puts the toast on the UI thread, whichever thread delivers the
     * code.
     */
    private Unit requestRenameResult(TextView confirmButton, Integer resultCode) {
        MainHandler.getInstance().post(() -> {
            showRenameResult(resultCode);
        });
        return null;
    }

    /**
     * Code 401 and code 400 show their failure messages; any other code is reported as success.
     */
    private void showRenameResult(Integer resultCode) {
        Log.d(TAG, "showRenameDialog: " + resultCode);
        switch (resultCode) {
            case 401:
                Toast.makeText(requireContext(), R.string.rename_failed_401, Toast.LENGTH_SHORT).show();
                break;
            case 400:
                Toast.makeText(requireContext(), R.string.rename_failed_400, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(requireContext(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Every event from this screen carries type "video" and from "playlist".
     */
    private void logEvent(String event) {
        Map<String, String> params = new HashMap<>();
        params.put("type", "video");
        params.put("from", "playlist");
        AnalyticsReporter.logEventWithParams(event, params);
    }

    private static final String TAG = "PlaylistFragment";
}
