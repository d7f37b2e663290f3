/*
 * Base RecyclerView adapter contract: subclasses report how many header rows they have and return
 * the DownloadInfo at a position.
 */
package com.calmeto.main.home.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.calmeto.main.details.base.DownloadInfo;

public abstract class BaseHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // header数量
    public abstract int getHeaderCount();

    public abstract DownloadInfo getItem(int position);
}
