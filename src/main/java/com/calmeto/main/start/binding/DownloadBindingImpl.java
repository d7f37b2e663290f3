/*
 * Binds the download screen layout without any bound data. The public constructor maps the view
 * tree into a 6-slot array, and the private one passes four slots to the base class and keeps the
 * two tagged root containers itself. invalidateAll sets the flags and executeBindings clears them
 * without updating any view.
 */
package com.calmeto.main.start.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import free.speedvpn.video.downloader.R;

public class DownloadBindingImpl extends AbstractDownloadBinding  {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    static {
        // Ids for slots 2 to 5. For example, R.id.no_file_layout lands in slot 3, which is cast to
        // NestedScrollView for noFileLayout.
        viewsWithIds.put(R.id.download_helper, 2);
        viewsWithIds.put(R.id.no_file_layout, 3);
        viewsWithIds.put(R.id.download_rc, 4);
        viewsWithIds.put(R.id.fab_container, 5);
    }

    /**
     * Slots 0 and 1 are found by their layout tags rather than by id; they are kept only so their
     * tags can be cleared.
     */
    private final FrameLayout rootFrame;
    private final LinearLayout rootLinear;

    private long dirtyFlags = -1L;

    public DownloadBindingImpl(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 6, includedLayouts, viewsWithIds));
    }
    private DownloadBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0
                , (View) bindings[2]
                , (RecyclerView) bindings[4]
                , (FrameLayout) bindings[5]
                , (NestedScrollView) bindings[3]
        );
        this.rootFrame = (FrameLayout) bindings[0];
        this.rootFrame.setTag(null);
        this.rootLinear = (LinearLayout) bindings[1];
        this.rootLinear.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 is the only bit set here; hasPendingBindings reports true until executeBindings
            // resets the flags to 0.
            dirtyFlags = 0x2L;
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

    @Override
    protected boolean onFieldChange(int i, Object object, int fieldId) {
        switch (i) {
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

}
