/*
 * Tells RecyclerView's DiffUtil how two AudioBean list snapshots differ: rows are the same item
 * when their absolute file names match, and unchanged when AudioBean.equals holds. Both lists are
 * kept by reference, so neither may change while a diff runs.
 */
package com.calmeto.main.myfile.audio;

import androidx.recyclerview.widget.DiffUtil;

import com.syrenor.spn.music.AudioBean;

import java.util.List;

class AudioDiffCallback extends DiffUtil.Callback {
    private List<AudioBean> oldList;

    private List<AudioBean> newList;

    public AudioDiffCallback(List<AudioBean> oldList, List<AudioBean> newList) {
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
        AudioBean oldT = oldList.get(oldItemPosition);
        AudioBean newT = newList.get(newItemPosition);
        // String equality of file paths; the old item's path must be non-null.
        return oldT.getFileAbsName().equals(newT.getFileAbsName());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        AudioBean oldT = oldList.get(oldItemPosition);
        AudioBean newT = newList.get(newItemPosition);
        return oldT.equals(newT);
    }
}
