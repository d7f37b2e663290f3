/*
 * Feeds a RecyclerView with download tasks split into two sections: unfinished tasks first, then
 * finished ones, each led by a header row that shows its count. setData sorts the given items into
 * the two lists. getItemViewType maps a position to one of four row kinds and refreshes the
 * section counts, and onBindViewHolder uses those counts to turn a position into an index in the
 * right list. Two inner holder classes bind task rows and forward clicks, long clicks, check
 * changes and throttled more-menu taps to the DownloadActionListener. Selection state lives in
 * selectedItems, which both holders share, and setSelectionMode switches every row between action
 * buttons and check boxes.
 */
package com.calmeto.main.myfile.download.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;

import com.syrenor.util.FormatUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.ui.helper.FileTypeHelper;
import com.syrenor.videoplayer.util.TimeFormatter;
import com.bumptech.glide.Glide;
import com.common.unit.AnalyticsReporter;
import com.common.unit.FileSizeFormatter;
import com.calmeto.main.myfile.MediaFileUtils;
import com.calmeto.main.myfile.download.DownloadActionListener;
import com.calmeto.main.start.binding.AbstractVideoItemBinding;
import com.calmeto.main.start.binding.DownloadItemBindingBase;
import com.calmeto.main.util2.ResourceUtil;
import com.jakewharton.rxbinding3.view.RxView;

import free.speedvpn.video.downloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.pridevex.libretorrent.core.model.data.TorrentInfo;
import org.pridevex.libretorrent.core.model.data.TorrentStateCode;
import us.zaltemex.common.cache.Prefs;

public class DownloadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Every item from the last setData, in the given order. getItemCount adds header rows to its
     * size, so it must stay equal to the two section lists combined; removeItem keeps this by
     * removing from all three lists.
     */
    List<DownloadItemData> allItems = new ArrayList<>();
    /**
     * Items not yet finished, shown in the first section. getDownloadingItems hands out this live
     * list, not a copy.
     */
    List<DownloadItemData> downloadingItems = new ArrayList<>();
    /**
     * Items whose status is succeeded or whose progress equals 1000, shown after the downloading
     * section.
     */
    List<DownloadItemData> downloadedItems = new ArrayList<>();
    private DownloadActionListener actionListener;
    private boolean selectionMode;
    /**
     * The adapter's own copy of the checked items. The check-box listeners add to and remove from
     * it, and rows test membership with contains, so matching relies on DownloadItemData equality.
     */
    private List<DownloadItemData> selectedItems = new ArrayList<>();
    private Map<Long, Integer> positionById = new HashMap<>();
    /**
     * Section sizes and header flags (each flag 1 or 0). getItemViewType recomputes them on each
     * call, and onBindViewHolder and the header texts read them back.
     */
    private int downloadingCount = 0;
    private int downloadedCount = 0;
    private int downloadingHeaderCount = 0;
    private int downloadedHeaderCount = 0;

    /**
     * Told about finished torrents while items are classified.
     */
    private OnFinishListener finishListener;


    /**
     * The context is used only to format torrent speeds; the inflater is taken from the parent
     * view when the first holder is created.
     */
    public DownloadListAdapter(Context context) {
        this.mContext = context;
    }

    public void setActionListener(DownloadActionListener listener) {
        this.actionListener = listener;
    }

    public void setFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }


    /**
     * Returns the live list, so a caller that changes it changes what the adapter holds without
     * any notify call.
     */
    public List<DownloadItemData> getDownloadingItems() {
        return downloadingItems;
    }

    public List<DownloadItemData> getAllItems() {
        return allItems;
    }

    /**
     * Rebuilds all three lists and the selection from the inputs, so old and new items never mix.
     * An item counts as finished when its status is succeeded or its progress equals 1000, the
     * same test createMoreMenu uses. A finished item that is a torrent in FINISHED state is
     * reported to finishListener here, so the listener runs again on every setData while such an
     * item stays in the list.
     */
    private void classifyItems(List<DownloadItemData> items, List<DownloadItemData> selected) {
        downloadingItems.clear();
        downloadedItems.clear();
        selectedItems.clear();
        selectedItems.addAll(selected);
        allItems.clear();
        allItems.addAll(items);
        for (DownloadItemData item : allItems) {
            if (item.getStatus().equals(DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE) || item.getProgress() == 1000) {
                if (item instanceof TorrentInfo) {
                    TorrentInfo torrentInfo = (TorrentInfo) item;
                    if (torrentInfo.getStateCode().equals(TorrentStateCode.FINISHED)) {
                        if (finishListener != null) {
                            finishListener.onFinish(item);
                        }
                    }
                }
                downloadedItems.add(item);
            } else {
                downloadingItems.add(item);
            }
        }
    }


    /**
     * Reclassifies and then rebinds every row. A full refresh is needed because items can move
     * between sections and a header can appear or vanish.
     */
    public void setData(List<DownloadItemData> items, List<DownloadItemData> selected) {
        classifyItems(items, selected);
        notifyDataSetChanged();
    }

    /**
     * Copies the given list, so later changes to the caller's list are not seen. Every row is
     * rebound so that boxes and masks match the new selection.
     */
    public void setSelectedItems(List<DownloadItemData> selected) {
        selectedItems.clear();
        selectedItems.addAll(selected);
        notifyDataSetChanged();
    }

    /**
     * Leaving selection mode drops all checked items before rebinding, so entering it again starts
     * with nothing checked.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if(!selectionMode){
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the item from its section as well and rebinds all rows, since a section header may
     * disappear with it.
     */
    public void removeItem(DownloadItemData item) {
        // List.remove drops only the first equal element in each list; getItemCount and the
        // section counts follow from the new list sizes.
        getAllItems().remove(item);
        downloadingItems.remove(item);
        downloadedItems.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Builds the per-item menu for the more button and returns it already shown. Share, add to
     * playlist, convert to audio and remove are always hidden. Add to private needs a finished
     * video. Rename needs a finished item whose path is an existing regular file. Open with needs
     * a finished item that is not a torrent, a video or audio. Go to website needs a non-empty
     * source URL.
     */
    private PopupMenu createMoreMenu(View view, DownloadItemData item) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        boolean downloaded = item.getStatus().equals(DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE) || item.getProgress() == 1000;

        boolean isVideo = FileTypeHelper.instance.isVideo(item.getFileAbsName());
        popupMenu.getMenuInflater().inflate(R.menu.download_item_edit_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.getMenu().findItem(R.id.share_file).setVisible(false);
        popupMenu.getMenu().findItem(R.id.add_to_private).setVisible(downloaded && FileTypeHelper.instance.isVideo(item.getFileAbsName()));
        popupMenu.getMenu().findItem(R.id.add_to_play_list).setVisible(false);
        popupMenu.getMenu().findItem(R.id.convert_to_audio).setVisible(false);
        popupMenu.getMenu().findItem(R.id.rename).setVisible(downloaded && new File(item.getFileAbsName()).isFile());
        popupMenu.getMenu().findItem(R.id.remove_file).setVisible(false);
        popupMenu.getMenu().findItem(R.id.open_with).setVisible(downloaded && !(item instanceof TorrentInfo) && !FileTypeHelper.instance.isVideo(item.getFileAbsName()) && !FileTypeHelper.instance.isAudio(item.getFileAbsName()));
        popupMenu.getMenu().findItem(R.id.go_to_website).setVisible(!item.getSrcUrl().isEmpty());

        return popupMenu;
    }

    /**
     * View types follow getItemViewType. Types 0 and 2 are the downloading and downloaded headers;
     * they share one layout and differ only in the text bound later. Type 1 is a downloading row
     * and type 3 a downloaded row. The inflater is created once from the first parent and then
     * reused.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.rc_download_header, parent, false);
            return new DownloadingHeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.rc_download_header, parent, false);
            return new DownloadedHeaderViewHolder(view);
        } else if (viewType == 1) {
            DownloadItemBindingBase binding = DataBindingUtil.inflate(inflater, R.layout.rc_item_downloading, parent, false);
            return new DownloadingItemViewHolder(binding);
        } else if (viewType == 3) {
            AbstractVideoItemBinding binding = DataBindingUtil.inflate(inflater, R.layout.rc_item_downloaded, parent, false);
            return new DownloadedItemViewHolder(binding);
        }
        return null;
    }

    /**
     * Dispatches on the holder class rather than on the view type. A row position becomes a list
     * index by subtracting the rows before it, using the counts last stored by getItemViewType.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DownloadingHeaderViewHolder) {
            DownloadingHeaderViewHolder headerViewHolder = (DownloadingHeaderViewHolder) holder;
            headerViewHolder.titleView.setText(String.format(ResourceUtil.getString(R.string.downloading_s), downloadingCount));
        } else if (holder instanceof DownloadedHeaderViewHolder) {
            DownloadedHeaderViewHolder headerViewHolder = (DownloadedHeaderViewHolder) holder;
            headerViewHolder.titleView.setText(String.format(ResourceUtil.getString(R.string.downloaded_s), downloadedCount));
        } else if (holder instanceof DownloadingItemViewHolder) {
            // Only the downloading header comes before these rows, so position 1 maps to index 0.
            int adjustedPosition = position - downloadingHeaderCount;
            DownloadItemData item = downloadingItems.get(adjustedPosition);
            DownloadingItemViewHolder itemViewHolder = (DownloadingItemViewHolder) holder;
            itemViewHolder.bind(item);
        } else if (holder instanceof DownloadedItemViewHolder) {
            // Example with 3 downloading and 2 downloaded items: position 5 gives 5 - 1 - 1 - 3 =
            // 0, the first finished item. With no downloading items, position 1 gives 1 - 0 - 1 -
            // 0 = 0.
            int adjustedPosition = position - downloadingHeaderCount - downloadedHeaderCount - downloadingCount;
            DownloadItemData item = downloadedItems.get(adjustedPosition);
            DownloadedItemViewHolder itemViewHolder = (DownloadedItemViewHolder) holder;
            itemViewHolder.bind(item);
        }
    }

    /**
     * Also refreshes the four cached counts from the lists on each call. With 3 downloading and 2
     * downloaded items the rows are: 0 header, 1 to 3 downloading rows, 4 downloaded header, 5 and
     * 6 downloaded rows. With no downloading items, the downloaded header takes position 0.
     */
    @Override
    public int getItemViewType(int position) {
        downloadingCount = downloadingItems.size();
        downloadedCount = downloadedItems.size();
        downloadingHeaderCount = downloadingItems.size() > 0 ? 1 : 0;
        downloadedHeaderCount = downloadedItems.size() > 0 ? 1 : 0;
        if (downloadingCount > 0 && position == 0) {
            return 0; // Header for downloading items
        } else if (downloadingCount > 0 && position > 0 && position < downloadingCount + 1) {
            return 1; // Item for downloading items
        } else if (downloadingCount > 0 && position > 0 && position == downloadingCount + 1) {
            return 2; // Header for downloaded items
        } else if (downloadingCount > 0 && position > 0 && position > downloadingCount + 1) {
            return 3; // Item for downloaded items
        } else if (downloadingCount == 0 && downloadedCount > 0 && position == 0) {
            return 2; // Header for downloaded items
        } else if (downloadingCount == 0 && downloadedCount > 0 && position > 0) {
            return 3; // Item for downloaded items
        } else {
            // Reached only when both lists are empty. getItemCount is 0 in that case, so no row
            // position is asked for.
            return 0; // Default case
        }
    }

    /**
     * Row for an unfinished task, bound through DownloadItemBindingBase. Its listeners are fields
     * created once per holder and read the item from the binding, so they act on whichever item
     * was bound last.
     */
    class DownloadingItemViewHolder extends RecyclerView.ViewHolder {
        DownloadItemBindingBase binding;


        public DownloadingItemViewHolder(DownloadItemBindingBase binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(DownloadItemData item) {
            // Stores the row's current layout position on the item itself.
            item.setChildPosition(getLayoutPosition());
            binding.setDownloadItem(item);
            binding.setClickListener(clickListener);
            binding.rootLayout.setOnLongClickListener(longClickListener);
            binding.executePendingBindings();
            setupMoreClickDebounce();
            loadThumbnail(binding.thumbnail, item);
            bindVideoBadge(binding.playIcon, item);
            loadFileIcon(binding.formatIcon, item.getFileAbsName());
            bindDuration(binding.durationText, item);
            bindProgressText(binding.downloadProgressText, item);
            bindStatusIcon(binding.playButton, item.getStatus());
            bindStatusText(binding.formatText, item);
            bindProgress(item);
            // The play/pause button is hidden in selection mode, and also while a running task's
            // group is merging.
            binding.playButton.setVisibility(!selectionMode && !(item.getStatus().equals(DownloadItemData.DownloadStatus.RunningStatus.INSTANCE) && item.getGroupStatus() == DownloadItemData.DownloadStatus.RunningMergeStatus.INSTANCE.getId()) ? View.VISIBLE : View.GONE);
            // In selection mode the more button gives way to the check box.
            binding.maskButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            binding.selectBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // The listener is detached first so that restoring the box state on a recycled holder
            // does not run checkedChangeListener.
            binding.selectBox.setOnCheckedChangeListener(null);
            binding.selectBox.setChecked(selectedItems.contains(item));
            // The dim mask marks checked rows only while selection mode is on.
            binding.maskView.setVisibility(selectionMode && selectedItems.contains(item) ? View.VISIBLE : View.GONE);
            binding.selectBox.setOnCheckedChangeListener(checkedChangeListener);
        }

        /**
         * Only the first tap in each 300 ms window opens the menu, so a quick double tap does not
         * open two menus.
         */
        private void setupMoreClickDebounce() {
            RxView.clicks(binding.maskButton)
                    .throttleFirst(300, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> onMoreClicked(unit));
        }

        /**
         * Builds the menu, then logs the tap with a file type chosen in the order video, music,
         * picture, others. Last, it passes the menu to onMoreClick and also reports an item click
         * on the more button.
         */
        private void onMoreClicked(Unit unit) {
            PopupMenu popupMenu = createMoreMenu(binding.maskButton, binding.getDownloadItem());
            DownloadItemData item = binding.getDownloadItem();
            String fileType = FileTypeHelper.instance.isVideo(item.getFileAbsName()) ? "video" : FileTypeHelper.instance.isAudio(item.getFileAbsName()) ? "music" : FileTypeHelper.instance.isImage(item.getFileAbsName()) ? "picture" : "others";
            Map<String, String> params = new HashMap<>();
            params.put("type", fileType);
            params.put("from", "downloads");
            AnalyticsReporter.logEventWithParams("dl_FileList_more_click", params);
            if (actionListener != null) {
                DownloadItemData downloadItem = binding.getDownloadItem();
                actionListener.onMoreClick(popupMenu, downloadItem);
                actionListener.onItemClick(binding.maskButton, downloadItem);
            }
        }

        private void bindProgress(DownloadItemData item) {
            binding.progressBar.setProgress(item.getProgress());
        }

        /**
         * Glide loads the cover URL when there is one, otherwise the local file path. The
         * placeholder is chosen by kind with torrents tested first, so a torrent whose name looks
         * like a video still gets the torrent placeholder.
         */
        private void loadThumbnail(ImageView imageView, DownloadItemData item) {
            String coverUrl = item.getCover();
            String data = TextUtils.isEmpty(coverUrl) ? item.getFileAbsName() : coverUrl;
            int placeholderResId = R.drawable.placeholder_file_thumb;
            if (item instanceof TorrentInfo) {
                placeholderResId = R.drawable.placeholder_bt_thumb;
            } else if (FileTypeHelper.instance.isVideo(item.getFileAbsName())) {
                placeholderResId = R.drawable.placeholder_video_thumb;
            } else if (FileTypeHelper.instance.isAudio(item.getFileAbsName())) {
                placeholderResId = R.drawable.placeholder_audio_thumb;
            } else if (FileTypeHelper.instance.isImage(item.getFileAbsName())) {
                placeholderResId = R.drawable.placeholder_image_thumb;
            }
            Glide.with(imageView.getContext())
                    .load(data)
                    .placeholder(placeholderResId)
                    .into(imageView);
        }

        /**
         * The play badge shows only for non-torrent videos that are not group tasks, and only
         * outside selection mode.
         */
        private void bindVideoBadge(ImageView imageView, DownloadItemData item) {
            if (item instanceof TorrentInfo) {
                imageView.setVisibility(View.GONE);
            } else {
                // Show play icon for video files that are not group tasks and not in selection mode
                boolean isMediaFile = FileTypeHelper.instance.isVideo(item.getFileAbsName());
                if (isMediaFile && !item.isGroupTask() && !selectionMode) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Shared by every view the layout wires to it and branches on the view id. In selection
         * mode, taps on the row or the thumbnail toggle the check box instead of opening the item.
         * The action button always reports a click.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.download_root) {
                    if (selectionMode) {
                        // Toggling the box also runs checkedChangeListener, which updates
                        // selectedItems and the check mask and calls onItemChecked.
                        binding.selectBox.setChecked(!binding.selectBox.isChecked());
                    } else {
                        DownloadItemData downloadItem = binding.getDownloadItem();
                        if (actionListener != null) {
                            actionListener.onItemClick(v, downloadItem);
                        }
                    }
                } else if (id == R.id.download_action) {
                    DownloadItemData downloadItem = binding.getDownloadItem();
                    if (actionListener != null) {
                        actionListener.onItemClick(v, downloadItem);
                    }
                } else if (id == R.id.video_thumb) {
                    if (selectionMode) {
                        // checkedChangeListener calls onItemChecked.
                        binding.selectBox.setChecked(!binding.selectBox.isChecked());
                    } else {
                        DownloadItemData downloadItem = binding.getDownloadItem();
                        if (actionListener != null) {
                            actionListener.onItemClick(v, downloadItem);
                        }
                    }
                }
            }
        };

        /**
         * Keeps the mask, selectedItems and the listener in step with the box. The contains check
         * keeps duplicates out when a box is checked for an item that is already selected.
         */
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Call OnItemChecked
                DownloadItemData downloadItem = binding.getDownloadItem();
                binding.maskView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    // Add to selectedItems if not already present
                    if (!selectedItems.contains(downloadItem)) {
                        selectedItems.add(downloadItem);
                    }
                } else {
                    // Remove from selectedItems
                    selectedItems.remove(downloadItem);
                }
                if (actionListener != null) {
                    actionListener.onItemChecked(isChecked, downloadItem);
                }
            }
        };

        /**
         * Outside selection mode, a long press calls the listener and consumes the event. In
         * selection mode it returns false, so the press is not consumed.
         */
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DownloadItemData downloadItem = binding.getDownloadItem();
                if (!selectionMode) {
                    if (actionListener != null) {
                        actionListener.onItemLongClick(v, downloadItem);
                    }
                    return true;
                }
                return false;
            }
        };

        /**
         * Videos get no format icon. Audio gets a note, images an image icon, and anything else a
         * page icon.
         */
        private void loadFileIcon(ImageView imageView, String fileName) {
            if (FileTypeHelper.instance.isVideo(fileName)) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                int iconResId = R.drawable.ic_icon_page;
                if (FileTypeHelper.instance.isAudio(fileName)) {
                    iconResId = R.drawable.ic_music_note;
                } else if (FileTypeHelper.instance.isImage(fileName)) {
                    iconResId = R.drawable.ic_icon_img;
                }
                Glide.with(imageView.getContext())
                        .load(iconResId)
                        .into(imageView);
            }
        }

        /**
         * The duration shows only for video or audio files with a positive duration. Every other
         * case hides the view, so a recycled row never keeps an earlier value.
         */
        private void bindDuration(TextView durationView, DownloadItemData item) {
            int duration = item.getDuration();
            if (FileTypeHelper.instance.isVideo(item.getFileAbsName()) || FileTypeHelper.instance.isAudio(item.getFileAbsName())) {
                if (duration > 0) {
                    if (durationView.getVisibility() == View.GONE) {
                        durationView.setVisibility(View.VISIBLE);
                    }

                    durationView.setText(TimeFormatter.formatDuration(duration));
                } else {
                    durationView.setVisibility(View.GONE);
                }
            } else {
                durationView.setVisibility(View.GONE);
            }
        }

        /**
         * Shows downloaded and total bytes as "current/total" in compact size form. The parameter
         * is the progress text view.
         */
        private void bindProgressText(TextView durationView, DownloadItemData item) {
            durationView.setText(String.format("%s/%s", FormatUtils.formatSizeCompact(item.getCurrentBytes()), FormatUtils.formatSizeCompact(item.getTotalBytes())));
        }

        /**
         * A running task shows "connecting" until a speed string exists, then the speed. A running
         * task whose group is merging shows "merging" instead of either. Statuses other than the
         * four tested here leave the text as it was.
         */
        private void bindStatusText(TextView statusView, DownloadItemData item) {
            if (item.getStatus().equals(DownloadItemData.DownloadStatus.PendingStatus.INSTANCE)) {
                statusView.setText(R.string.status_waiting);
            } else if (item.getStatus().equals(DownloadItemData.DownloadStatus.PausedStatus.INSTANCE)) {
                statusView.setText(R.string.status_pause);
            } else if (item.getStatus().equals(DownloadItemData.DownloadStatus.FailedStatus.INSTANCE)) {
                statusView.setText(R.string.status_failed);
            } else if (item.getStatus().equals(DownloadItemData.DownloadStatus.RunningStatus.INSTANCE)) {
                if (item.getSpeed().isEmpty()) {
                    statusView.setText(R.string.status_connecting);
                } else if (item instanceof TorrentInfo) {
                    TorrentInfo torrentInfo = (TorrentInfo) item;
                    // Torrent speed comes from getDownloadSpeed() times 8, not from getSpeed().
                    long speedValue = torrentInfo.getDownloadSpeed() * 8L;
                    String speed = FileSizeFormatter.formatSpeed(mContext, speedValue);
                    statusView.setText(speed);
                } else {
                    statusView.setText(item.getSpeed());
                }
                if (item.getGroupStatus() == DownloadItemData.DownloadStatus.RunningMergeStatus.INSTANCE.getId()) {
                    statusView.setText(R.string.status_merging);
                }
            }
        }

        /**
         * Only a running task gets the pause icon. Failed, paused and every other status show the
         * download icon, and the same tint is applied in all cases.
         */
        private void bindStatusIcon(ImageView imageView, DownloadItemData.DownloadStatus status) {
            int iconResId = R.drawable.ic_get_app;
            if (DownloadItemData.DownloadStatus.RunningStatus.INSTANCE.equals(status)) {
                iconResId = R.drawable.ic_pause_download;
                imageView.setImageResource(iconResId);
            } else if (DownloadItemData.DownloadStatus.FailedStatus.INSTANCE.equals(status)) {
                imageView.setImageResource(R.drawable.ic_get_app);
            } else if (DownloadItemData.DownloadStatus.PausedStatus.INSTANCE.equals(status)) {
                imageView.setImageResource(R.drawable.ic_get_app);
            } else {
                imageView.setImageResource(R.drawable.ic_get_app);
            }
            imageView.setImageTintList(ColorStateList.valueOf(0x8A000000));
        }
    }

    /**
     * Row for a finished task, bound through AbstractVideoItemBinding. It follows the downloading
     * row but adds an unseen dot, a size line and an HTML title, and its click listener has no
     * thumbnail branch.
     */
    class DownloadedItemViewHolder extends RecyclerView.ViewHolder {
        AbstractVideoItemBinding binding;

        public DownloadedItemViewHolder(AbstractVideoItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(DownloadItemData item) {
            item.setChildPosition(getLayoutPosition());
            binding.setItem(item);
            binding.setClickHandler(clickListener);
            binding.itemLayout.setOnLongClickListener(longClickListener);
            binding.executePendingBindings();

            // More button, throttled
            setupMoreClickDebounce();

            // Titles are parsed as HTML, so markup in a title is rendered rather than shown as
            // text.
            binding.nameText.setText(Html.fromHtml(item.getTitle()));

            // Load video thumbnail
            loadThumbnail(binding.thumbImage, item);
            bindVideoBadge(binding.playButton, item);
            loadFileIcon(binding.formatImage, item.getFileAbsName());

            // Duration
            bindDuration(binding.durationText, item);

            // File size and type
            bindSizeAndSource(binding.sizeText, item);

            // The red dot stays until the row is opened outside selection mode. Opening it stores
            // a per-item flag in Prefs, keyed by this prefix plus the item id, so the dot stays
            // gone across rebinds.
            binding.redDotImage.setVisibility(Prefs.getBoolean("mmkv_key_item_clicked" + item.getId(), false) ? View.GONE : View.VISIBLE);


            // Show buttons individually based on selection mode
            binding.primaryImage.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            // Both action images give way to the check box in selection mode.
            binding.secondaryImage.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            binding.selectBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // Detaching the listener first stops setChecked from changing selectedItems or calling
            // onItemChecked while a recycled row is restored.
            binding.selectBox.setOnCheckedChangeListener(null);
            binding.selectBox.setChecked(selectedItems.contains(item));
            binding.selectBox.setOnCheckedChangeListener(checkedChangeListener);

            binding.itemMask.setVisibility(selectionMode && selectedItems.contains(item) ? View.VISIBLE : View.GONE);
        }

        /**
         * Throttles the more button to one menu per 300 ms window.
         */
        private void setupMoreClickDebounce() {
            RxView.clicks(binding.secondaryImage)
                    .throttleFirst(300, TimeUnit.MILLISECONDS)
                    .subscribe(unit -> onMoreClicked(unit));
        }

        /**
         * Same flow as the downloading row: build the menu, log an analytics event with the file
         * type, then call onMoreClick and report an item click on the more button.
         */
        private void onMoreClicked(Unit unit) {
            PopupMenu popupMenu = createMoreMenu(binding.secondaryImage, binding.getItem());
            DownloadItemData item = binding.getItem();
            String fileType = FileTypeHelper.instance.isVideo(item.getFileAbsName()) ? "video" : FileTypeHelper.instance.isAudio(item.getFileAbsName()) ? "music" : FileTypeHelper.instance.isImage(item.getFileAbsName()) ? "picture" : "others";
            Map<String, String> params = new HashMap<>();
            params.put("type", fileType);
            params.put("from", "downloads");
            AnalyticsReporter.logEventWithParams("dl_FileList_more_click", params);
            if (actionListener != null) {
                actionListener.onMoreClick(popupMenu, binding.getItem());
                actionListener.onItemClick(binding.secondaryImage, binding.getItem());
            }
        }

        /**
         * Same rule as the downloading row: visible only for video or audio with a positive
         * duration.
         */
        void bindDuration(TextView durationView, DownloadItemData item) {
            int duration = item.getDuration();
            if (FileTypeHelper.instance.isVideo(item.getFileAbsName()) || FileTypeHelper.instance.isAudio(item.getFileAbsName())) {
                if (duration > 0) {
                    if (durationView.getVisibility() == View.GONE) {
                        durationView.setVisibility(View.VISIBLE);
                    }

                    durationView.setText(TimeFormatter.formatDuration(duration));
                } else {
                    durationView.setVisibility(View.GONE);
                }
            } else {
                durationView.setVisibility(View.GONE);
            }
        }

        // Item and action clicks
        View.OnClickListener clickListener = new View.OnClickListener() {
            // Row taps open the item and then clear the unseen dot for good; in selection mode
            // they toggle the box instead. Action taps always report a click.
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.download_root) {
                    if (selectionMode) {
                        // checkedChangeListener calls onItemChecked.
                        binding.selectBox.setChecked(!binding.selectBox.isChecked());
                    } else {
                        DownloadItemData item = binding.getItem();
                        if (actionListener != null) {
                            actionListener.onItemClick(v, item);
                        }

                        // Written whether or not a listener is set, so the dot clears even with no
                        // listener.
                        Prefs.putBoolean("mmkv_key_item_clicked" + item.getId(), true);
                        binding.redDotImage.setVisibility(View.GONE);
                    }
                } else if (id == R.id.download_action) {
                    DownloadItemData item = binding.getItem();
                    if (actionListener != null) {
                        actionListener.onItemClick(v, item);
                    }
                }
            }
        };

        /**
         * Same bookkeeping as the downloading row, applied to itemMask.
         */
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Call OnItemChecked
                DownloadItemData downloadItem = binding.getItem();
                binding.itemMask.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    // Add to selectedItems if not already present
                    if (!selectedItems.contains(downloadItem)) {
                        selectedItems.add(downloadItem);
                    }
                } else {
                    // Remove from selectedItems
                    selectedItems.remove(downloadItem);
                }
                if (actionListener != null) {
                    actionListener.onItemChecked(isChecked, downloadItem);
                }
            }
        };

        /**
         * Consumes long presses only outside selection mode.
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
         * Same cover-or-path source and placeholder choice as the downloading row.
         */
        private void loadThumbnail(ImageView imageView, DownloadItemData item) {
            String coverUrl = item.getCover();
            String data = TextUtils.isEmpty(coverUrl) ? item.getFileAbsName() : coverUrl;
            int placeholderResId = R.drawable.placeholder_file_thumb;
            if (item instanceof TorrentInfo) {
                placeholderResId = R.drawable.placeholder_bt_thumb;
            } else if (FileTypeHelper.instance.isVideo(item.getFileAbsName())) {
                placeholderResId = R.drawable.placeholder_video_thumb;
            } else if (FileTypeHelper.instance.isAudio(item.getFileAbsName())) {
                placeholderResId = R.drawable.placeholder_audio_thumb;
            } else if (FileTypeHelper.instance.isImage(item.getFileAbsName())) {
                placeholderResId = R.drawable.placeholder_image_thumb;
            }
            Glide.with(imageView.getContext())
                    .load(data)
                    .placeholder(placeholderResId)
                    .into(imageView);
        }

        /**
         * Unlike the downloading row, the badge here ignores selection mode, torrents and group
         * tasks, and depends only on the file being a video.
         */
        private void bindVideoBadge(ImageView imageView, DownloadItemData item) {
            // Show play icon for video files
            boolean isMediaFile = FileTypeHelper.instance.isVideo(item.getFileAbsName());
            if (isMediaFile) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        /**
         * Same icon choice as the downloading row: none for videos, a note for audio, an image
         * icon for images, a page otherwise.
         */
        private void loadFileIcon(ImageView imageView, String fileName) {
            if (FileTypeHelper.instance.isVideo(fileName)) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                int iconResId = R.drawable.ic_icon_page;
                if (FileTypeHelper.instance.isAudio(fileName)) {
                    iconResId = R.drawable.ic_music_note;
                } else if (FileTypeHelper.instance.isImage(fileName)) {
                    iconResId = R.drawable.ic_icon_img;
                }
                Glide.with(imageView.getContext())
                        .load(iconResId)
                        .into(imageView);
            }
        }

        /**
         * Builds "size | type" from the compact total size and a type label. The label is the
         * title's extension when the path is an existing regular file, otherwise "BT" for
         * torrents, otherwise empty. Empty parts are dropped: size S with no type gives just S,
         * and two empty parts give empty text. A null item also gives empty text.
         */
        private void bindSizeAndSource(TextView textView, DownloadItemData item) {
            String data = "";
            if (item != null) {
                String size = FormatUtils.formatSizeCompact(item.getTotalBytes());
                String type = "";
                File file = new File(item.getFileAbsName());
                if (file.isFile()) {
                    type = MediaFileUtils.getExtension(item.getTitle());
                } else if (item instanceof TorrentInfo) {
                    type = "BT";
                }
                if (TextUtils.isEmpty(size) && !TextUtils.isEmpty(type)) {
                    data = type;
                } else if (!TextUtils.isEmpty(size) && TextUtils.isEmpty(type)) {
                    data = size;
                } else if (!TextUtils.isEmpty(size) && !TextUtils.isEmpty(type)) {
                    data = size + " | " + type;
                }
            }
            textView.setText(data);
        }
    }

    /**
     * Header above the downloading section; onBindViewHolder sets its text with the section count.
     */
    class DownloadingHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public DownloadingHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.download_title);
        }
    }

    /**
     * Header above the finished section, using the same layout and title view id as the
     * downloading header.
     */
    class DownloadedHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public DownloadedHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.download_title);
        }
    }

    /**
     * One header row is added for each non-empty section. Example: 3 downloading and 2 downloaded
     * give 5 + 2 = 7 rows; 2 downloaded alone give 2 + 1 = 3; no items give 0, with no headers.
     */
    @Override
    public int getItemCount() {
        if (downloadingItems.size() == 0 && downloadedItems.size() == 0) {
            return 0;
        } else if (downloadingItems.size() > 0 && downloadedItems.size() == 0) {
            return allItems.size() + 1;
        } else if (downloadingItems.size() == 0 && downloadedItems.size() > 0) {
            return allItems.size() + 1;
        } else if (downloadingItems.size() > 0 && downloadedItems.size() > 0) {
            return allItems.size() + 2;
        }
        return 0;
    }

    /**
     * Callback for torrents found in FINISHED state during classification. It can run for the same
     * item on each setData call.
     */
    public interface OnFinishListener {
        void onFinish(DownloadItemData item);
    }
}
