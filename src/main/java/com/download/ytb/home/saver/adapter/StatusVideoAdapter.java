/*
 * Binds VideoBean items to cards with a Glide-loaded cover. A progress bar shows only for names
 * ending in ".mp4", and the failure and play views are hidden. The list lives in the base class's
 * dataList, and updateData either appends a page to it or replaces it. Share taps are passed by
 * position to the ShareClickListener.
 */
package com.download.ytb.home.saver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.syrenor.spn.music.VideoBean;
import com.download.ytb.shorts.adapter.BaseRecyclerAdapter;
import com.download.ytb.shorts.adapter.BaseViewHolder;

import free.speedvpn.video.downloader.R;

import java.util.List;

public class StatusVideoAdapter extends BaseRecyclerAdapter<VideoBean, StatusVideoAdapter.VideoViewHolder> {

    private ShareClickListener shareListener;

    public StatusVideoAdapter(Context context, List<VideoBean> list) {
        super(context, list);
    }

    /**
     * With isLoadMore, the new items go after the current ones: a list of 10 plus 5 new items
     * notifies an insert at position 10 with count 5. Otherwise the given list becomes dataList
     * itself and the whole view is redrawn. After a replace, a later append adds into the caller's
     * own list.
     */
    public void updateData(List<VideoBean> datas, boolean isLoadMore) {
        if (isLoadMore) {
            int position = dataList.size();
            dataList.addAll(datas);
            notifyItemRangeInserted(position, datas.size());
        } else {
            this.dataList = datas;
            notifyDataSetChanged();
        }
    }

    public void setShareListener(ShareClickListener shareListener) {
        this.shareListener = shareListener;
    }

    @Override
    protected void bindVideo(VideoViewHolder holder, VideoBean item, int position) {
        // The check is case-sensitive, so a name ending in ".MP4" is treated like an image and
        // gets no progress bar.
        if (item.getDisplayName().endsWith(".mp4")) {
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
        com.bumptech.glide.Glide.with(holder.itemView).load(item.getFileAbsName()).into(holder.cover);
        // Both views are hidden on every bind, so a recycled holder does not keep them visible.
        holder.loadFailedLayout.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.GONE);
        // Reports the position from this bind; the listener resolves it against the list it holds.
        holder.shareButton.setOnClickListener(v -> onShareButtonClick(position, v));
    }

    private void onShareButtonClick(int pos, View v) {
        if (shareListener != null) {
            shareListener.onShareClick(pos);
        }
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_status_video, parent, false));
    }

    public class VideoViewHolder extends BaseViewHolder {
        ImageView cover;
        ImageView favorite;
        ImageView shareButton;
        ProgressBar progressBar;
        private LinearLayout loadFailedLayout;
        private ImageView playIcon;

        public VideoViewHolder(View v) {
            super(v);
            cover = v.findViewById(R.id.iv_cover);
            favorite = v.findViewById(R.id.iv_favorite);
            shareButton = v.findViewById(R.id.iv_share);
            progressBar = v.findViewById(R.id.pb_loading);
            loadFailedLayout = v.findViewById(R.id.ll_load_failed);
            playIcon = v.findViewById(R.id.iv_play);
        }
    }

    public interface ShareClickListener {
        void onShareClick(int pos);
    }
}
