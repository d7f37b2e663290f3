/*
 * Shows a ranked list of search keywords in a RecyclerView, giving the first three rows their own
 * rank backgrounds and the first two rows a text label. setData replaces the list and redraws
 * every row. onCreateViewHolder and onBindViewHolder hand off to createHolder and bindHolder, and
 * bindHolder attaches onItemClick to each row's root layout. A tap sends the keyword at that
 * position, together with the tag passed to the constructor, to the listener.
 */
package com.calmeto.main.search.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calmeto.main.search.view.HotSearchListener;

import free.speedvpn.video.downloader.R;

import java.util.List;

public class HotSearchAdapter extends RecyclerView.Adapter {
    /**
     * Stored by reference and null until setData is called; getItemCount reports 0 while it is
     * null.
     */
    private List<String> items;
    public HotSearchListener listener;
    /**
     * Passed unchanged to the listener with every keyword click.
     */
    private String tag;

    public HotSearchAdapter(String tag, HotSearchListener listener) {
        this.listener = listener;
        this.tag = tag;
    }

    public void setData(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public HotSearchViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_item_hot_search, parent, false);
        return new HotSearchViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((HotSearchViewHolder) holder, position);
    }

    public void bindHolder(HotSearchViewHolder holder, int position) {
        String item = items.get(position);
        // A null entry returns before anything is set, so the holder keeps the text and click
        // listener from its previous bind.
        if (item == null) return;

        holder.bind(position, item);
        // The position is captured at bind time, and the keyword is looked up from items again
        // when the click happens.
        holder.rootLayout.setOnClickListener(v -> onItemClick(position, v));
    }

    private void onItemClick(int position, View v) {
        if (listener != null) {
            listener.onKeywordSearch(items.get(position), tag);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    static class HotSearchViewHolder extends RecyclerView.ViewHolder {
        TextView rankText, titleText, tagText;
        LinearLayout rootLayout;

        public HotSearchViewHolder(@NonNull View itemView) {
            super(itemView);
            rankText = itemView.findViewById(R.id.item_id);
            titleText = itemView.findViewById(R.id.item_title);
            tagText = itemView.findViewById(R.id.item_tag);
            rootLayout = itemView.findViewById(R.id.llRoot);
        }

        private void bind(int position, String content) {
            // Ranks are one-based, so position 0 is rank 1. Ranks 1 to 3 get empty text and show
            // only their drawable; position 3 shows "4".
            int index = position + 1;
            if (index > 3) {
                rankText.setText(String.valueOf(index));
            } else {
                rankText.setText("");
            }
            // The first three rows get white text over their drawable, and all other rows get a
            // fixed ARGB color.
            rankText.setTextColor(position == 0 || position == 1 || position == 2 ? Color.WHITE : 0xFFFFCC80);
            this.titleText.setText(content);

            // 根据位置设置不同背景
            if (position == 0) {
                this.rankText.setBackgroundResource(R.drawable.bg_search_hot_id_first);
            } else if (position == 1) {
                this.rankText.setBackgroundResource(R.drawable.bg_search_hot_id_second);
            } else if (position == 2) {
                this.rankText.setBackgroundResource(R.drawable.bg_search_hot_id_third);
            } else {
                // Holders are reused, so a holder that once showed a top-three drawable must be
                // set back to transparent at later positions.
                this.rankText.setBackgroundResource(R.color.transparent);
            }
            this.tagText.setText(position == 0 ? "Hot" : position == 1 ? "New" : "");
            this.tagText.setBackgroundResource(position == 0 ? R.drawable.bg_search_hot_tag : position == 1 ? R.drawable.bg_search_new_tag : R.color.transparent);
            // Only positions 0 and 1 show a tag ("Hot" and "New"); other rows use GONE, so the tag
            // takes no layout space.
            this.tagText.setVisibility(position == 0 || position == 1 ? View.VISIBLE : View.GONE);
        }
    }
}
