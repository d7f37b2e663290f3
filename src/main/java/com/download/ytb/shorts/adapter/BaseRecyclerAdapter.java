/*
 * Holds the item list and context and hands each bind to bindVideo with the item at that position;
 * subclasses create the holders.
 */
package com.download.ytb.shorts.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter over a list of items; subclasses make the holders and bind one item to its page.
 */
public abstract class BaseRecyclerAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context context;
    protected List<T> dataList;

    public BaseRecyclerAdapter(Context context, List<T> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    /**
     * Returns the list itself, so a caller who changes it must notify the adapter.
     */
    public List<T> getData() {
        return dataList;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        bindVideo(holder, dataList.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never asked to read from it.
        return dataList == null ? 0 : dataList.size();
    }

    protected abstract void bindVideo(VH holder, T item, int position);
}
