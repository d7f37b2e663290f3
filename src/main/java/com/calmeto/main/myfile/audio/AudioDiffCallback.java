package com.calmeto.main.myfile.audio;

import androidx.recyclerview.widget.h;

import com.syrenor.spn.music.AudioBean;

import java.util.List;

/**
 * Holds the two lists by reference. They must not change while a diff runs.
 */
class AudioDiffCallback extends h.a_2 {
    private List<AudioBean> oldList;

    private List<AudioBean> newList;

    public AudioDiffCallback(List<AudioBean> oldList, List<AudioBean> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int mE() {
        return oldList.size();
    }

    @Override
    public int mF() {
        return newList.size();
    }

    @Override
    public boolean ag(int oldItemPosition, int newItemPosition) {
        AudioBean oldT = oldList.get(oldItemPosition);
        AudioBean newT = newList.get(newItemPosition);
        // Matches rows by absolute file path. A null path on the old item throws.
        return oldT.getFileAbsName().equals(newT.getFileAbsName());
    }

    @Override
    public boolean ah(int oldItemPosition, int newItemPosition) {
        AudioBean oldT = oldList.get(oldItemPosition);
        AudioBean newT = newList.get(newItemPosition);
        // Compares via AudioBean.equals.
        return oldT.equals(newT);
    }
}
