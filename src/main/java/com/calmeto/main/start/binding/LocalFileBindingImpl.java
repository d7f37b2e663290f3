/*
 * Binds the local-file screen layout with no bound data. mapBindings fills a 4-slot array: slots 1
 * to 3 go to the base class as the no-file view, ProgressBar and RecyclerView, and slot 0, the
 * tagged root FrameLayout, stays here. invalidateAll marks the binding dirty and executeBindings
 * just clears the mark.
 */
package com.calmeto.main.start.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import free.speedvpn.video.downloader.R;

public class LocalFileBindingImpl extends AbstractLocalFileBinding  {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;

    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    static {
        // Ids fill the slots in reverse of the base-class order: R.id.laceholder_rcy is slot 3 but
        // becomes the first view argument, placeholderRecycler.
        viewsWithIds.put(R.id.no_file_layout, 1);
        viewsWithIds.put(R.id.loading_local_file, 2);
        viewsWithIds.put(R.id.laceholder_rcy, 3);
    }

    private final FrameLayout rootFrame;

    private long dirtyFlags = -1L;

    public LocalFileBindingImpl(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 4, includedLayouts, viewsWithIds));
    }
    private LocalFileBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0
                , (RecyclerView) bindings[3]
                , (ProgressBar) bindings[2]
                , (View) bindings[1]
        );
        this.rootFrame = (FrameLayout) bindings[0];
        this.rootFrame.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x2 alone marks the pending pass that executeBindings clears.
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

    /**
     * Nothing observable is registered, so field changes never cause a rebind.
     */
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
