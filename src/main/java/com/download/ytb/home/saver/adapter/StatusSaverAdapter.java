/*
 * Shows a list of VideoBean media in a RecyclerView, loading each thumbnail with Glide from the
 * file path. Items whose selected flag is set get the done icon and no download click. Other items
 * show the download icon, and a tap on it goes to the DownloadClickListener with that item's
 * position. A tap on a thumbnail logs analytics and opens StatusSaverDetailActivity at that
 * position. Callers must call setData before anything shows, and must notify the adapter
 * themselves, because setData triggers no refresh.
 */
package com.download.ytb.home.saver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.process.AnalyticsFacade;
import com.syrenor.spn.music.VideoBean;
import com.syrenor.spn.ui.RoundImageView;
import com.common.unit.AnalyticsReporter;
import com.common.unit.report.ReportPayload;
import com.download.ytb.home.saver.StatusSaverDetailActivity;

import free.speedvpn.video.downloader.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusSaverAdapter extends RecyclerView.Adapter<StatusSaverAdapter.ImageViewHolder> {
    /**
     * Holds the caller's list itself. getItemCount treats null as empty, so no binding happens
     * before setData supplies a list.
     */
    private List<VideoBean> items;
    private Context mContext;

    private DownloadClickListener downloadListener;

    public StatusSaverAdapter(Context context) {
        this.mContext = context;
    }

    public void setData(List<VideoBean> datas) {
        this.items = datas;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @NonNull
    @Override
    public StatusSaverAdapter.ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StatusSaverAdapter.ImageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_status_saver, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StatusSaverAdapter.ImageViewHolder holder, int position) {
        // isSelected is the flag that StatusSaverManager's refresh sets when a saved copy with the
        // same name and size was found.
        final VideoBean item = items.get(position);
        com.bumptech.glide.Glide.with(mContext).load(item.getFileAbsName()).into(holder.thumbnail);
        if (item.isSelected()) {
            holder.downloadLayout.setBackgroundResource(R.drawable.bg_saver_item_downloaded_layout);
            holder.downloadIcon.setImageResource(R.drawable.ic_icon_done);
            // a recycled holder may still carry the listener of another position
            holder.downloadIcon.setOnClickListener(null);
        } else {
            holder.downloadLayout.setBackgroundResource(R.drawable.bg_saver_item_download_layout);
            holder.downloadIcon.setImageResource(R.drawable.ic_download);
            // The position captured here is the one from this bind, so the listener gets the index
            // as the list stood when the row was bound.
            holder.downloadIcon.setOnClickListener(v -> onDownloadClick(position, v));
        }
        // Set on both branches, so it replaces any thumbnail listener left from an earlier bind of
        // this holder.
        holder.thumbnail.setOnClickListener(v -> onItemClick(item, position, v));
    }

    private void onDownloadClick(int pos, View v) {
        if (downloadListener != null) {
            downloadListener.onItemDownload(pos);
        }
    }

    private void onItemClick(VideoBean item, int position, View v) {
        // The event name is fixed here; logClickEvent only classifies the file by its display
        // name.
        logClickEvent(item.getDisplayName(), "status_saver_page_click_file");
        StatusSaverDetailActivity.start(mContext, position);
    }

    private void logClickEvent(String fileName, String event) {
        Map<String, String> dto = new HashMap<>();
        // Picks a type from the lowercased extension: "clip.MP4" gives video, "a.gif" gives gif,
        // and anything else, such as "b.jpg", counts as pic.
        if (fileName.toLowerCase().endsWith(".mp4")) {
            dto.put("type", "video");
        } else if (fileName.toLowerCase().endsWith(".gif")) {
            dto.put("type", "gif");
        } else {
            dto.put("type", "pic");
        }
        AnalyticsReporter.logEvent(event);
        AnalyticsFacade.registerListener("sd_statussaver_listpage_click",
                new ReportPayload
                        .ReportEvent
                        .Segment(
                        "file",
                        "hascontent"
                )
        );
    }

    /**
     * Looks up the three views once per inflated item, so binding does not repeat findViewById.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView thumbnail;
        private RelativeLayout downloadLayout;
        private ImageView downloadIcon;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.saver_item_img);
            downloadLayout = itemView.findViewById(R.id.saver_item_download_layout);
            downloadIcon = itemView.findViewById(R.id.saver_item_download_img);
        }
    }

    public void setDownloadListener(DownloadClickListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Callback for download taps; it receives the adapter position that was bound to the tapped
     * icon.
     */
    public interface DownloadClickListener {
        void onItemDownload(int pos);
    }
}
