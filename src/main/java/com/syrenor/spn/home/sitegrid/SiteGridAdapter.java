/*
 * Shows grid site items in a RecyclerView as three row kinds chosen per item: a title row, a
 * separator row and a clickable site row. Site and title rows load icons through SiteDataHelper
 * and show the item's title, and clicks on site rows go to an optional ItemClickListener. The list
 * is held by reference, so whoever changes it must notify the adapter, as ListUpdater does.
 */
package com.syrenor.spn.home.sitegrid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.dao.gen.DaoSession;
import com.syrenor.dao.gen.GridSiteItem;
import com.syrenor.spn.home.gridsite.GridSiteManager;
import com.syrenor.spn.home.search.SiteDataHelper;
import com.common.unit.ui.Logger;

import free.speedvpn.video.downloader.R;

import java.util.List;

public class SiteGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These values must match the literals 0, 1 and 2 that onBindViewHolder compares against.
     */
    private final int viewTypeNewType = 0;
    private final int viewTypeItem = 1;
    private final int viewTypeSeparator = 2;
    private List<GridSiteItem> sites;
    private boolean showTitleFlag = false;

    private ItemClickListener itemClickListener;
    private Context context;
    private SiteDataHelper iconLoader;
    private DaoSession session;

    public SiteGridAdapter(Context context, SiteDataHelper iconLoader, DaoSession session, List<GridSiteItem> sites, boolean showTitleFlag) {
        this.context = context;
        this.iconLoader = iconLoader;
        this.session = session;
        this.sites = sites;
        this.showTitleFlag = showTitleFlag;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeNewType) {
            return new NewTypeViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.add_grid_site_rv_item_new_type, parent, false));
        } else {
            // Separators reuse SiteViewHolder with their own layout, so they get its click handler
            // but are never bound.
            if (viewType == viewTypeSeparator) {
                return new SiteViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.add_grid_site_rv_item_new_separator, parent, false));
            } else {
                return new SiteViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.add_grid_site_rv_item_new, parent, false));
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        int viewType = getItemViewType(position);

        // Each cast relies on onCreateViewHolder having built the matching holder class for the
        // same view type.
        if (viewType == 0) {
            ((NewTypeViewHolder) vh).bindSite(sites.get(position));
        } else if (viewType == 2) {
            // separators have nothing to bind
        } else if (viewType == 1) {
            ((SiteViewHolder) vh).bind(sites.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the grid asks getItemViewType for no positions.
        return sites == null ? 0 : sites.size();
    }

    @Override
    public int getItemViewType(int position) {
        // isShowTitle is checked before isShowLogo, so an item with both flags becomes a title
        // row.
        if (sites.get(position).isShowTitle()) {
            return viewTypeNewType;
        }
        if (sites.get(position).isShowLogo()) {
            return viewTypeSeparator;
        }
        return viewTypeItem;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onSiteClicked(GridSiteItem entity, int position, TextView tag_title);
    }

    private class NewTypeViewHolder extends RecyclerView.ViewHolder {
        GridSiteItem site;
        ImageView iconView;
        TextView titleView;

        public NewTypeViewHolder(View row) {
            super(row);
            iconView = row.findViewById(R.id.add_grid_site_rv_item_icon);
            titleView = row.findViewById(R.id.add_grid_site_rv_item_title);
        }

        public void bindSite(GridSiteItem site) {
            // A null item leaves the holder showing whatever it displayed before.
            if (site == null) return;
            this.site = site;

            iconLoader.loadIcon(site, iconView, context);
            titleView.setText(site.getTitle());
        }
    }

    private class SiteViewHolder extends RecyclerView.ViewHolder {
        GridSiteItem site;
        ImageView iconView;
        TextView titleView;
        /**
         * The position is recorded at bind time and handed to the click listener as it stood then.
         */
        int position;

        public SiteViewHolder(View row) {
            super(row);

            iconView = row.findViewById(R.id.add_grid_site_rv_item_icon);
            titleView = row.findViewById(R.id.add_grid_site_rv_item_title);
            // The listener is set once per holder; onItemClick reads site and position at click
            // time, so it follows rebinding.
            row.setOnClickListener(v -> onItemClick(v));
        }

        private void onItemClick(View v) {
            try {
                if (itemClickListener != null) {
                    // Exceptions thrown by the listener are printed instead of crashing the click.
                    itemClickListener.onSiteClicked(site, position, titleView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void bind(GridSiteItem site, int position) {
            if (site == null) return;
            this.position = position;

            this.site = site;
            iconLoader.loadIcon(site, iconView, context);
            titleView.setText(site.getTitle());

            boolean enabled = site.isEnabled();
            // Enabled items, from an isRec of "1", get a red title; others get a mostly opaque
            // black.
            titleView.setTextColor(enabled ? Color.RED : 0xDE000000);

            // The check only feeds the debug log and does not change the row.
            boolean add = isAdded();
            Logger.d("mtest", "isAdd: " + site.getTitle() + "  " + add);
        }

        private boolean isAdded() {
            // A fresh typed-URL check flow is created on each call, and only its isCancelled state
            // is read.
            return GridSiteManager.instance.createTypedUrlCheckFlow(session).isCancelled();
        }
    }
}
