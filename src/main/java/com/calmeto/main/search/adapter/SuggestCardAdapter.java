/*
 * Fills the horizontal strip inside a type 2 SuggestAdapter row, showing one card per search
 * result with its image and title. The list, the source label and the query are fixed when the
 * adapter is built. Tapping a card opens the result's target in a tab, or its site when the target
 * is empty. It then sends three reports that carry the source, the query and the card's one-based
 * position.
 */
package com.calmeto.main.search.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.process.AnalyticsFacade;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabNode;
import com.syrenor.spn.ui.RoundImageView;
import com.syrenor.spn.browser.BrowserEventReporter;
import com.bumptech.glide.Glide;
import com.common.unit.AnalyticsReporter;
import com.common.unit.report.ReportPayload;
import com.calmeto.main.search.bean.SugSearchBean;
import com.calmeto.main.search.suggest.SuggestFetcher;

import free.speedvpn.video.downloader.R;

import java.util.HashMap;
import java.util.List;

public class SuggestCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<SugSearchBean.ListBean.ResBean> items;
    private Context mContext;
    /**
     * source becomes the action of the segment report and is passed to the search-page click
     * report, and query is sent as the attribute.
     */
    private String source, query;

    public SuggestCardAdapter(Context context, List<SugSearchBean.ListBean.ResBean> items, String source, String query) {
        this.mContext = context;
        // Kept by reference; getItemCount reports 0 when it is null.
        this.items = items;
        this.source = source;
        this.query = query;
    }


    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_search_sug_sq_card, parent, false);
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SugSearchBean.ListBean.ResBean bean = items.get(position);

        // The result's title goes into the view held as authorText.
        Glide.with(mContext).load(bean.getImg()).into(((CardViewHolder)holder).thumb) ;
        ((CardViewHolder)holder).authorText.setText(bean.getTitle());
        // The list never changes after construction, so the captured position still points to the
        // same bean when the card is clicked.
        holder.itemView.setOnClickListener(v -> onCardClick(bean, position, v));

    }

    private void onCardClick(SugSearchBean.ListBean.ResBean bean, int position, View v) {
        // An empty target falls back to the site, the same rule SuggestAdapter applies to its
        // single cards.
        String url = TextUtils.isEmpty(bean.getTarget()) ? bean.getSite() : bean.getTarget();
        //上报
        BrowserEventReporter.INSTANCE.reportSearchPageClick(source, query, "suggest_box");
        TabController.INSTANCE.loadUrlInTab(url, false, false, TabNode.SourceType.OneboxSource.instance);

        trackClick("movie_list", url);

        ReportPayload.ReportEvent.Segment segment = new ReportPayload.ReportEvent.Segment();
        segment.setAction(source);
        segment.setArrt(query);
        segment.setExt(SuggestFetcher.useGoogle ? "google" : "duckduckgo");
        // ext2 is the one-based card index, so the third card (position 2) reports "3".
        segment.setExt2((position + 1) + "");
        segment.setUrl(url);
        AnalyticsFacade.registerListener("sd_browser_sugbox_click", segment);
    }

    private void trackClick(String type, String url) {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", type);
        // Unlike SuggestAdapter.trackEvent, the URL is always put into the map, even when it is
        // empty or null.
        map.put("URL", url);
        AnalyticsReporter.logEventWithParams("vpn_search_sug_click", map);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView thumb;
        private TextView authorText;

        public CardViewHolder(@NonNull View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.item_search_sug_sq_card_thumb);
            authorText = itemView.findViewById(R.id.item_search_sug_sq_card_author);
        }
    }
}
