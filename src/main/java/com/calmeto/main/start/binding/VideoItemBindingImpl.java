/*
 * Binds a row backed by DownloadItemData. The public constructor maps the view tree into 13 slots,
 * and the private one casts them into the base fields and makes one ItemClickListener for the row
 * layout and one for each of its two images. executeBindings attaches those listeners after a full
 * invalidate, and each click comes back through handleClick, which passes the clicked view to the
 * current mClickHandler. setItem only stores the item, and no view text or image is set here.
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

import com.syrenor.dao.gen.DownloadItemData;

import free.speedvpn.video.downloader.R;

public class VideoItemBindingImpl extends AbstractVideoItemBinding implements com.calmeto.main.start.click.ItemClickListener.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    static {
        // Slots 3 to 12 are assigned by id; for example, R.id.video_progressbar is slot 10, cast
        // to ProgressBar for progressBar. Slots 0 to 2 come from layout tags.
        viewsWithIds.put(R.id.item_mask, 3);
        viewsWithIds.put(R.id.select_box, 4);
        viewsWithIds.put(R.id.video_thumb, 5);
        viewsWithIds.put(R.id.video_play, 6);
        viewsWithIds.put(R.id.red_det, 7);
        viewsWithIds.put(R.id.item_format, 8);
        viewsWithIds.put(R.id.video_duration, 9);
        viewsWithIds.put(R.id.video_progressbar, 10);
        viewsWithIds.put(R.id.video_name, 11);
        viewsWithIds.put(R.id.video_size, 12);
    }

    private final View.OnClickListener layoutClickListener;

    private long dirtyFlags = -1L;
    private final View.OnClickListener primaryClickListener;
    private final View.OnClickListener secondaryClickListener;

    public VideoItemBindingImpl(DataBindingComponent bindingComponent, View view) {
        // 13 covers slots 0 to 12, since 12 is the highest id slot.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 13, includedLayouts, viewsWithIds));
    }
    private VideoItemBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // primaryImage takes slot 2 and secondaryImage takes slot 1, the reverse of
        // AudioItemBindingImpl.
        super(bindingComponent, view, 0
                , (ImageView) bindings[2]
                , (ImageView) bindings[1]
                , (ConstraintLayout) bindings[0]
                , (ImageView) bindings[8]
                , (View) bindings[3]
                , (ImageView) bindings[7]
                , (CheckBox) bindings[4]
                , (TextView) bindings[9]
                , (TextView) bindings[11]
                , (ImageView) bindings[6]
                , (ProgressBar) bindings[10]
                , (TextView) bindings[12]
                , (ImageView) bindings[5]
        );
        this.primaryImage.setTag(null);
        this.secondaryImage.setTag(null);
        this.itemLayout.setTag(null);
        setRootTag(view);
        // Listener ids are the slot index plus one: primaryImage (slot 2) gets 3, the layout (slot
        // 0) gets 1 and secondaryImage (slot 1) gets 2. Every case of handleClick does the same
        // thing, so the ids only tell the sources apart.
        primaryClickListener = new com.calmeto.main.start.click.ItemClickListener(this, 3);
        layoutClickListener = new com.calmeto.main.start.click.ItemClickListener(this, 1);
        secondaryClickListener = new com.calmeto.main.start.click.ItemClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x4 is the bit executeBindings checks before wiring listeners. The field's
            // initial -1 never reaches a binding pass, because the constructor overwrites it here.
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * Sets bit 0x1, notifies property id 4 and schedules a rebind. That pass wires nothing, since
     * 0x1 & 0x4 is 0, but the existing listeners read mClickHandler on each click and pick up the
     * new handler.
     */
    @Override
    public void setClickHandler(View.OnClickListener ClickHandler) {
        this.mClickHandler = ClickHandler;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void setItem(DownloadItemData Item) {
        this.mItem = Item;
    }
    
    /**
     * Reads and clears the flags under one lock, so bits set during the pass start another pass
     * rather than being dropped.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        View.OnClickListener clickHandler = mClickHandler;
        if ((dirtyFlags & 0x4L) != 0) {
            this.primaryImage.setOnClickListener(primaryClickListener);
            this.secondaryImage.setOnClickListener(secondaryClickListener);
            this.itemLayout.setOnClickListener(layoutClickListener);
        }
    }

    /**
     * All three cases behave alike: each reads mClickHandler once and, if it is not null, passes
     * it the clicked view. A click before setClickHandler does nothing.
     */
    @Override
    public final void handleClick(int sourceId, android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                final View.OnClickListener clickHandler = mClickHandler;
                final boolean clickHandlerJavaLangObjectNull = (clickHandler) != (null);
                if (clickHandlerJavaLangObjectNull) {
                    clickHandler.onClick(callbackArg_0);
                }
                break;
            }

            case 2: {
                final View.OnClickListener clickHandler = mClickHandler;
                final boolean clickHandlerJavaLangObjectNull = (clickHandler) != (null);
                if (clickHandlerJavaLangObjectNull) {
                    clickHandler.onClick(callbackArg_0);
                }
                break;
            }

            case 3: {
                final View.OnClickListener clickHandler = mClickHandler;
                final boolean clickHandlerJavaLangObjectNull = (clickHandler) != (null);
                if (clickHandlerJavaLangObjectNull) {
                    clickHandler.onClick(callbackArg_0);
                }
                break;
            }

        }
    }

    /**
     * Zero observable fields were declared to the base class, so every change report returns
     * false.
     */
    @Override
    protected boolean onFieldChange(int i, Object object, int fieldId) {
        switch (i) {
            default:
                return false;
        }
    }

}
