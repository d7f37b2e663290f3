/*
 * Tells DiffUtil how two lists of DownloadItemData differ. Rows count as the same item when both
 * id and access flag match. Their contents match when the per-id hashes agree and the titles are
 * equal. Old hashes come from the caller; new ones are built in the constructor as progress plus
 * the title's hash code.
 */
package com.calmeto.main.myfile.download.adapter;

import androidx.recyclerview.widget.DiffUtil;

import com.syrenor.dao.gen.DownloadItemData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DownloadDiffCallback extends DiffUtil.Callback {
    private List<DownloadItemData> oldList;
    private List<DownloadItemData> newList;
    final Map<Long, Integer> oldHashes;
    private Map<Long, Integer> newHashes = new HashMap<>();
    String tag;

    public DownloadDiffCallback(final Map<Long, Integer> hashes, List<DownloadItemData> oldList, List<DownloadItemData> newList, String tag) {
        this.oldList = oldList;
        this.newList = newList;
        this.oldHashes = hashes;
        this.tag = tag;
        // Example: progress 40 and a title whose hashCode is 1000 store 1040 under the item's id.
        // A duplicate id keeps the last entry, and a null title throws here.
        for(DownloadItemData data : newList){
            newHashes.put(data.getId(), data.getProgress()+data.getTitle().hashCode());
        }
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
        final DownloadItemData oldItem = oldList.get(oldItemPosition);
        final DownloadItemData newItem = newList.get(newItemPosition);
        return Objects.equals(oldItem.getId(), newItem.getId()) &&
                Objects.equals(oldItem.getAccessFlag(), newItem.getAccessFlag());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        DownloadItemData oldItem = oldList.get(oldItemPosition);
        Long id = oldItem.getId();
        // A missing hash on either side counts as changed, so ids absent from the caller's map
        // always rebind.
        Integer oldHash = oldHashes.get(id);
        DownloadItemData newItem = newList.get(newItemPosition);
        Long newId = newItem.getId();
        Integer newHash = newHashes.get(newId);

        return oldHash != null && newHash != null && oldHash.equals(newHash) && oldItem.getTitle().equals(newItem.getTitle());
    }
}
