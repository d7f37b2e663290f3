/*
 * Compares two snapshots of VideoBean lists for DiffUtil. Rows count as the same item when their
 * ids match, and as unchanged when the beans are equal, so the adapter only redraws rows that
 * moved, were added or removed, or changed.
 */
package com.calmeto.main.myfile.video;

import androidx.recyclerview.widget.DiffUtil;

import com.syrenor.spn.music.VideoBean;

import java.util.List;

public class VideoDiffCallback extends DiffUtil.Callback {

    private List<VideoBean> oldList;
    private List<VideoBean> newList;

    public VideoDiffCallback(List<VideoBean> oldList, List<VideoBean> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        VideoBean oldBean = oldList.get(oldItemPosition);
        VideoBean newBean = newList.get(newItemPosition);
        // Identity rests on getId alone; every other field is only compared in areContentsTheSame.
        return oldBean.getId() == newBean.getId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        VideoBean oldBean = oldList.get(oldItemPosition);
        VideoBean newBean = newList.get(newItemPosition);
        return oldBean.equals(newBean);
    }

}
