/*
 * Fills a RecyclerView with download options, each row showing resolution, format and size beside
 * a checkbox- or radio-style button. When a row's size is unknown, bindItem starts a UrlFetcher
 * for the video url. It also starts one for the audio url while no audio length is known and none
 * is running. The callbacks post back to the row's views and write sizes into the shared
 * DownloadItem list. One audio length, kept in audioSize, is added to the video length of rows
 * that have an audio url. A failed or empty fetch marks the row with size 2 and moves its check to
 * the next row, and the row then refuses clicks.
 */
package com.syrenor.spn.downwebvideo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.util.FormatUtils;
import com.syrenor.spn.ui.ToastHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.common.unit.DebugConfig;
import com.network.request.UrlFetcher;

import free.speedvpn.video.downloader.R;

import java.util.List;

public class DownloadItemAdapter extends RecyclerView.Adapter<DownloadItemAdapter.ItemViewHolder> {

    /**
     * Audio length shared by all rows, taken from any bound item whose audiosize is nonzero or
     * else from the audio fetch; zero means not yet known.
     */
    private long audioSize;
    private Context mContext;
    private List<DownloadItem> items;
    private OnItemCheckedListener listener;

    /**
     * Set while an audio fetch is running so binding other rows starts no second one; onError
     * clears it, so a later bind can try again.
     */
    private boolean audioRequested = false;
    /**
     * Set when the audio fetch ends either way, so a video length can be shown even when the audio
     * length stayed zero.
     */
    private boolean audioLoaded = false;
    /**
     * 1 selects the landscape row layout, any other value the portrait one.
     */
    private int mType = 0;

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public DownloadItemAdapter(Context context, List<DownloadItem> items, OnItemCheckedListener liter, int mType) {
        this.mContext = context;
        this.items = items;
        this.listener = liter;
        this.mType = mType;
    }

    /**
     * Only switches the button drawable between checkbox and radio look; in both modes a click
     * toggles the clicked item alone.
     */
    private boolean checkboxMode = false;

    public boolean isCheckboxMode() {
        return checkboxMode;
    }

    public void setCheckboxMode(boolean checkboxMode) {
        this.checkboxMode = checkboxMode;
    }

    /**
     * The adapter writes checked, size and videosize back into the items of this same list, so the
     * caller sees those changes; every row is rebound.
     */
    public void setItems(List<DownloadItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // type 1 uses the landscape item layout
        if (mType == 1) {
            view = LayoutInflater.from(mContext).inflate(R.layout.down_item_rcy_checkbox_land, parent, false);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.down_item_rcy_checkbox, parent, false);
        }
        ItemViewHolder viewHolder = new ItemViewHolder(view);
        return viewHolder;
    }


    /**
     * The steps run in order. Texts and drawable are reset first because the holder may have shown
     * another row. The size branch runs next and may start fetches. Only then are the check state,
     * click listener and colours applied from item.checked.
     */
    public void bindItem(ItemViewHolder holder, int position) {
        DownloadItem item = items.get(position);
        if (!TextUtils.isEmpty(item.resolution)) {
            holder.resolutionText.setText(item.resolution.toUpperCase());
        }

        if (isCheckboxMode()) {
            holder.checkBox.setButtonDrawable(R.drawable.download_checkbox_drawable);
        } else {
            holder.checkBox.setButtonDrawable(R.drawable.download_radio_drawable);
        }

        // Cleared so a recycled holder does not show the previous row's size while this row's
        // length is still being fetched.
        holder.sizeText.setText("");

        // Any item that already carries an audio length sets the shared value, and a nonzero value
        // stops the audio fetch below.
        if (item.audiosize != 0) {
            audioSize = item.audiosize;
        }
        if (audioSize == 0 && !TextUtils.isEmpty(item.downloadaudiourl) && !audioRequested) {
            audioRequested = true;
            // These callbacks update only adapter fields, not views; rows pick up the audio length
            // when bound again or when their own video length arrives.
            new UrlFetcher(item.downloadaudiourl, new UrlFetcher.Callback() {
                @Override
                public void onError(String errorMessage) {
                    audioRequested = false;
                    audioLoaded = true;
                    boolean timeout = "url_error".equals(errorMessage);
                    DebugConfig.d("devlog", "errorMessage:" + errorMessage);
                }

                @Override
                public void onUrlUpdated(String url) {

                }

                @Override
                public void onContentLength(long size) {
                    try {
                        audioLoaded = true;
                        audioSize = size;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).send();
        }

        // Branch order picks the size source. movie_down rows show their prepared text. A size of
        // 2 without a video length is a known failure. A size and video length both below 1 need a
        // fetch. A known video length is summed with audio. Anything else shows item.size as it
        // is.
        if ("movie_down".equals(item.tag)) {
            if (!TextUtils.isEmpty(item.videoSizeShow)) {
                holder.sizeText.setText(item.videoSizeShow);
                holder.thumbnail.setVisibility(View.GONE);
            }
        } else if (item.size == 2 && item.videosize < 1) {
            holder.sizeText.setText(R.string.res_error);
            holder.thumbnail.setVisibility(View.GONE);
        } else if (item.size < 1 && item.videosize < 1) {
            // The tag lets the callbacks tell whether this holder still shows the same row. A
            // redirect only moves the row's url, so the resolution check below still matches.
            holder.sizeText.setTag(item.resolution);
            // Each bind of a row with an unknown size starts a new fetch; sizes written by the
            // callbacks send later binds to the other branches.
            new UrlFetcher(item.downloadurl, new UrlFetcher.Callback() {
                @Override
                public void onError(String errorMessage) {
                    try {
                        DebugConfig.d("devlog", "errorMessage video:" + errorMessage);
                        DebugConfig.d("devlog", "errorMessage video url :" + item.downloadurl);
                        if ("url_error".equals(errorMessage)) {
                            // post queues the update onto the UI thread of sizeText, where view
                            // changes must run.
                            holder.sizeText.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (holder.sizeText.getTag() != null && holder.sizeText.getTag().equals(item.resolution)) {
                                        if (item.checked) {
                                            item.checked = false;
                                            holder.checkBox.setChecked(item.checked);
                                            // The check moves to the next row in the data only.
                                            // For example, if checked row 0 of 3 fails, row 1
                                            // shows as checked when it is next bound. A failing
                                            // last row passes the check to nobody.
                                            if (position < items.size() - 1) {
                                                items.get(position + 1).checked = true;
                                            }
                                            holder.itemLayout.setBackgroundResource(R.drawable.bg_down_default);
                                            holder.sizeText.setTextColor(mContext.getResources().getColor(R.color.transparent_black_38));
                                            holder.resolutionText.setTextColor(mContext.getResources().getColor(R.color.transparent_black_87));
                                            holder.formatText.setTextColor(mContext.getResources().getColor(R.color.transparent_black_38));
                                            if (listener != null) {
                                                // The listener gets checked false and this row's
                                                // position, so it learns the check was dropped.
                                                listener.onItemChecked(item, holder.checkBox.isChecked(), position);
                                            }
                                        }
                                        // Marks the failure so later binds take the error branch
                                        // and clicks on this row are refused.
                                        items.get(position).size = 2;
                                        holder.sizeText.setText(R.string.res_error);
                                        holder.thumbnail.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onUrlUpdated(String url) {
                    item.downloadurl = url;
                }

                @Override
                public void onContentLength(final long size) {
                    try {
                        holder.sizeText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (holder.sizeText.getTag() != null && holder.sizeText.getTag().equals(item.resolution)) {
                                    // A length of zero or less is handled like an error: like
                                    // onError, it tells the listener that the item was unchecked.
                                    if (size < 1) {
                                        if (item.checked) {
                                            item.checked = false;
                                            holder.checkBox.setChecked(item.checked);
                                            if (position < items.size() - 1) {
                                                items.get(position + 1).checked = true;
                                            }
                                            holder.itemLayout.setBackgroundResource(R.drawable.bg_down_default);
                                            holder.sizeText.setTextColor(mContext.getResources().getColor(R.color.transparent_black_38));
                                            holder.resolutionText.setTextColor(mContext.getResources().getColor(R.color.transparent_black_87));
                                            holder.formatText.setTextColor(mContext.getResources().getColor(R.color.transparent_black_38));
                                            if (listener != null) {
                                                listener.onItemChecked(item, holder.checkBox.isChecked(), position);
                                            }
                                        }

                                        items.get(position).size = 2;
                                        holder.sizeText.setText(R.string.res_error);
                                        holder.thumbnail.setVisibility(View.GONE);
                                    } else {
                                        if (items.size() > 0) {
                                            // The video length is stored even when the total
                                            // cannot be shown yet, so a later bind reaches the
                                            // known-video-length branch and adds the audio length
                                            // there.
                                            items.get(position).videosize = size;
                                            item.videosize = size;
                                        }
                                        if (!TextUtils.isEmpty(item.downloadaudiourl)) {
                                            boolean isOKay = audioLoaded;
                                            // For example, video 5,000,000 and audio 1,000,000
                                            // bytes give item.size 6,000,000, shown through
                                            // formatSizeCompact. While the audio fetch is still
                                            // running and audioSize is 0, the text stays empty
                                            // until a later bind.
                                            if (isOKay || audioSize != 0) {
                                                if (items.size() > 0) {
                                                    item.size = size + audioSize;
                                                    holder.sizeText.setText(FormatUtils.formatSizeCompact(item.size));
                                                    items.get(position).videosize = size;
                                                    holder.thumbnail.setVisibility(View.GONE);
                                                }
                                            }
                                        } else {
                                            if (items.size() > 0) {
                                                item.size = size;
                                                holder.sizeText.setText(FormatUtils.formatSizeCompact(item.size));
                                                items.get(position).size = item.size;
                                                holder.thumbnail.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).send();
        } else if (item.videosize != 0) {
            if (!TextUtils.isEmpty(item.downloadaudiourl)) {
                item.size = item.videosize + audioSize;
            } else {
                item.size = item.videosize;
            }
            holder.sizeText.setText(FormatUtils.formatSizeCompact(item.size));
            holder.thumbnail.setVisibility(View.GONE);
        } else {
            // Reached only when videosize is 0 and item.size is at least 1 and not 2, so the
            // stored size is shown as it is.
            try {
                holder.sizeText.setText(FormatUtils.formatSizeCompact(item.size));
                holder.thumbnail.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }


        if (!TextUtils.isEmpty(item.format)) {
            holder.formatText.setText(item.format.toUpperCase());
        }
        // Set on every bind, since a recycled checkbox keeps the state of the row it last showed.
        holder.checkBox.setChecked(item.checked);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row whose size text equals the error string only shows a toast, leaving its
                // check state and the listener alone.
                if (!TextUtils.isEmpty(holder.sizeText.getText()) && mContext.getResources().getString(R.string.res_error).equals(holder.sizeText.getText())) {
                    //无法下载
                    ToastHelper.showMessageById(mContext, R.string.res_nodownload);
                    return;
                }
                // Only this item is toggled; unchecking other rows is left to the listener.
                item.checked = !item.checked;
                holder.checkBox.setChecked(item.checked);
                if (!item.checked) {
                    //没有选中的状态
                    holder.itemLayout.setBackgroundResource(R.drawable.bg_down_default);
                    holder.sizeText.setTextColor(mContext.getResources().getColor(R.color.transparent_black_38));
                    holder.resolutionText.setTextColor(mContext.getResources().getColor(R.color.transparent_black_87));
                    holder.formatText.setTextColor(mContext.getResources().getColor(R.color.transparent_black_38));
                } else {
                    //选中的状态
                    holder.itemLayout.setBackgroundResource(R.drawable.bg_down_select);
                    holder.sizeText.setTextColor(mContext.getResources().getColor(R.color.md_orange_A700));
                    holder.resolutionText.setTextColor(mContext.getResources().getColor(R.color.md_orange_A700));
                    holder.formatText.setTextColor(mContext.getResources().getColor(R.color.md_orange_A700));
                }
                if (listener != null) {
                    // position is the one captured when this row was bound.
                    listener.onItemChecked(item, holder.checkBox.isChecked(), position);
                }
            }
        });
        // Colours are reapplied on every bind because a recycled holder keeps the styling of its
        // previous row.
        if (item.checked) {
            holder.itemLayout.setBackgroundResource(R.drawable.bg_down_select);
            holder.sizeText.setTextColor(mContext.getResources().getColor(R.color.md_orange_A700));
            holder.resolutionText.setTextColor(mContext.getResources().getColor(R.color.md_orange_A700));
            holder.formatText.setTextColor(mContext.getResources().getColor(R.color.md_orange_A700));
        } else {
            holder.itemLayout.setBackgroundResource(R.drawable.bg_down_default);
            holder.sizeText.setTextColor(mContext.getResources().getColor(R.color.transparent_black_38));
            holder.resolutionText.setTextColor(mContext.getResources().getColor(R.color.transparent_black_87));
            holder.formatText.setTextColor(mContext.getResources().getColor(R.color.transparent_black_38));
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return items == null ? 0 : items.size();

    }

    /**
     * Called on each row click that toggles, and from the fetch callbacks with checked false when
     * a checked row turns out unusable.
     */
    public interface OnItemCheckedListener {
        void onItemChecked(DownloadItem item, boolean checked, int position);
    }

    /**
     * Inner class so it can reach mContext for Glide; sizeText and formatText are package-visible
     * while the other views are private.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView resolutionText;
        private CheckBox checkBox;
        TextView sizeText;
        TextView formatText;
        private RelativeLayout itemLayout;
        private ImageView thumbnail;

        public ItemViewHolder(View view) {
            super(view);
            resolutionText = view.findViewById(R.id.item_resolution);
            checkBox = view.findViewById(R.id.item_checked);
            sizeText = view.findViewById(R.id.item_size);
            formatText = view.findViewById(R.id.item_format);
            itemLayout = view.findViewById(R.id.item_layout);
            this.thumbnail = view.findViewById(R.id.item_image);
            // The down_item_size image is loaded with full disk caching into the thumbnail;
            // bindItem hides it once a row shows a size or the error text.
            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(mContext)
                    .load(R.drawable.down_item_size)
                    .apply(requestOptions)
                    .into(thumbnail);
        }
    }
}
