/*
 * Shows a list of DownloadItemData in a RecyclerView as one header row at position 0 with the item
 * count, followed by one row per item, where adapter position p shows items.get(p - 1). setItems,
 * setSelectedItems and setSelectMode each rebind every row. In select mode a row shows a checkbox
 * and a mask, and checks are reported through PrivacyItemListener.onItemChecked. Otherwise a row
 * shows a menu button, and taps go to onItemAction and mark the item as opened in Prefs. Each row
 * shows a thumbnail, name, size and a duration, which is read from the file when none is stored.
 */
package com.calmeto.main.myfile.privacy;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.util.FormatUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.videoplayer.util.TimeFormatter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.calmeto.main.util2.ResourceUtil;

import free.speedvpn.video.downloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.zaltemex.common.cache.Prefs;

public class PrivacyFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private PrivacyItemListener listener;
    private Context mContext;
    private List<DownloadItemData> items;
    /**
     * The adapter only reads this list, through contains() during binding. After setSelectedItems
     * it is the caller's list, so changes to it show only after a rebind.
     */
    private List<DownloadItemData> selectedItems = new ArrayList<>();

    private boolean selectMode;

    public PrivacyFileAdapter(Context context) {
        this.mContext = context;
    }

    public void setItems(List<DownloadItemData> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectedItems(List<DownloadItemData> selectedItems) {
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }

    /**
     * position is an adapter position that counts the header, so position 3 removes items.get(2).
     * When this is the last item, the count drops from 2 to 0, so the header goes too and the
     * whole list is refreshed.
     */
    public void removeItem(int position) {
        if (items.size() > 1) {
            items.remove(position - 1);
            notifyItemRemoved(position);
            // The header row shows the count, so it is bound again.
            notifyItemChanged(0);
        } else {
            items.clear();
            notifyDataSetChanged();
        }
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra row for the header. A null or empty list gives 0 rows, so no header is shown
        // either.
        return items != null && items.size() > 0 ? (items.size() + 1) : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is the header, as returned by getItemViewType for position 0.
        if (0 == viewType) {
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_recycler_privacy_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_recycler_privacy, parent, false);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The count is formatted into the header string, using the plural form when there is more
        // than one item. For example, 3 items give the plural string with 3.
        if (0 == position) {
            ((HeaderViewHolder) holder).titleView.setText(String.format(
                    ResourceUtil.getString(items.size() > 1 ? // plural
                            R.string.privacy_file_item_title_plural :
                            R.string.privacy_file_item_title
                    ), items.size()));
            return;
        }

        DownloadItemData item = items.get(position - 1);
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        if (selectMode) {
            itemHolder.checkBox.setVisibility(View.VISIBLE);
            itemHolder.actionButton.setVisibility(View.GONE);
            // The listener is attached before setChecked, so restoring the state on a recycled
            // checkbox can run onCheckChanged for this item with the state it already has in
            // selectedItems.
            itemHolder.checkBox.setOnCheckedChangeListener(
                    (button, checked) -> onCheckChanged(itemHolder, item, button, checked));
            itemHolder.checkBox.setChecked(selectedItems.contains(item));
            // The mask marks a selected row, and onCheckChanged keeps it in step after later
            // checks.
            itemHolder.maskView.setVisibility(selectedItems.contains(item) ?
                    View.VISIBLE : View.GONE);
            itemHolder.formatIcon.setVisibility(View.VISIBLE);
            // Forget what format it is, just for icon display with an identical image.
            Glide.with(mContext)
                    .load(R.drawable.ic_movie)
                    .into(itemHolder.formatIcon);
        } else {
            itemHolder.checkBox.setVisibility(View.GONE);
            itemHolder.actionButton.setVisibility(View.VISIBLE);
            itemHolder.maskView.setVisibility(View.GONE);
            // The click handler reads the row's position at click time, as rows move when one
            // above is removed without being bound again.
            itemHolder.actionButton.setOnClickListener(v -> onActionClick(itemHolder.getAdapterPosition(), v));
            itemHolder.formatIcon.setVisibility(View.GONE);
        }

        // Glide loads the thumbnail from the file path. The cover is used only when no path is
        // stored, and the placeholder shows while it loads.
        String path = item.getFileAbsName();
        if (TextUtils.isEmpty(path)) { // no file path stored
            path = item.getCover(); // use the cover instead
        }
        // Load thumbnail by Glide
        RequestBuilder requestBuilder = (RequestBuilder)
                Glide.with(itemHolder.thumbView.getContext())
                .load(path) // data to load
                .placeholder(R.drawable.placeholder_video_thumb);
        // Set the target on which to load the image.
        requestBuilder.into(itemHolder.thumbView);
        bindDuration(itemHolder.durationView, item); // show duration
        itemHolder.nameView.setText(item.getTitle()); // file name
        itemHolder.sizeView.setText(FormatUtils.formatSizeCompact(item.getTotalBytes())); // file size

        // showItemMenu reads the item back from this tag, so the tag must be set on every bind.
        itemHolder.actionButton.setTag(item);
        // The position is read at tap time rather than captured from the bind, so it stays correct
        // after rows above are removed.
        itemHolder.layout.setOnClickListener(v -> onItemClick(itemHolder, item, itemHolder.getAdapterPosition(), v));
    }

    /**
     * Reached from a direct tap on the checkbox and also from onItemClick toggling it in select
     * mode, so the mask and the listener see every change.
     */
    private void onCheckChanged(ItemViewHolder holder, DownloadItemData item,
                                CompoundButton button, boolean checked) {
        holder.maskView.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (null != listener) {
            listener.onItemChecked(checked, item);
        }
    }

    private void onActionClick(int pos, View view) {
        showItemMenu(view, pos);
    }

    /**
     * In select mode a tap on the row toggles the checkbox, which runs onCheckChanged. Otherwise
     * the tap goes to the listener, and a per-id Prefs flag records that the item was opened.
     */
    private void onItemClick(ItemViewHolder holder, DownloadItemData item,
                             int pos, View view) {
        if (selectMode) {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
        } else {
            if (null != listener) {
                listener.onItemAction(view, item, pos);
            }
            // Remember that this item has been opened.
            if (item.getId() != null && !Prefs.getBoolean("mmkv_key_item_clicked" + item.getId(), false)) {
                Prefs.putBoolean("mmkv_key_item_clicked" + item.getId(), true);
            }
        }
    }

    /**
     * Uses the stored duration when it is positive. Otherwise it reads METADATA_KEY_DURATION from
     * the file synchronously while the row is being bound. A missing file, a read error or an
     * unparsable value leaves the duration at 0 or below, and the view is hidden.
     */
    private void bindDuration(TextView durationView, DownloadItemData item) {
        int duration = item.getDuration();
        if (duration <= 0) { // no stored duration, read it from the file
            File videoFile = new File(item.getFileAbsName());
            if (videoFile.exists()) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(videoFile.getPath());
                    duration = Integer.parseInt(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The retriever is released in finally, so it is freed even when setDataSource
                    // or parsing throws.
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (duration > 0) {
            // A recycled row may have hidden this view for an earlier item, so it is shown again
            // here.
            if (durationView.getVisibility() == View.GONE) {
                durationView.setVisibility(View.VISIBLE);
            }
            durationView.setText(TimeFormatter.formatDuration(duration));
        } else {
            durationView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the item's edit menu and hides the jump entry when the item has no source URL. The
     * menu is shown first and then passed to the listener, which handles the menu entries.
     */
    private void showItemMenu(View view, int pos) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.getMenuInflater().inflate(R.menu.privacy_item_edit_menu, popup.getMenu());
        DownloadItemData item = (DownloadItemData) view.getTag();
        popup.getMenu().findItem(R.id.private_item_jump) // DO NOT show this with no source url
                .setVisible(!TextUtils.isEmpty(item.getSrcUrl()));
        popup.show();

        if (null != listener) {
            listener.onItemMenu(popup, item, pos);
        }
    }

    public void setListener(PrivacyItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header (type 0). Every other position is an item row (type 1).
        return (position == 0 ? 0 : 1);
    }

    /**
     * Looks up the row's views once, so that each bind only sets their contents.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout layout;
        private View maskView;
        private CheckBox checkBox;
        private ImageView formatIcon;
        private ImageView thumbView;
        private TextView durationView;
        private TextView nameView;
        private TextView sizeView;
        private ImageView actionButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.item_privacy_layout);
            maskView = itemView.findViewById(R.id.item_privacy_mask);
            checkBox = itemView.findViewById(R.id.item_privacy_select);
            formatIcon = itemView.findViewById(R.id.item_privacy_format);
            thumbView = itemView.findViewById(R.id.item_privacy_thumb);
            durationView = itemView.findViewById(R.id.item_privacy_duration);
            nameView = itemView.findViewById(R.id.item_privacy_name);
            sizeView = itemView.findViewById(R.id.item_privacy_size);
            actionButton = itemView.findViewById(R.id.item_privacy_action);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_privacy_header_title);
        }
    }
}
