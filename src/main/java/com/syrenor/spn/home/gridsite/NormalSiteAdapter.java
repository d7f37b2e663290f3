/*
 * Shows a fixed list of site shortcuts in a RecyclerView. Each row loads a rounded icon, shows a
 * title and opens the site's URL in the current tab when clicked. The adapter keeps its own copy
 * of the list, so later changes to the caller's list are not seen until setSites runs again.
 */
package com.syrenor.spn.home.gridsite;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.util.DisplayUtils;
import com.syrenor.spn.tab.TabController;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.common.unit.AnalyticsReporter;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.List;

public class NormalSiteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<NormalSiteCellEntity> sites = new ArrayList<>();

    public NormalSiteAdapter(List<NormalSiteCellEntity> normalSites) {
        setSites(normalSites);
    }

    /**
     * Replaces the contents in place and refreshes every row; a null list throws
     * NullPointerException from addAll.
     */
    public void setSites(List<NormalSiteCellEntity> sites) {
        this.sites.clear();
        this.sites.addAll(sites);
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_item_normal_site, parent, false);
        return new NormalSiteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NormalSiteViewHolder viewHolder = (NormalSiteViewHolder) holder;
        viewHolder.loadIcon(sites.get(position).getIconUri());
        viewHolder.setName(sites.get(position).title);
        // The listener captures the position at bind time, so the click looks up whatever entry
        // sits at that index when it fires.
        holder.itemView.setOnClickListener(v -> onItemClick(position, v));
    }

    /**
     * Logs the click with the site URL and then loads it through the tab controller.
     */
    private void onItemClick(int position, View v) {
        String url = sites.get(position).url;
        AnalyticsReporter.logEventWithParam("dl_browser_shortcut_click","website",url);
        TabController.instance.loadUrl(url, false);
    }

    @Override
    public int getItemCount() {
        return sites.size();
    }

    static class NormalSiteViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;

        TextView nameView;

        public NormalSiteViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.item_icon);
            nameView = (TextView) itemView.findViewById(R.id.item_name);
        }

        void setName(String name) {
            nameView.setText(name);
        }

        void loadIcon(Uri iconUri) {
            // Corners are rounded by a 16 unit radius converted to pixels for the view's context,
            // and the placeholder shows until the image loads.
            Glide.with(iconView).load(iconUri)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(DisplayUtils.scaledToPx(iconView.getContext(), 16.0F))))
                    .placeholder(R.drawable.abc_load_default)
                    .into(iconView);
        }

    }
}
