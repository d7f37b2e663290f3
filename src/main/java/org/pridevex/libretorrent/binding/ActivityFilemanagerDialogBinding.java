/*
 * Finds the current-folder text and the file list in the inflated dialog by id and exposes them as
 * fields. Nothing is bound to them, so a rebind only clears the dirty flag.
 */
package org.pridevex.libretorrent.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import org.pridevex.libretorrent.R;

/**
 * Binding of activity_filemanager_dialog.xml: the current folder and its file list, found by id.
 */
public class ActivityFilemanagerDialogBinding extends ViewDataBinding {
    /**
     * Maps each view id to the slot mapBindings fills for it: cur_folder goes to slot 1 and
     * file_list to slot 2.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags = -1L;
    public final TextView curFolder;
    public final ListView fileList;

    static {
        sViewsWithIds.put(R.id.cur_folder, 1);
        sViewsWithIds.put(R.id.file_list, 2);
    }

    public ActivityFilemanagerDialogBinding(DataBindingComponent bindingComponent, View root) {
        // The 3 is the size of the array mapBindings returns, one more than the highest slot used,
        // so index 2 is valid.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private ActivityFilemanagerDialogBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // The casts rely on the layout declaring a TextView and a ListView under these ids; a view
        // of another type throws ClassCastException here.
        curFolder = (TextView) bindings[1];
        fileList = (ListView) bindings[2];
        root.setTag(null);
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
