/*
 * Connects one feed row layout to the views of AbstractFeedRowBinding. mapBindings fills six
 * slots: slot 0 is the LinearLayout root and slots 1 to 5 are the ids in the static table, which
 * the constructor casts in the superclass's parameter order. No data is bound: invalidateAll
 * raises one dirty bit, executeBindings clears it, and onFieldChange ignores every change.
 */
package org.pridevex.libretorrent.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import org.pridevex.libretorrent.R;

public class FeedRowBinding extends AbstractFeedRowBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Starts with every bit set. The constructor's invalidateAll narrows it to 0x1.
     */
    private long dirtyFlags = -1L;
    @NonNull
    private final LinearLayout rootLayout;

    static {
        // The constructor passes these slots in the order 4, 1, 5, 2, 3 to match errorText,
        // indicator, lastUpdateText, nameText and urlText.
        sViewsWithIds.put(R.id.indicator_cur_open_feed, 1);
        sViewsWithIds.put(R.id.name, 2);
        sViewsWithIds.put(R.id.url, 3);
        sViewsWithIds.put(R.id.error, 4);
        sViewsWithIds.put(R.id.last_update, 5);
    }

    public FeedRowBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private FeedRowBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (TextView) bindings[4], (View) bindings[1], (TextView) bindings[5],
                (TextView) bindings[2], (TextView) bindings[3]);
        // The root is kept here because the superclass has no field for it.
        rootLayout = (LinearLayout) bindings[0];
        rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // One bit is enough because this binding has no separate groups to refresh.
            dirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected void executeBindings() {
        // Only clears the flags, which makes hasPendingBindings return false again.
        synchronized (this) {
            dirtyFlags = 0L;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false for every change, so no rebind is requested.
        return false;
    }
}
