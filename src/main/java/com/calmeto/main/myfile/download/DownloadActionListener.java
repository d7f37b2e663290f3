/*
 * Callbacks for download list rows: a tap or action button, the more menu, a check-box change and
 * a long press each deliver the row's DownloadItemData.
 */
package com.calmeto.main.myfile.download;

import android.view.View;
import android.widget.PopupMenu;

import com.syrenor.dao.gen.DownloadItemData;

public interface DownloadActionListener {

    void onItemClick(View view, DownloadItemData itemData);
    void onMoreClick(android.widget.PopupMenu popupMenu, DownloadItemData downloadItemData);
    void onItemChecked(boolean checked, DownloadItemData item);
    void onItemLongClick(View view, DownloadItemData downloadItemData);
}
