/*
 * Shows a list of video files in a RecyclerView, with a selection mode in which each row's
 * checkbox adds or removes that video's DownloadItemData in a selection list. Each VideoViewHolder
 * keeps its own click, long-click and checkbox listeners. These read the item currently bound to
 * the row at the moment the event fires, then report to the shared DownloadActionListener.
 * setItems diffs the new list against the held one so that only changed rows are redrawn. The
 * selectionMode and selectedItems fields are read on every bind, and changing them through the
 * setters redraws all rows.
 */
package com.calmeto.main.myfile.video;

import io.reactivex.functions.Consumer;
import com.jakewharton.rxbinding3.view.RxView;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;

import com.syrenor.util.FormatUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.download.DownloadFileFacade;
import com.syrenor.spn.music.VideoBean;
import com.syrenor.videoplayer.util.TimeFormatter;
import com.bumptech.glide.Glide;
import com.common.unit.AnalyticsReporter;
import com.calmeto.main.myfile.MediaFileUtils;
import com.calmeto.main.myfile.download.DownloadActionListener;
import com.calmeto.main.start.binding.AbstractMusicItemBinding;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import us.zaltemex.common.cache.Prefs;

public class VideoListAdapter extends RecyclerView.Adapter  {

    /**
     * The adapter keeps this one list object for its whole life: setItems copies into it, and
     * getItems returns it live, not a copy.
     */
    private List<VideoBean> items = new ArrayList<>();

    private LayoutInflater inflater;

    private DownloadActionListener itemListener;
    private boolean selectionMode;
    /**
     * Stored by reference when set from outside, so checking and unchecking rows changes the
     * caller's own list.
     */
    private List<DownloadItemData> selectedItems = new ArrayList<>();


    public void setItemListener(DownloadActionListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Redraws every row so that each checkbox and mask reflects the new selection.
     */
    public void setSelectedItems(List<DownloadItemData> selectedItems) {
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }


    public List<VideoBean> getItems() {
        return items;
    }

    public void setItems(List<VideoBean> list) {
        // The callback is handed this.items itself, so the diff must be calculated before the list
        // is cleared and refilled below.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new VideoDiffCallback(this.items, list));
        items.clear();
        items.addAll(list);
        diffResult.dispatchUpdatesTo(this);

    }

    /**
     * The position must lie in 0..getItemCount()-1, or List.set throws.
     */
    public void updateItem(int position, VideoBean bean) {
        items.set(position, bean);
        notifyItemChanged(position);
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Unlike setSelectedItems this does not redraw, so visible rows keep their old checked state
     * until they are bound again.
     */
    public void setSelectedList(List<DownloadItemData> selected) {
        this.selectedItems = selected;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Leaving selection mode empties the selection, and this list may be the one the caller
        // passed in.
        if (!selectionMode) {
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size(): 0 ;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((VideoViewHolder) holder, position);
    }

    public VideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created once, from the first parent's context, and reused for later
        // rows.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        AbstractMusicItemBinding binding = DataBindingUtil.inflate(inflater, R.layout.rc_item_downloaded_video, parent, false);

        return new VideoViewHolder(binding);
    }

    public void bindViewHolder(VideoViewHolder holder, int position) {
        VideoBean bean = items.get(position);
        holder.bindItem(bean);
    }


    class VideoViewHolder extends RecyclerView.ViewHolder {
        AbstractMusicItemBinding binding ;

        public VideoViewHolder(AbstractMusicItemBinding itemBinding) {
            super(itemBinding.getRoot());
            binding = itemBinding;
        }

        /**
         * The item is looked up from the binding at event time, so a recycled holder acts on
         * whatever it is showing now. Duplicates are kept out by contains, which relies on
         * DownloadItemData equality because a fresh object is converted on each event. The mask
         * follows the checked state, and the row's current layout position is attached before the
         * listener is told.
         */
        CompoundButton.OnCheckedChangeListener checkedChangeListener = (compoundButton, isChecked) -> {
            VideoBean bean = binding.getMusicItem();
            DownloadItemData itemData = bean.convertToDownloadItemData();
            binding.itemMask.setVisibility(isChecked? View.VISIBLE:View.GONE);
            if (isChecked) {
                if (!selectedItems.contains(itemData)) {
                    selectedItems.add(itemData);
                }
            } else {
                if (selectedItems.contains(itemData)) {
                    selectedItems.remove(itemData);
                }
            }
            if (itemListener != null) {
                itemData.setChildPosition(getLayoutPosition ());
                itemListener.onItemChecked(isChecked, itemData);
            }
        };

        /**
         * download_root toggles the checkbox in selection mode. Otherwise it reports the click and
         * records a per-item "clicked" flag in Prefs, but only when the file has a stored record.
         * For example, a record with id 42 writes true under "mmkv_key_item_clicked42".
         */
        View.OnClickListener clickListener = (v) -> {
            DownloadItemData itemData = binding.getMusicItem().convertToDownloadItemData();
            switch (v.getId()) {
                case R.id.download_root:
                    if (selectionMode) {
                        // Flipping the box fires checkedChangeListener, which reports to
                        // itemListener.
                        binding.selectBox.setChecked(!binding.selectBox.isChecked());
                    } else {
                        if (itemListener != null) {
                            itemListener.onItemClick(v, binding.getMusicItem().convertToDownloadItemData());
                        }
                        DownloadItemData dbData = DownloadFileFacade.Companion.getInstance().findByFilePath(itemData);
                        if (dbData != null) {
                            String key = "mmkv_key_item_clicked" + dbData.getId();
                            Prefs.putBoolean(key, true);
                        }

                    }
                    break;
                // After reporting, control falls into default, which only breaks.
                case R.id.download_action:
                    if (itemListener != null) {
                        itemListener.onItemClick(v, itemData);
                    }
                default:
                    break;
            }
        };

        /**
         * In selection mode this returns false, so the long press is not consumed and nothing is
         * reported. Outside it, the press is reported and consumed.
         */
        View.OnLongClickListener longClickListener = (v) -> {
            VideoBean bean = binding.getMusicItem();
            if (selectionMode) {
                return  false;
            }
            if (itemListener != null) {
                itemListener.onItemLongClick(v, bean.convertToDownloadItemData());
            }
            return true;
        };
        /**
         * Binds the data, then sets the row state that depends on selectionMode. The listeners are
         * fields of the holder, so binding only rewires them and creates none.
         */
        void bindItem(VideoBean item) {
            item.setLayoutPosition(getLayoutPosition());
            binding.setMusicItem(item);
            binding.setClickHandler(clickListener);
            binding.itemLayout.setOnLongClickListener(longClickListener);
            // Runs the pending data-binding updates now, so the views show this item before the
            // code below reads and changes them.
            binding.executePendingBindings();

            // Subscribes to clicks on the "more" image every time the row is bound.
            setupMoreClick();

            loadCover(binding.thumbImage, item);
            setDurationText(binding.durationText, item.getDuration());
            setInfoText(binding.sizeText, item);

            // In selection mode the two images are hidden and the checkbox is shown; outside it,
            // the reverse.
            binding.primaryImage.setVisibility(selectionMode? View.GONE :View.VISIBLE);
            binding.secondaryImage.setVisibility(selectionMode? View.GONE :View.VISIBLE);
            binding.selectBox.setVisibility(selectionMode? View.VISIBLE :View.GONE);
            // The listener from an earlier bind is detached first, so this setChecked does not
            // fire it with the new item.
            binding.selectBox.setOnCheckedChangeListener(null);
            binding.selectBox.setChecked(selectedItems.contains(item.convertToDownloadItemData()));
            binding.selectBox.setOnCheckedChangeListener(checkedChangeListener);

            // The mask shows only when both selection mode is on and the item is selected, so a
            // stale selection stays hidden outside selection mode.
            binding.itemMask.setVisibility(selectionMode && selectedItems.contains(item.convertToDownloadItemData())? View.VISIBLE :View.GONE);

            binding.redDotImage.setVisibility(View.GONE);

        }

        private void setupMoreClick() {
            // throttleFirst passes the first click and drops any others within the next 300 ms. A
            // quick double tap therefore opens only one menu.
            RxView.clicks(binding.secondaryImage)
                    .throttleFirst(300, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<Unit>() {

                        @Override
                        public void accept(Unit unit) {
                            showMoreMenu(unit);
                        }

                        // The popup is shown before the analytics event and before the listener
                        // call, and the listener receives that already-shown menu.
                        public void showMoreMenu(Unit unit) {
                            PopupMenu menu = showItemMenu(binding.secondaryImage, binding.getMusicItem().convertToDownloadItemData());
                            Map<String ,String> map = new HashMap<>();
                            map.put("type", "video");
                            map.put("from", "videos");
                            AnalyticsReporter.logEventWithParams("dl_FileList_more_click", map);
                            if (itemListener != null) {
                                DownloadItemData item = binding.getMusicItem().convertToDownloadItemData();
                                item.setChildPosition(getLayoutPosition());
                                itemListener.onMoreClick(menu, item);
                            }

                        }
                    });
        }

        /**
         * The cover defaults to the file's own path and is replaced by the stored cover only when
         * a record exists and its cover is non-empty. The chosen value is saved on the bean before
         * Glide loads it, with a placeholder drawable shown until the load finishes.
         */
        private void loadCover(ImageView imageView, VideoBean item) {
            String cover = item.getFileAbsName();
            DownloadItemData dbItem  = DownloadFileFacade.Companion.getInstance().findByFilePath(item.convertToDownloadItemData()) ;
            if (dbItem != null && !TextUtils.isEmpty(dbItem.getCover())) {
                cover = dbItem.getCover();
            }
            item.setCover(cover);

            Glide.with(imageView.getContext())
                    .load(cover)
                    .placeholder(R.drawable.placeholder_video_thumb)
                    .into(imageView);

        }

        private void setDurationText(TextView textView, int duration) {
            textView.setText(TimeFormatter.formatDuration(duration));
        }

        private void setInfoText(TextView textView, VideoBean item) {
            // Stays empty when the item is null or when both parts are empty. For a size text of
            // "12 MB" and the extension "mp4", the result is "12 MB | mp4".
            String infoText = "";

            if (item != null) {
                // 获取大小文本
                String sizeText = FormatUtils.formatSizeCompact(item.getSize());

                // 获取后缀文本
                String suffixText = MediaFileUtils.getExtension(item.getDisplayName());

                if (TextUtils.isEmpty(sizeText) && !TextUtils.isEmpty(suffixText)) {
                    // 如果大小为空但后缀不为空，只显示后缀
                    infoText = suffixText;
                } else if (!TextUtils.isEmpty(sizeText) && TextUtils.isEmpty(suffixText)) {
                    // 如果后缀为空但大小不为空，只显示大小
                    infoText = sizeText;
                } else if (!TextUtils.isEmpty(sizeText) && !TextUtils.isEmpty(suffixText)) {
                    // 如果后缀和大小都不为空，则显示分隔符
                    infoText = sizeText + " | " + suffixText;
                }

            }

            // 设置文本
            textView.setText(infoText);
        }

    }


    /**
     * Inflates and shows the item menu, then hides several entries. go_to_website is visible only
     * when the item's source flag is not 1. Any entry this code does not touch keeps its
     * visibility from the menu resource.
     */
    private PopupMenu showItemMenu(View view, DownloadItemData item) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.download_item_edit_menu, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.getMenu().findItem(R.id.share_file).setVisible(false);
        popupMenu.getMenu().findItem(R.id.add_to_play_list).setVisible(false);
        popupMenu.getMenu().findItem(R.id.convert_to_audio).setVisible(false);
        popupMenu.getMenu().findItem(R.id.go_to_website).setVisible(item.getSourceFlag() != 1);
        popupMenu.getMenu().findItem(R.id.remove_file).setVisible(false);
        popupMenu.getMenu().findItem(R.id.open_with).setVisible(false);
        return popupMenu;
    }
}
