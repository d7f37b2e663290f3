/*
 * Binds one music list row: views are found once in the inflated layout, a VideoBean and a click
 * handler are stored, and executeBindings writes the bean's display name into a text view and
 * attaches three click listeners. A long of dirty bits, guarded by synchronized(this), records
 * what changed. Setters set a bit and request a rebind, and executeBindings takes and clears the
 * bits. Clicks pass through ItemClickListener into handleClick, which forwards them to whatever
 * handler is stored at that moment.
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

import com.syrenor.spn.music.VideoBean;
import com.calmeto.main.start.click.ItemClickListener;

import free.speedvpn.video.downloader.R;

public class MusicItemBinding extends AbstractMusicItemBinding implements ItemClickListener.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps layout ids to slots 4 to 11 of the twelve-slot bindings array; slots 0 to 3 are found
     * by mapBindings without this map.
     */
    private static final SparseIntArray viewIndexMap = new SparseIntArray();
    /**
     * Bit 1 marks a new item, bit 2 a new handler, bit 4 a full rebind.
     */
    private long dirtyFlags = -1L;
    private final View.OnClickListener playClickListener;
    private final View.OnClickListener maskClickListener;
    private final View.OnClickListener rootClickListener;

    static {
        viewIndexMap.put(R.id.item_mask, 4);
        viewIndexMap.put(R.id.select_box, 5);
        viewIndexMap.put(R.id.video_thumb, 6);
        viewIndexMap.put(R.id.video_play, 7);
        viewIndexMap.put(R.id.red_det, 8);
        viewIndexMap.put(R.id.video_duration, 9);
        viewIndexMap.put(R.id.video_progressbar, 10);
        viewIndexMap.put(R.id.video_size, 11);
    }

    public MusicItemBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, includes, viewIndexMap));
    }

    private MusicItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the parent constructor's parameter order; a view of another type at a slot
        // throws ClassCastException.
        super(bindingComponent, root, 0, (ImageView) bindings[3], (ImageView) bindings[2], (ConstraintLayout) bindings[0], (View) bindings[4], (ImageView) bindings[8], (CheckBox) bindings[5], (TextView) bindings[9], (TextView) bindings[1], (ImageView) bindings[7], (ProgressBar) bindings[10], (TextView) bindings[11], (ImageView) bindings[6]);
        this.primaryImage.setTag(null);
        this.secondaryImage.setTag(null);
        this.itemLayout.setTag(null);
        this.nameText.setTag(null);
        setRootTag(root);
        // Click types: 1 for itemLayout, 2 for secondaryImage, 3 for primaryImage, as attached in
        // executeBindings.
        this.playClickListener = new ItemClickListener(this, 2);
        this.maskClickListener = new ItemClickListener(this, 3);
        this.rootClickListener = new ItemClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The name mask in executeBindings is 5, and 5 & 4 = 4, so a full rebind also resets
            // the name text.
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

    public void setMusicItem(VideoBean musicItem) {
        this.mMusicItem = musicItem;
        synchronized (this) {
            // Bit 1 passes the mask 5, so the name is reloaded on the next pass.
            dirtyFlags |= 1L;
        }
        notifyPropertyChanged(40);
        requestRebind();
    }

    public void setClickHandler(View.OnClickListener clickHandler) {
        this.mClickHandler = clickHandler;
        synchronized (this) {
            // 5 & 2 = 0 and 4 & 2 = 0, so this bit changes no view; the handler works anyway
            // because handleClick reads the field on each click.
            dirtyFlags |= 2L;
        }
        notifyPropertyChanged(4);
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Taking and clearing under the lock keeps bits set by a concurrent setter for the
            // next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        VideoBean musicItem = this.mMusicItem;
        View.OnClickListener clickHandler = this.mClickHandler;
        String downloadUrl = null;
        long nameBits = 5L & dirtyFlags;
        if (nameBits != 0L && musicItem != null) {
            // Stays null when the bean is null, which clears the name text.
            downloadUrl = musicItem.getDisplayName();
        }
        if ((dirtyFlags & 4L) != 0L) {
            // The type numbers carried by the listeners decide which handleClick case runs:
            // primaryImage gets type 3 and secondaryImage type 2.
            this.primaryImage.setOnClickListener(this.maskClickListener);
            this.secondaryImage.setOnClickListener(this.playClickListener);
            this.itemLayout.setOnClickListener(this.rootClickListener);
        }
        if (nameBits != 0L) {
            TextViewBindingAdapter.setText(this.nameText, downloadUrl);
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, consistent with the local field count of 0 passed to the parent.
        return false;
    }

    /**
     * All three cases forward the clicked view unchanged; a null handler drops the click and other
     * types are ignored.
     */
    public final void handleClick(int clickType, View view) {
        boolean dirtyFlagSet = false;
        switch (clickType) {
            case 1:
                if (this.mClickHandler != null) {
                    dirtyFlagSet = true;
                }
                if (dirtyFlagSet) {
                    this.mClickHandler.onClick(view);
                    return;
                }
                return;
            case 2:
                if (this.mClickHandler != null) {
                    dirtyFlagSet = true;
                }
                if (dirtyFlagSet) {
                    this.mClickHandler.onClick(view);
                    return;
                }
                return;
            case 3:
                if (this.mClickHandler != null) {
                    dirtyFlagSet = true;
                }
                if (dirtyFlagSet) {
                    this.mClickHandler.onClick(view);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
