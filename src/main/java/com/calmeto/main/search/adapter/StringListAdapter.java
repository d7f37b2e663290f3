/*
 * Shows a list of strings as SearchSuggestView rows, with one view type per position.
 * getItemViewType returns the position, so onCreateViewHolder receives the row index and builds
 * the row with its string already in place. Each row's text is therefore fixed when the row is
 * created, not when it is bound.
 */
package com.calmeto.main.search.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.spn.home.SearchSuggestView;

import java.util.List;

public class StringListAdapter extends RecyclerView.Adapter{
    private List<String> items;

    public StringListAdapter(List<String> items) {
        this.items = items;
    }

    public void setData(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // viewType equals the position, so row 3 is built from items.get(3). items must be
        // non-null at this point.
        SearchSuggestView v = new SearchSuggestView(parent.getContext(), items.get(viewType));
        return new ItemViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Holders are never pooled, so a new list always builds rows from its own strings.
        if (parent instanceof RecyclerView) {
            ((RecyclerView) parent).getRecycledViewPool().setMaxRecycledViews(viewType, 0);
        }
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((ItemViewHolder) holder, position);
    }

    public void bindHolder(ItemViewHolder holder, int position) {

    }

    @Override
    public int getItemViewType(int position) {
        // Each row has its own type, so RecyclerView never hands one row's view, with its own
        // string, to another position.
        return position;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
