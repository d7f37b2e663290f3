/*
 * Shows one card per tab item in the tab switcher, each with a thumbnail, a title, a close button
 * and a header view that appears only at the first two positions. Closing a card does four things:
 * it removes the tab at that index from TabController, drops the item from the shared list,
 * notifies the RecyclerView and calls the listener once the list is empty. Tapping a thumbnail
 * reports its position to the listener. Dark mode only changes the close icon and the title
 * colour, fixed when each holder is built.
 */
package com.syrenor.spn.tab.switcher;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabSwitcherView;
import com.syrenor.spn.tab.BrowserTab;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.a.BaseApplication;

import java.util.ArrayList;

public final class TabSwitcherAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private boolean darkMode;
    /**
     * The same list object the caller passed in, so removals made here also show in the caller's
     * list.
     */
    private ArrayList<TabSwitcherView.TabItem> tabItems;
    private TabActionListener tabActionListener;

    public interface TabActionListener {
        void onTabClicked(int i);

        void onAllTabsClosed();
    }

    public TabSwitcherAdapter(Activity context, boolean darkMode, ArrayList<TabSwitcherView.TabItem> tabItemList) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tabItemList, "tabItems");
        this.activity = context;
        this.darkMode = darkMode;
        this.tabItems = tabItemList;
    }

    public final ArrayList<TabSwitcherView.TabItem> getTabItems() {
        return this.tabItems;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TabViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public final void setTabActionListener(TabActionListener listener) {
        Intrinsics.checkNotNullParameter(listener, "tabAction");
        this.tabActionListener = listener;
    }

    public final TabViewHolder inflateHolder(ViewGroup parent, int i) {
        Intrinsics.checkNotNullParameter(parent, "parent");

        // Inflated without a parent, so the inflater does not apply the root layout parameters
        // from the XML.
        View inflate = View.inflate(this.activity, R.layout.item_tab_switcher, null);
        Intrinsics.checkNotNullExpressionValue(inflate, "View.inflate(context, R.\u2026.item_tab_switcher, null)");

        return new TabViewHolder(inflate, this.darkMode);
    }

    @Override
    public int getItemCount() {
        return this.tabItems.size();
    }

    public void bindHolder(final TabViewHolder holder, final int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        View view = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(view, "holder.itemView");
        view.setTag(Integer.valueOf(position));

        TabSwitcherView.TabItem tabItem = this.tabItems.get(position);
        Intrinsics.checkNotNullExpressionValue(tabItem, "tabItems[position]");
        holder.bindTab(tabItem);

        holder.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                // Reads the holder's position at click time, so earlier removals do not shift
                // which tab is closed; NO_POSITION means the holder no longer has a place in the
                // adapter, and the click is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // The controller tab and the list item are removed by the same index, which relies
                // on both being in the same order.
                removeTab(pos);
                TabSwitcherAdapter.this.getTabItems().remove(pos);
                TabSwitcherAdapter.this.notifyItemRemoved(pos);
                // Rebinds the items that moved up. Example: removing position 1 from 4 items
                // leaves 3, so positions 1 and 2 are rebound with new tags and click handlers.
                TabSwitcherAdapter.this.notifyItemRangeChanged(pos, TabSwitcherAdapter.this.getTabItems().size() - pos);
                if (TabSwitcherAdapter.this.getTabItems().size() == 0) {
                    TabActionListener listener = tabActionListener;
                    if (listener != null) {
                        listener.onAllTabsClosed();
                    }
                }
            }
        });

        holder.getThumbnailView().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                TabActionListener listener = tabActionListener;
                if (listener != null) {
                    // Reports the position captured when this holder was last bound.
                    listener.onTabClicked(position);
                }
            }
        });

        // 0 is View.VISIBLE and 8 is View.GONE, so only positions 0 and 1 show the header.
        holder.getHeaderView().setVisibility((position == 0 || position == 1) ? 0 : 8);
    }

    /**
     * Indexes outside the controller's range are ignored, and the caller still removes the list
     * item.
     */
    private final void removeTab(int i) {
        if (i >= 0 && i < TabController.instance.getTabCount()) {
            BrowserTab remove = TabController.instance.getTabAt(i);
            TabController.instance.removeTab(remove);
        }
    }

    public static final class TabViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnailView;
        private TextView titleView;
        private ImageView closeButton;
        private View headerView;

        public TabViewHolder(View view, boolean darkMode) {
            super(view);

            View findViewById = view.findViewById(R.id.iv_tab);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.iv_tab)");
            this.thumbnailView = (ImageView) findViewById;

            View findViewById2 = view.findViewById(R.id.tv_title);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.tv_title)");
            this.titleView = (TextView) findViewById2;

            View findViewById3 = view.findViewById(R.id.iv_close);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "itemView.findViewById(R.id.iv_close)");
            this.closeButton = (ImageView) findViewById3;

            View findViewById4 = view.findViewById(R.id.view_header);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "itemView.findViewById(R.id.view_header)");
            this.headerView = findViewById4;

            // Colours are read through the BaseApplication context, not the activity.
            this.closeButton.setImageResource(darkMode ? R.drawable.ic_close_white : R.drawable.ic_close);

            TextView title = this.titleView;
            Resources resources;
            int colorId;
            if (darkMode) {
                resources = BaseApplication.getContext().getResources();
                colorId = R.color.color_white;

            } else {
                resources = BaseApplication.getContext().getResources();
                colorId = R.color.transparent_black_60;
            }

            title.setTextColor(resources.getColor(colorId));
        }


        public final ImageView getThumbnailView() {
            return this.thumbnailView;
        }

        public final ImageView getCloseButton() {
            return this.closeButton;
        }

        public final View getHeaderView() {
            return this.headerView;
        }

        public final void bindTab(TabSwitcherView.TabItem tabItem) {
            Intrinsics.checkNotNullParameter(tabItem, "tabItem");
            this.thumbnailView.setImageBitmap(tabItem.getBitmap());
            this.titleView.setText(tabItem.getTitle());
        }
    }
}
