/*
 * Binds one download list row: the views are located once from the inflated layout, a download
 * item and a click listener are stored, and executeBindings writes the item's title and getSpeed
 * value into two text views and attaches four click listeners. A long of dirty bits, guarded by
 * synchronized(this), records what changed. Each setter sets its bit and calls requestRebind, and
 * executeBindings takes and clears the bits before acting. All four clickable views route through
 * ItemClickListener back into handleClick, which reads the current listener at click time.
 */
package com.calmeto.main.start.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.syrenor.dao.gen.DownloadItemData;
import com.calmeto.main.start.click.ItemClickListener;

import free.speedvpn.video.downloader.R;

public class DownloadItemBinding extends DownloadItemBindingBase implements ItemClickListener.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps layout view ids to slots 6 to 12 of the bindings array; slots 0 to 5 are the views
     * mapBindings finds without this map.
     */
    private static final SparseIntArray viewIndexMap;
    private final View.OnClickListener playClickListener;
    private final View.OnClickListener maskClickListener;
    private final View.OnClickListener rootClickListener;
    private final View.OnClickListener thumbClickListener;
    /**
     * Bit 1 marks a new listener, bit 2 a new item, bit 4 a full rebind; zero means nothing is
     * pending.
     */
    private long dirtyFlags = -1L;

    static {
        viewIndexMap = new SparseIntArray();
        viewIndexMap.put(R.id.item_mask, 6);
        viewIndexMap.put(R.id.select_box, 7);
        viewIndexMap.put(R.id.video_play, 8);
        viewIndexMap.put(R.id.item_format, 9);
        viewIndexMap.put(R.id.video_duration, 10);
        viewIndexMap.put(R.id.video_progressbar, 11);
        viewIndexMap.put(R.id.video_download_progress, 12);
    }

    public DownloadItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, includes, viewIndexMap));
    }

    private DownloadItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts each slot to the type the base constructor expects at that position; a layout with
        // another view type at a slot throws ClassCastException here.
        super(bindingComponent, root, 0, (ImageView) bindings[5], (ImageView) bindings[4], (ConstraintLayout) bindings[0], (ImageView) bindings[9], (View) bindings[6], (CheckBox) bindings[7], (TextView) bindings[12], (TextView) bindings[3], (TextView) bindings[10], (TextView) bindings[2], (ImageView) bindings[8], (ProgressBar) bindings[11], (ImageView) bindings[1]);
        // Clears the tags mapBindings used to find these views; setRootTag then records this
        // binding on the root view.
        this.playButton.setTag(null);
        this.maskButton.setTag(null);
        this.rootLayout.setTag(null);
        this.formatText.setTag(null);
        this.titleText.setTag(null);
        this.thumbnail.setTag(null);
        setRootTag(root);
        // Each listener carries the type that handleClick switches on: 1 root, 2 thumbnail, 3
        // mask, 4 play.
        this.playClickListener = new ItemClickListener(this, 4);
        this.maskClickListener = new ItemClickListener(this, 3);
        this.rootClickListener = new ItemClickListener(this, 1);
        this.thumbClickListener = new ItemClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets only bit 4, yet the text mask in executeBindings is 6, and 6 & 4 = 4 is
            // nonzero, so a full rebind refreshes the texts as well as the listeners.
            this.dirtyFlags = 4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0L;
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        synchronized (this) {
            // Bit 1 is outside both masks in executeBindings (6 & 1 = 0, 4 & 1 = 0), so no view
            // changes; the new listener still takes effect because handleClick reads this field on
            // every click.
            dirtyFlags |= 1L;
        }
        notifyPropertyChanged(4);
        requestRebind();
    }

    public void setDownloadItem(DownloadItemData downloadItem) {
        this.downloadItem = downloadItem;
        synchronized (this) {
            // Bit 2 passes the mask 6 (6 & 2 = 2), so the next pass reloads both texts from this
            // item.
            dirtyFlags |= 2L;
        }
        notifyPropertyChanged(9);
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Copying and clearing under the lock means a setter running during this pass sets
            // fresh bits for the next pass instead of having them wiped.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        final View.OnClickListener clickListener = this.clickListener;
        final DownloadItemData downloadItem = this.downloadItem;
        String downloadUrl = null;
        String title = null;
        long leastBits = 6L & dirtyFlags;
        if (leastBits != 0L) {
            if (downloadItem != null) {
                downloadUrl = downloadItem.getSpeed();
                title = downloadItem.getTitle();
            }
        }
        if ((dirtyFlags & 4L) != 0L) {
            this.playButton.setOnClickListener(playClickListener);
            this.maskButton.setOnClickListener(maskClickListener);
            this.rootLayout.setOnClickListener(rootClickListener);
            this.thumbnail.setOnClickListener(thumbClickListener);
        }
        if (leastBits != 0L) {
            // With a null item both strings stay null, so the text views are cleared rather than
            // keeping earlier values.
            TextViewBindingAdapter.setText(this.formatText, downloadUrl);
            TextViewBindingAdapter.setText(this.titleText, title);
        }
    }

    /**
     * A null listener makes every click a no-op, and a type outside 1 to 4 is ignored.
     */
    public final void handleClick(int clickType, View view) {
        boolean dirtyFlagSet = false;
        switch (clickType) {
            case 1:
                if (this.clickListener != null) {
                    dirtyFlagSet = true;
                }
                if (dirtyFlagSet) {
                    this.clickListener.onClick(view);
                    return;
                }
                return;
            case 2:
                if (this.clickListener != null) {
                    dirtyFlagSet = true;
                }
                if (dirtyFlagSet) {
                    // Passes the thumbnail field, which is the view thumbClickListener is attached
                    // to, so the callee gets the same view the other cases pass as view.
                    this.clickListener.onClick(this.thumbnail);
                    return;
                }
                return;
            case 3:
                if (this.clickListener != null) {
                    dirtyFlagSet = true;
                }
                if (dirtyFlagSet) {
                    this.clickListener.onClick(view);
                    return;
                }
                return;
            case 4:
                if (this.clickListener != null) {
                    dirtyFlagSet = true;
                }
                if (dirtyFlagSet) {
                    this.clickListener.onClick(view);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields are registered, so a field change never asks for a rebind.
        return false;
    }
}
