/*
 * Shows a list of audio files in a RecyclerView and tracks which rows are selected while edit mode
 * is on. setAudioList diffs the new list against the current one. Each bind reads the shared
 * checkedItems list and the editMode flag to set the row's check box, mask and icons. Row taps,
 * long presses, check-box changes and the more button are each turned into DownloadItemData and
 * passed to the optional DownloadActionListener, which also receives the popup menu built by
 * showItemMenu. Turning edit mode off empties checkedItems and rebinds every row.
 */
package com.calmeto.main.myfile.audio;

import io.reactivex.functions.Consumer;
import com.jakewharton.rxbinding3.view.RxView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;

import com.syrenor.util.FormatUtils;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.music.AudioBean;
import com.syrenor.videoplayer.util.TimeFormatter;
import com.common.unit.AnalyticsReporter;
import com.calmeto.main.myfile.MediaFileUtils;
import com.calmeto.main.myfile.download.DownloadActionListener;
import com.calmeto.main.start.binding.AbstractAudioItemBinding;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioViewHolder> {

    /**
     * Created on the first onCreateViewHolder from the parent's context and reused for every later
     * row.
     */
    private LayoutInflater inflater;
    private List<AudioBean> audioList = new ArrayList<>();
    private boolean editMode;

    /**
     * Rows selected in edit mode, matched by DownloadItemData.equals. A list passed to
     * setCheckedItems or updateCheckedItems is kept by reference, so check-box changes and
     * setEditMode(false) modify the caller's list too.
     */
    private List<DownloadItemData> checkedItems = new ArrayList<>();
    private Context mContext;
    private DownloadActionListener listener;

    public AudioListAdapter(Context context) {
        this.mContext = context;
    }

    public void setListener(DownloadActionListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the selection and rebinds every row so each check box and mask reflects it.
     */
    public void updateCheckedItems(List<DownloadItemData> items){
        this.checkedItems = items;
        notifyDataSetChanged();
    }

    public List<AudioBean> getAudioList() {
        return audioList;
    }
    /**
     * The position must be in range, or List.remove throws before any notification is sent.
     */
    public void removeItem(int position){
        audioList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The diff is computed against the old contents before they are cleared, then dispatched once
     * the list holds the new items. newList's elements are copied in, so later changes to newList
     * itself don't reach the adapter.
     */
    public void setAudioList(@NonNull List<AudioBean> newList) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new AudioDiffCallback(audioList, newList));
        audioList.clear();
        audioList.addAll(newList);
        diffResult.dispatchUpdatesTo(AudioListAdapter.this);
    }

    /**
     * Positions at or past the end are ignored instead of throwing.
     */
    public void replaceItem(int pos, AudioBean audioBean){
        if(audioList.size()>pos){
            audioList.set(pos, audioBean);
            notifyItemChanged(pos);
        }
    }

    /**
     * Unlike updateCheckedItems this does not notify, so rows already on screen keep their old
     * check state until they are rebound.
     */
    public void setCheckedItems(List<DownloadItemData> checkedItems) {
        this.checkedItems = checkedItems;
    }

    /**
     * Every row is rebound in both cases, so the check boxes and icons switch together with the
     * flag.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (!editMode) {
            checkedItems.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (audioList != null) ? audioList.size() : 0;
    }

    @NonNull
    @Override
    public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull AudioViewHolder holder, @SuppressLint("RecyclerView") int position) {
        bindItem(holder, position);
    }


    public AudioViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        AbstractAudioItemBinding binding = DataBindingUtil.inflate(inflater, R.layout.rc_item_downloaded_audio, parent, false);
        return new AudioViewHolder(binding);
    }


    public void bindItem(AudioViewHolder holder, int position) {
        holder.bind(audioList.get(position));
    }

    /**
     * Holds one row's binding. Its three listeners are created once per holder and read
     * binding.getAudio() when they fire, so after a rebind they act on the row's current item.
     */
    class AudioViewHolder extends RecyclerView.ViewHolder {
        AbstractAudioItemBinding binding;
        public AudioViewHolder(@NonNull AbstractAudioItemBinding itemView) {
            super(itemView.getRoot());
            binding = itemView;
        }

        /**
         * Keeps checkedItems free of duplicates and sets the mask to match. It also fires on
         * programmatic setChecked calls, except the one in bind, where it is detached.
         */
        CompoundButton.OnCheckedChangeListener checkedListener = (buttonView, isChecked) -> {
            // Membership is decided by DownloadItemData.equals on the freshly converted item, not
            // by reference.
            DownloadItemData downloadItemData = binding.getAudio().convertToDownloadItemData();
            binding.itemMask.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if(isChecked){
                if(!checkedItems.contains(downloadItemData)){
                    checkedItems.add(downloadItemData);
                }
            }
            else {
                if(checkedItems.contains(downloadItemData)){
                    checkedItems.remove(downloadItemData);
                }
            }
            if(listener!=null){
                listener.onItemChecked(isChecked, downloadItemData);
            }
        };

        View.OnClickListener clickListener = v -> {
            AudioBean audioBean = binding.getAudio();
            DownloadItemData downloadItemData = audioBean.convertToDownloadItemData();

            int clickedId = v.getId();
            // In edit mode a row tap flips the check box, which runs checkedListener to update the
            // selection, the mask and the listener. Outside edit mode the tap goes straight to the
            // listener.
            if (clickedId == R.id.download_root) {
                if (editMode) {
                    binding.selectBox.setChecked(!binding.selectBox.isChecked());
                } else {
                    if (listener != null) {
                        listener.onItemClick(v, binding.getAudio().convertToDownloadItemData());
                    }
                }
            } else if (clickedId == R.id.download_action) {
                // The action button reports a click in both modes.
                if (listener != null) {
                    listener.onItemClick(v, binding.getAudio().convertToDownloadItemData());
                }
            }
        };

        View.OnLongClickListener longClickListener = view -> {

            AudioBean videoBean = binding.getAudio();

            // Outside edit mode the long press is reported and consumed. In edit mode it returns
            // false, leaving the event unconsumed.
            if (!editMode) {
                if(listener!=null){
                    listener.onItemLongClick(view, videoBean.convertToDownloadItemData());
                }
                return true;
            }
            return false;
        };

        void bind(AudioBean item) {
            item.setLayoutPosition(getLayoutPosition());
            binding.setAudio(item);
            binding.setClickHandler(clickListener);
            binding.itemLayout.setOnLongClickListener(longClickListener);
            // Runs the layout's pending binding now, so it takes effect before the texts and
            // visibilities that are set by hand below.
            binding.executePendingBindings();
            setupMoreButton();

            // Null titles become empty text. The title is parsed as HTML, so an entity such as
            // &amp; displays as &.
            binding.nameText.setText(Html.fromHtml(item.getTitle() != null ? item.getTitle() : ""));
            bindDuration(binding.durationText, item.getDuration());
            bindSize(binding.sizeText, item);
            bindTitle(binding.formatText, item);

            // In edit mode both images are hidden and the check box is shown; outside it, the
            // reverse.
            binding.primaryImage.setVisibility(editMode ? View.GONE : View.VISIBLE);
            binding.secondaryImage.setVisibility(editMode ? View.GONE : View.VISIBLE);
            binding.selectBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // checkedListener from an earlier bind is detached here so restoring the state does
            // not report a change for the new item.
            binding.selectBox.setOnCheckedChangeListener(null);
            binding.selectBox.setChecked(checkedItems.contains(item.convertToDownloadItemData()));
            binding.selectBox.setOnCheckedChangeListener(checkedListener);
            // The mask is set here because checkedListener, which normally sets it, was detached
            // while the check state was restored. It shows only for selected rows in edit mode.
            binding.itemMask.setVisibility(editMode && checkedItems.contains(item.convertToDownloadItemData()) ? View.VISIBLE : View.GONE);
        }

        // Clicks on the "more" button are throttled to one per 300 ms
        private void setupMoreButton() {
            RxView.clicks(binding.secondaryImage)
                    .throttleFirst(300, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<Unit>() {
                        @Override
                        public void accept(Unit unit) {
                            handleClick(unit);
                        }

                        // Shows the popup first and logs the click with fixed music parameters.
                        // Then it hands the shown menu and the current item, tagged with the row's
                        // layout position at click time, to the listener.
                        public void handleClick(Unit v) {
                            PopupMenu popupMenu = showItemMenu(binding.secondaryImage, binding.getAudio());
                            String popAction = "dl_FileList_more_click";
                            Map<String, String> properties = new HashMap<>();
                            properties.put("type", "music");
                            properties.put("from", "music");
                            AnalyticsReporter.logEventWithParams(popAction, properties);
                            if(listener!=null) {
                                DownloadItemData item = binding.getAudio().convertToDownloadItemData();
                                item.setChildPosition(getLayoutPosition());
                                listener.onMoreClick(popupMenu, item);
                            }
                        }
                    });
        }

        private void bindDuration(TextView view, int duration) {
            // A zero or negative duration hides the label; a positive one shows it and sets the
            // formatted text.
            if (duration > 0) {
                if (view.getVisibility() == View.GONE) {
                    view.setVisibility(View.VISIBLE);
                }
                view.setText(TimeFormatter.formatDuration(duration));
            } else {
                view.setVisibility(View.GONE);
            }
        }

        private void bindSize(TextView view, AudioBean item) {
            // A null item leaves the view's existing text unchanged.
            if (item != null) {
                view.setText(FormatUtils.formatSizeCompact(item.getSize()));
            }
        }

        /**
         * Fills the format label with the extension that MediaFileUtils.getExtension derives from
         * the title.
         */
        private void bindTitle(TextView view, AudioBean item) {
            view.setText(MediaFileUtils.getExtension(item.getTitle()));
        }

    }


    /**
     * Inflates and shows the item menu, then hides entries that don't apply to this list. Of the
     * entries touched here, only rename and delete can remain visible, and both only when the
     * file's path is not a preloaded music path. The shown menu is returned so the listener can
     * use it.
     */
    private PopupMenu showItemMenu(View view, AudioBean audioBean) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);

        MenuInflater inflater = popupMenu.getMenuInflater();

        inflater.inflate(R.menu.download_item_edit_menu, popupMenu.getMenu());

        popupMenu.show();

        popupMenu.getMenu().findItem(R.id.share_file).setVisible(false);
        popupMenu.getMenu().findItem(R.id.add_to_private).setVisible(false);
        popupMenu.getMenu().findItem(R.id.add_to_play_list).setVisible(false);
        popupMenu.getMenu().findItem(R.id.convert_to_audio).setVisible(false);
        popupMenu.getMenu().findItem(R.id.rename).setVisible(!MediaFileUtils.isPreloadedMusicPath(audioBean.getFileAbsName()));
        popupMenu.getMenu().findItem(R.id.delete_file).setVisible(!MediaFileUtils.isPreloadedMusicPath(audioBean.getFileAbsName()));
        popupMenu.getMenu().findItem(R.id.go_to_website).setVisible(false);
        popupMenu.getMenu().findItem(R.id.remove_file).setVisible(false);
        popupMenu.getMenu().findItem(R.id.open_with).setVisible(false);

        return popupMenu;
    }
}
