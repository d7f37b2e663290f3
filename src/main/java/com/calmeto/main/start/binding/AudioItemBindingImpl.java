/*
 * Binds one audio row. The public constructor maps the view tree into an 11-slot array; the
 * private one casts the slots into the base fields and makes one ItemClickListener per clickable
 * view. executeBindings attaches those listeners after a full invalidate, and a click returns
 * through handleClick, which forwards it to whatever mClickHandler holds at that moment. setAudio
 * only stores the item, and this class fills in no text.
 */
package com.calmeto.main.start.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.syrenor.spn.music.AudioBean;

import free.speedvpn.video.downloader.R;

public class AudioItemBindingImpl extends AbstractAudioItemBinding implements com.calmeto.main.start.click.ItemClickListener.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    /**
     * Maps view ids to slots of the bindings array. For example, R.id.video_name goes to slot 5,
     * which the private constructor casts to nameText.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    static {
        viewsWithIds.put(R.id.item_mask, 3);
        viewsWithIds.put(R.id.select_box, 4);
        viewsWithIds.put(R.id.video_name, 5);
        viewsWithIds.put(R.id.video_duration, 6);
        viewsWithIds.put(co.melvono.lib.strongswan.R.id.line1, 7);
        viewsWithIds.put(R.id.video_size, 8);
        viewsWithIds.put(R.id.line2, 9);
        viewsWithIds.put(R.id.video_format, 10);
    }

    private final View.OnClickListener layoutClickListener;

    /**
     * Dirty bits: setClickHandler sets 0x1 and invalidateAll sets 0x4. The initial -1 is replaced
     * by 0x4 when the constructor calls invalidateAll.
     */
    private long dirtyFlags = -1L;
    private final View.OnClickListener primaryClickListener;
    private final View.OnClickListener secondaryClickListener;

    public AudioItemBindingImpl(DataBindingComponent bindingComponent, View view) {
        // mapBindings fills 11 slots: slots 0 to 2 are the views tagged in the layout (the row
        // layout and the two images), and slots 3 to 10 come from viewsWithIds.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 11, includedLayouts, viewsWithIds));
    }
    private AudioItemBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0
                , (ImageView) bindings[1]
                , (ImageView) bindings[2]
                , (ConstraintLayout) bindings[0]
                , (View) bindings[3]
                , (TextView) bindings[7]
                , (TextView) bindings[9]
                , (CheckBox) bindings[4]
                , (TextView) bindings[6]
                , (TextView) bindings[10]
                , (TextView) bindings[5]
                , (TextView) bindings[8]
        );
        this.primaryImage.setTag(null);
        this.secondaryImage.setTag(null);
        this.itemLayout.setTag(null);
        setRootTag(view);
        // Each listener carries an id that handleClick switches on: 1 for the row layout, 2 for
        // primaryImage and 3 for secondaryImage, which is each view's slot index plus one.
        primaryClickListener = new com.calmeto.main.start.click.ItemClickListener(this, 2);
        secondaryClickListener = new com.calmeto.main.start.click.ItemClickListener(this, 3);
        layoutClickListener = new com.calmeto.main.start.click.ItemClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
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
     * Stores the handler, sets bit 0x1, notifies property id 4 and schedules a rebind. That rebind
     * changes no view: with flags 0x1, executeBindings finds 0x1 & 0x4 == 0 and skips the wiring.
     * The new handler still takes effect because the listeners read mClickHandler at click time.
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
    public void setAudio(AudioBean Audio) {
        this.mAudio = Audio;
    }


    /**
     * Takes a snapshot of the flags and clears them under the lock, so a bit set while a pass runs
     * schedules another pass instead of being lost.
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
     * Called by the ItemClickListener instances with their id. Each case reads mClickHandler once
     * and calls it only if it is non-null, so clicks made before setClickHandler are dropped. Case
     * 2 passes primaryImage, the same view its listener is attached to.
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
                    clickHandler.onClick(this.primaryImage);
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
     * No observable fields are tracked, because the super constructor gets a count of 0, so every
     * change report is ignored.
     */
    @Override
    protected boolean onFieldChange(int i, Object object, int fieldId) {
        switch (i) {
            default:
                return false;
        }
    }

}
