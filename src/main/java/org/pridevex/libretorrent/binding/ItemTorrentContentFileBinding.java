/*
 * Binds one torrent content file row layout; with no expressions, a rebind just marks the binding
 * clean.
 */
package org.pridevex.libretorrent.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout/item_torrent_content_file.xml; the layout binds no expressions.
 */
public class ItemTorrentContentFileBinding extends ViewDataBinding {
    private long mDirtyFlags = -1L;

    public ItemTorrentContentFileBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
        // setRootTag stores this binding on the row's root after the tag left by inflation is
        // cleared, so the row view can be mapped back to it.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
