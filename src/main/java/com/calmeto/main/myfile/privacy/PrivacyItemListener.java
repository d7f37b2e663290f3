package com.calmeto.main.myfile.privacy;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.syrenor.dao.gen.DownloadItemData;

/**
 * The positions passed to these callbacks are adapter positions, where row 0 is the header. For
 * example, the first file arrives as position 1.
 */
public interface PrivacyItemListener {

    /**
     * Called when the selection state of an item changes.
     *
     * @param checked selected or not
     * @param item data of clicked item
     */
    void onItemChecked(boolean checked, DownloadItemData item);

    /**
     * Handle the click event on an item.
     * @param v view
     * @param item data of clicked item
     * @param pos position of clicked item
     */
    void onItemAction(View v, DownloadItemData item, int pos);

    /**
     * Called after the edit menu of an item has been shown.
     *
     * @param popup menu entity
     * @param item data of clicked item
     * @param pos position of clicked item
     */
    void onItemMenu(PopupMenu popup, DownloadItemData item, int pos);
}
