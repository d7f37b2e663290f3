/*
 * Connects the tracker list layout to the two views of AbstractTrackerListBinding and pads the
 * list at the bottom. mapBindings fills three slots: slot 0 is the RelativeLayout root, slot 1 is
 * the list without an id entry, and slot 2 is the id-mapped empty-state text. invalidateAll sets
 * bit 0x1, and executeBindings applies the padding when that bit is set and then clears the flags.
 */
package org.pridevex.libretorrent.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import org.pridevex.libretorrent.R;
import org.pridevex.libretorrent.ui.customviews.EmptyRecyclerView;

public class TrackerListBinding extends AbstractTrackerListBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long dirtyFlags = -1L;
    @NonNull
    private final RelativeLayout rootLayout;

    static {
        // Only the empty text has an id entry. The list in slot 1 is found without one and has its
        // tag cleared in the constructor.
        sViewsWithIds.put(R.id.empty_view_tracker_list, 2);
    }

    public TrackerListBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private TrackerListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (TextView) bindings[2], (EmptyRecyclerView) bindings[1]);
        // The root is held locally because the superclass keeps only the list and the empty text.
        rootLayout = (RelativeLayout) bindings[0];
        rootLayout.setTag(null);
        trackerList.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This is the only place that raises bit 0x1, so the padding is applied only after an
            // invalidation.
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
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            // Reading and clearing together under the lock keeps an invalidation made during
            // binding for the next pass.
            this.dirtyFlags = 0L;
        }
        // Bottom padding is fab_size plus fab_margin, as pixel values from resources.
        if ((dirtyFlags & 1L) != 0L) {
            androidx.databinding.adapters.ViewBindingAdapter.setPaddingBottom(trackerList,
                    trackerList.getResources().getDimension(R.dimen.fab_size)
                    + trackerList.getResources().getDimension(R.dimen.fab_margin));
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With nothing registered, no field change can mark the binding dirty.
        return false;
    }
}
