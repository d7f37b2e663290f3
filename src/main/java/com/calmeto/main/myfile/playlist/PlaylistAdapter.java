/*
 * Displays the playlist's downloaded files in a RecyclerView and tracks a multi-selection over
 * them. The fragment passes each new list to updateItems, which diffs it against the current rows
 * and dispatches only the changes. Each ItemHolder binds one item, looks up its cover, duration
 * and size, and routes clicks, long clicks, checkbox changes and the throttled more button to the
 * DownloadActionListener. When the caller hands over its own list through setSelectedItems or
 * updateSelectedItems, selectedItems is shared, so checkbox changes made here and in the listener
 * edit one list; setSelectionMode(false) empties that list and rebinds every row.
 */
package com.calmeto.main.myfile.playlist;

import io.reactivex.functions.Consumer;
import com.jakewharton.rxbinding3.view.RxView;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;

import com.syrenor.util.FormatUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.download.ui.helper.FileTypeHelper;
import com.syrenor.videoplayer.util.TimeFormatter;
import com.bumptech.glide.Glide;
import com.common.unit.AnalyticsReporter;
import com.calmeto.main.myfile.MediaFileUtils;
import com.calmeto.main.myfile.download.DownloadActionListener;
import com.calmeto.main.myfile.download.adapter.DownloadDiffCallback;
import com.calmeto.main.start.binding.AbstractVideoItemBinding;

import free.speedvpn.video.downloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import us.zaltemex.common.cache.Prefs;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemHolder> {
    private static final String TAG = PlaylistAdapter.class.getSimpleName();

    private List<DownloadItemData> playlistItems;
    /**
     * Replaced by reference in setSelectedItems and updateSelectedItems, so after either call it
     * is the caller's list, and additions or removals here are visible to the caller.
     */
    private List<DownloadItemData> selectedItems = new ArrayList<>();
    /**
     * Maps each item id to its progress plus its title hash, as of the previous updateItems call,
     * and is handed to DownloadDiffCallback together with the old and new lists.
     */
    private Map<Long, Integer> hashes = new HashMap<>();
    private LayoutInflater inflater;

    private DownloadActionListener actionListener;
    /**
     * Read by every bind: when true, rows show the checkbox and hide the two action images, and
     * taps toggle the checkbox instead of opening the item.
     */
    private boolean selectionMode;

    public PlaylistAdapter(List<DownloadItemData> playlistItems) {
        this.playlistItems = playlistItems;
    }

    public void setActionListener(DownloadActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Swaps in the selection and rebinds all rows so that every checkbox and mask matches it; the
     * select-all path uses this.
     */
    public void updateSelectedItems(List<DownloadItemData> items) {
        selectedItems = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Created once from the first parent's context and reused for every later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        AbstractVideoItemBinding binding = DataBindingUtil.inflate(inflater, R.layout.rc_item_downloaded, parent, false);
        return new ItemHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        holder.bind(playlistItems.get(position));
    }

    @Override
    public int getItemCount() {
        return playlistItems.size();
    }

    public void updateItems(List<DownloadItemData> newItems) {
        // The diff is computed before the list is replaced, because the callback compares the old
        // contents with newItems.
        DiffUtil.DiffResult downloadResult = DiffUtil.calculateDiff(new DownloadDiffCallback(hashes, playlistItems, newItems, "Playlist"));
        playlistItems.clear();
        playlistItems.addAll(newItems);
        // Rebuilt from newItems only after the diff has run, so the next call compares against
        // these values. For example, a row whose progress changes from 40 to 100 gets a different
        // stored value.
        hashes.clear();
        for (DownloadItemData data : newItems) {
            hashes.put(data.getId(), data.getProgress() + data.getTitle().hashCode());
        }
        downloadResult.dispatchUpdatesTo(this);
    }

    /**
     * Does not redraw anything; the long-click path follows it with a selection-mode change, and
     * that change rebinds the rows.
     */
    public void setSelectedItems(List<DownloadItemData> items) {
        selectedItems = items;
    }

    /**
     * Leaving selection mode clears the shared list in place rather than replacing it, so the
     * caller's list empties too; then every row is rebound.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!selectionMode) {
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Builds and shows the item menu, then hides share, add-to-playlist, convert, delete and
     * open-with. Go-to-website stays visible only when the source URL is non-empty; the other
     * entries keep their inflated visibility.
     */
    private PopupMenu createPopupMenu(View view, DownloadItemData item) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.download_item_edit_menu, popupMenu.getMenu());
        popupMenu.show();

        MenuItem shareMenu = popupMenu.getMenu().findItem(R.id.share_file);
        shareMenu.setVisible(false);

        MenuItem addToPlayMenu = popupMenu.getMenu().findItem(R.id.add_to_play_list);
        addToPlayMenu.setVisible(false);

        MenuItem convertToAudio = popupMenu.getMenu().findItem(R.id.convert_to_audio);
        convertToAudio.setVisible(false);

        MenuItem goToWebsite = popupMenu.getMenu().findItem(R.id.go_to_website);
        goToWebsite.setVisible(!item.getSrcUrl().isEmpty());

        MenuItem deleteFile = popupMenu.getMenu().findItem(R.id.delete_file);
        deleteFile.setVisible(false);

        MenuItem openWith = popupMenu.getMenu().findItem(R.id.open_with);
        openWith.setVisible(false);


        return popupMenu;
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        AbstractVideoItemBinding binding;

        public ItemHolder(AbstractVideoItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(DownloadItemData item) {
            // Records the row's current layout position on the item itself.
            item.setChildPosition(this.getLayoutPosition());

            binding.setItem(item);
            binding.setClickHandler(clickListener);
            binding.itemLayout.setOnLongClickListener(longClickListener);

            // Applies the pending data-binding expressions now, so the direct view writes below
            // come after them.
            binding.executePendingBindings();
            // Subscribes a new click stream on the more button at every bind, attached to whatever
            // item the binding holds at click time.
            setupMoreMenu();
            binding.nameText.setText(item.getTitle());
            loadThumbnail(binding.thumbImage, item);
            binding.formatImage.setVisibility(View.GONE);
            setDuration(binding.durationText, item);
            setSizeInfo(binding.sizeText, item);
            binding.primaryImage.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            binding.secondaryImage.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            binding.selectBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // The checkbox mirrors selectedItems. The holder listener is detached while the state
            // is restored, so binding reports no check change.
            binding.selectBox.setOnCheckedChangeListener(null);
            binding.selectBox.setChecked(selectedItems.contains(item));
            binding.selectBox.setOnCheckedChangeListener(checkedListener);
            // The dim mask appears only for selected rows while selection mode is on.
            binding.itemMask.setVisibility(selectionMode && selectedItems.contains(item) ? View.VISIBLE : View.GONE);
            binding.redDotImage.setVisibility(View.GONE);
        }

        // The more button opens the item menu; repeated clicks within 300 ms are ignored
        private void setupMoreMenu() {
            RxView.clicks(binding.secondaryImage)
                .throttleFirst(300L, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit o) {
                        onMoreClicked(o);
                    }

                    public void onMoreClicked(Unit unit) {
                        // The menu is created and shown first, then the click is logged. After
                        // that it is handed to the listener, which attaches the item handlers;
                        // with no listener the menu shows but has no handler.
                        PopupMenu popupMenu = createPopupMenu(binding.secondaryImage, binding.getItem());
                        Map<String, String> params = new HashMap<>();
                        params.put("type", "video");
                        params.put("from", "playlist");
                        AnalyticsReporter.logEventWithParams("dl_FileList_more_click", params);
                        if (actionListener != null) {
                            DownloadItemData item = binding.getItem();
                            actionListener.onMoreClick(popupMenu, item);
                        }
                    }
                });
        }

        /**
         * Uses the item's file path as the image source unless the download facade finds a
         * matching record with a non-empty cover; Glide shows the placeholder while loading.
         */
        private void loadThumbnail(ImageView thumbImage, DownloadItemData item) {
            String dbThumb = item.getFileAbsName();

            DownloadFileFacade instance = DownloadFileFacade.Companion.getInstance();
            DownloadItemData findData = instance.findByFilePath(item);
            if (findData != null && !TextUtils.isEmpty(findData.getCover())) {
                dbThumb = findData.getCover();
            }
            Glide
                .with(thumbImage.getContext())
                .load(dbThumb)
                .placeholder(R.drawable.placeholder_video_thumb)
                .into(thumbImage);
        }

        /**
         * Starts from the stored duration. Only when the file is video or audio, the stored value
         * is zero or less, and the file exists does it read the duration from the file's metadata.
         * Any failure leaves the value unchanged, and a duration that is still not positive hides
         * the text.
         */
        private void setDuration(TextView durationText, DownloadItemData item) {
            int duration = item.getDuration();
            if ((FileTypeHelper.instance.isVideo(item.getFileAbsName()) || FileTypeHelper.instance.isAudio(item.getFileAbsName())) && duration <= 0) {
                File file = new File(item.getFileAbsName());
                if (file.exists()) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(file.getPath());

                        //get duration
                        duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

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
            }

            if (duration > 0) {
                if (durationText.getVisibility() == View.GONE) {
                    durationText.setVisibility(View.VISIBLE);
                }
                durationText.setText(TimeFormatter.formatDuration(duration));
            } else {
                durationText.setVisibility(View.GONE);
            }
        }
        /**
         * Joins the compact size and the title's extension. Size text S with extension mp4 shows
         * "S | mp4". Only an extension shows just the extension, only a size shows just the size,
         * neither shows an empty string, and a null item shows an empty string.
         */
        private void setSizeInfo(TextView infoText, DownloadItemData item) {
            String info = "";
            if (item != null) {
                info = FormatUtils.formatSizeCompact(item.getTotalBytes());
                String ext = MediaFileUtils.getExtension(item.getTitle());

                if (TextUtils.isEmpty(info) && !TextUtils.isEmpty(ext)) {
                    info = ext;
                } else if (!TextUtils.isEmpty(info) && TextUtils.isEmpty(ext)) {
                }
                else if (!TextUtils.isEmpty(info) && !TextUtils.isEmpty(ext)){
                    info += " | " + ext;

                } else {
                    info = "";
                }
            }

            infoText.setText(info);
        }

        /**
         * A row tap in selection mode flips the checkbox, which runs checkedListener. Outside
         * selection mode it forwards to the listener and stores a per-item clicked flag under the
         * item id, even when no listener is set. The action button always forwards.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadItemData item = binding.getItem();

                switch (view.getId()) {
                    case R.id.download_root:
                        if (selectionMode) {
                            binding.selectBox.setChecked(!binding.selectBox.isChecked());
                        } else {
                            if (actionListener != null) {
                                actionListener.onItemClick(view, binding.getItem());
                            }

                            Prefs.putBoolean("mmkv_key_item_clicked" + item.getId(), true);
                        }
                        break;
                    case R.id.download_action:
                        if (actionListener != null) {
                            actionListener.onItemClick(view, item);
                        }
                        break;
                }
            }
        };

        /**
         * Outside selection mode the long press is consumed and forwarded, which lets the fragment
         * enter selection. Inside selection mode it returns false, so the press is not consumed.
         */
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DownloadItemData item = binding.getItem();
                if (!selectionMode) {
                    if (actionListener != null) {
                        actionListener.onItemLongClick(v, item);
                    }
                    return true;
                }
                return false;
            }
        };

        /**
         * Keeps the mask and selectedItems in step with the checkbox, then reports the change. The
         * contains checks stop the item from being added twice, even when the listener also edits
         * the same list.
         */
        CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DownloadItemData item = binding.getItem();
                binding.itemMask.setVisibility(b ? View.VISIBLE : View.GONE);
                if (b) {
                    if (!selectedItems.contains(item)) {
                        selectedItems.add(item);
                    }

                } else {
                    if (selectedItems.contains(item)) {
                        selectedItems.remove(item);
                    }
                }
                if (actionListener != null) {
                    actionListener.onItemChecked(b, item);
                }
            }
        };
    }
}
