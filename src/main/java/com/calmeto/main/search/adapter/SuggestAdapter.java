/*
 * Shows search suggestions as one of four kinds of row, chosen by each bean's type: 1 is a large
 * video card, 2 is a horizontal strip of cards backed by SuggestCardAdapter, 3 is a square card,
 * and any other value is a plain text suggestion. setItems replaces the list and the current query
 * together, and that query goes into the analytics reports sent from the rows. Tapping a type 1 or
 * type 3 card opens the result's target URL in a tab through TabController, or its site when the
 * target is empty. Text rows call back into SuggestListener, either to search or to fill the
 * query.
 */
package com.calmeto.main.search.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.process.AnalyticsFacade;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabNode;
import com.syrenor.spn.browser.BrowserEventReporter;
import com.bumptech.glide.Glide;
import com.common.unit.AnalyticsReporter;
import com.common.unit.RecyclerViewNoBugLinearLayoutManager;
import com.common.unit.report.ReportPayload;
import com.calmeto.main.search.bean.SugSearchBean;
import com.calmeto.main.search.suggest.SuggestFetcher;
import com.calmeto.main.start.DvbApplication;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SuggestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * setItems swaps a null list for an empty one, so this field stays non-null once it is set.
     */
    private List<SugSearchBean> items = new ArrayList<>();
    /**
     * Used for Glide requests and for the nested strip adapters; layouts are inflated with the
     * application context instead.
     */
    private Context context;
    /**
     * The text the suggestions belong to. It becomes the attribute of each segment report and is
     * passed to every nested card adapter.
     */
    private String query;
    public SuggestListener listener;

    public SuggestAdapter(Context context) {
        this.context = context;
    }

    /**
     * Both fields are set before notifyDataSetChanged, so the rows it rebinds already see the new
     * query.
     */
    public void setItems(List<SugSearchBean> items, String query) {
        this.items = items == null ? new ArrayList<>() : items;
        this.query = query;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null && items.size() == 0) {
            return 0;
        }
        // The bean's type picks the holder in onCreateViewHolder: 1, 2 and 3 map to card layouts,
        // and any other value maps to the text row.
        return items.get(position).getType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {  //大图
            View v = LayoutInflater.from(DvbApplication.getContext()).inflate(R.layout.item_search_sug_video, parent, false);
            return new VideoViewHolder(v);
        }

        if (viewType == 2) { //长图小卡
            View v= LayoutInflater.from(DvbApplication.getContext()).inflate(R.layout.item_search_sug_video_list, parent, false);
            return new VideoListViewHolder(v);
        }

        if (viewType == 3) {  //方图
            View v = LayoutInflater.from(DvbApplication.getContext()).inflate(R.layout.item_search_sug_sq, parent, false);
            return new SquareViewHolder(v);
        }

        // Used for every type other than 1, 2 and 3, including 0.
        View v = LayoutInflater.from(DvbApplication.getContext()).inflate(R.layout.item_search_sug, parent, false);
        return new PlaceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {  //大图
            // A bean with an empty result list clears the card and its click listener.
            if (items.size() > 0 && items.size() > position) {
                SugSearchBean item = items.get(position);
                List<SugSearchBean.ListBean.ResBean> data = item.getList();
                if (data == null || data.size() <= 0) {
                    // Clearing the Glide target cancels any pending load, so a reused holder does
                    // not show the previous row's image.
                    Glide.with(context).clear(((VideoViewHolder) holder).thumb);
                    ((VideoViewHolder) holder).titleView.setText("");
                    ((VideoViewHolder) holder).authorView.setText("");
                    ((VideoViewHolder) holder).siteView.setText("");
                    holder.itemView.setOnClickListener(null);
                    return;
                }

                // Only the bean's first result is shown; later entries in its list are not used by
                // this row.
                SugSearchBean.ListBean.ResBean bean = data.get(0);
                Glide.with(context).load(bean.getImg()).into(((VideoViewHolder) holder).thumb) ;
                ((VideoViewHolder) holder).titleView.setText(bean.getTitle());
                ((VideoViewHolder) holder).authorView.setText(bean.getAuthor());
                ((VideoViewHolder) holder).siteView.setText(bean.getSite());

                // The show event is sent on every bind, so a row that scrolls back into view is
                // reported again.
                trackEvent("vpn_search_sug_show", "movie", null);
                // The listener is set again on each bind, which replaces the one left by the
                // holder's previous row.
                holder.itemView.setOnClickListener(v -> onBoxClick(bean, v));
            }
        }

        if (holder instanceof VideoListViewHolder) { //长图小卡
            if (items.size() > 0 && items.size() > position) {
                SugSearchBean item = items.get(position);
                List<SugSearchBean.ListBean.ResBean> data = item.getList();
                // An empty list returns before the strip is touched or a show event is sent.
                if (data == null || data.size() <= 0) {
                    return;
                }
                // A new layout manager and adapter are built on each bind, so the strip shows this
                // bean's list. The cards report with the "home" source and the current query.
                RecyclerViewNoBugLinearLayoutManager layoutManager = new RecyclerViewNoBugLinearLayoutManager(context);
                layoutManager.setOrientation(RecyclerViewNoBugLinearLayoutManager.HORIZONTAL);
                SuggestCardAdapter adapter = new SuggestCardAdapter(context, data, "home", query);
                ((VideoListViewHolder)holder).cardList.setLayoutManager(layoutManager);
                ((VideoListViewHolder)holder).cardList.setAdapter(adapter);

                trackEvent("vpn_search_sug_show", "movie_list", null);
            }
        }

        if (holder instanceof SquareViewHolder) {  //方图
            if (items.size() > 0 && items.size() > position) {
                SugSearchBean item = items.get(position);
                List<SugSearchBean.ListBean.ResBean> data = item.getList();
                if (data == null || data.size() <= 0) {
                    Glide.with(context).clear(((SquareViewHolder) holder).thumb);
                    ((SquareViewHolder) holder).titleView.setText("");
                    ((SquareViewHolder) holder).authorView.setText("");
                    ((SquareViewHolder) holder).siteView.setText("");
                    holder.itemView.setOnClickListener(null);
                    return;
                }

                SugSearchBean.ListBean.ResBean bean = data.get(0);
                Glide.with(context).load(bean.getImg()).into(((SquareViewHolder) holder).thumb) ;
                ((SquareViewHolder) holder).titleView.setText(bean.getTitle());
                ((SquareViewHolder) holder).authorView.setText(bean.getAuthor());
                // A square card with no site text shows a fixed default site string. This only
                // affects the label; the click URL still comes from the target or the site.
                String site = TextUtils.isEmpty(bean.getSite()) ? "www.xvideos.com" : bean.getSite();
                ((SquareViewHolder) holder).siteView.setText(site);

                trackEvent("vpn_search_sug_show", "sq", null);
                // The bean is captured per bind, so the click opens the result this holder
                // currently shows.
                holder.itemView.setOnClickListener(v -> onSquareClick(bean, v));
            }
        }

        if (holder instanceof PlaceViewHolder) {
            if (items.size() > 0 && items.size() > position) {
                // Double quotes are removed once here. The shown text, the searched text and the
                // reported title therefore all match.
                String placeQuery = items.get(position).getSugStr().replaceAll("\"", "");
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // "suggest" is passed as fromTag to mark that the search came from a
                            // suggestion row.
                            listener.onSearch(placeQuery, "suggest");
                        }

                        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
                        segment.setAction("home");
                        segment.setArrt(query);
                        // The provider label is read from SuggestFetcher.useGoogle when the click
                        // happens, not when the suggestions were fetched.
                        segment.setExt(SuggestFetcher.useGoogle ? "google" : "duckduckgo");
                        segment.setTitle(placeQuery);
                        AnalyticsFacade.registerListener("sd_browser_sug_click", segment);
                    }
                });

                ((PlaceViewHolder) holder).textView.setText(placeQuery);
                ((PlaceViewHolder) holder).placeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The icon only passes the suggestion to onFillQuery. It sends no
                            // report and does not call onSearch.
                            listener.onFillQuery(placeQuery, "suggest");
                        }
                    }
                });

            }
        }
    }

    private void onBoxClick(SugSearchBean.ListBean.ResBean bean, View v ) {
        // An empty target falls back to the site, so a result with an empty target and a non-empty
        // site opens the site.
        String url = TextUtils.isEmpty(bean.getTarget()) ? bean.getSite() : bean.getTarget();

        //上报
        BrowserEventReporter.INSTANCE.reportSearchPageClick("home", query, "suggest_box");
        // The page opens through TabController with OneboxSource as the tab's source type.
        TabController.INSTANCE.loadUrlInTab(url, false, false, TabNode.SourceType.OneboxSource.instance);

        trackEvent("vpn_search_sug_click", "movie", url);

        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
        segment.setAction("home");
        segment.setArrt(query);
        segment.setExt(SuggestFetcher.useGoogle ? "google" : "duckduckgo");
        // ext2 holds the one-based card position. A big card shows a single result, so it is
        // always "1", which matches how SuggestCardAdapter numbers the strip cards.
        segment.setExt2("1");
        segment.setUrl(url);
        AnalyticsFacade.registerListener("sd_browser_sugbox_click", segment);
    }

    /**
     * Chooses the URL and loads the tab the same way as onBoxClick, but sends only the search-page
     * click and trackEvent reports, with no sd_browser_sugbox_click segment.
     */
    private void onSquareClick(SugSearchBean.ListBean.ResBean bean, View v ) {
        String url = TextUtils.isEmpty(bean.getTarget()) ? bean.getSite() : bean.getTarget();

        //上报
        BrowserEventReporter.INSTANCE.reportSearchPageClick("home", query, "suggest_box");
        TabController.INSTANCE.loadUrlInTab(url, false, false, TabNode.SourceType.OneboxSource.instance);

        trackEvent("vpn_search_sug_click", "sq", url);

    }

    private void trackEvent(String event, String type, String url) {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", type);
        // The URL is added only for click events with a non-empty URL. Show events pass null and
        // carry only the type.
        if (!TextUtils.isEmpty(url) && "vpn_search_sug_click".equals(event)) {
            map.put("URL", url);
        }
        AnalyticsReporter.logEventWithParams(event, map);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumb;
        private TextView titleView;
        private TextView authorView;
        private TextView siteView;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.item_search_sug_thumb);
            titleView = itemView.findViewById(R.id.item_search_sug_title);
            authorView = itemView.findViewById(R.id.item_search_sug_author);
            siteView = itemView.findViewById(R.id.item_search_sug_site);
        }
    }

    class VideoListViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView cardList;
        public VideoListViewHolder(@NonNull View itemView) {
            super(itemView);
            cardList = itemView.findViewById(R.id.item_search_sug_rcy);
        }
    }

    class SquareViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumb;
        private TextView titleView;
        private TextView authorView;
        private TextView siteView;

        public SquareViewHolder(@NonNull View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.item_search_sug_sq_thumb);
            titleView = itemView.findViewById(R.id.item_search_sug_sq_title);
            authorView = itemView.findViewById(R.id.item_search_sug_sq_author);
            siteView = itemView.findViewById(R.id.item_search_sug_sq_site);
        }
    }

    public class PlaceViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView placeIcon;

        public PlaceViewHolder(@NonNull View itemView) {
            super(itemView);
            // The text view's id comes from another module's R class, so the item layout must use
            // that id or textView is null.
            textView = itemView.findViewById(co.melvono.lib.strongswan.R.id.text);
            placeIcon = itemView.findViewById(R.id.sugplace);
        }
    }

    public void setListener(SuggestListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for plain text rows: onSearch runs when the row is tapped and onFillQuery when its
     * icon is tapped. Both receive "suggest" as fromTag.
     */
    public interface SuggestListener {
        void onSearch(String title, String fromTag);
        void onFillQuery(String title, String fromTag);
    }

}
