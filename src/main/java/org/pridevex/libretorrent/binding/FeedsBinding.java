/*
 * Connects the feed list layout to the views of AbstractFeedsBinding and applies one value derived
 * from resources: bottom padding on the list. mapBindings fills five slots. Slot 0 is the root and
 * slot 1 is the list, which has no entry in the id table, while slots 2 to 4 come from the table.
 * invalidateAll sets bit 0x1, and executeBindings applies the padding only when that bit is
 * present, then clears all flags.
 */
package org.pridevex.libretorrent.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.pridevex.libretorrent.R;
import org.pridevex.libretorrent.ui.customviews.EmptyRecyclerView;
import org.pridevex.libretorrent.ui.customviews.ThemedSwipeRefreshLayout;

public class FeedsBinding extends AbstractFeedsBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long dirtyFlags = -1L;

    static {
        // Slot 1 is missing from this table because it belongs to feedsList, which the constructor
        // clears of its tag along with the root.
        sViewsWithIds.put(R.id.swipe_container, 2);
        sViewsWithIds.put(R.id.empty_view_feeds, 3);
        sViewsWithIds.put(R.id.add_channel, 4);
    }

    public FeedsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private FeedsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slots are cast in the superclass parameter order: 4 for the button, 0 for the root,
        // 3 for the empty text, 1 for the list and 2 for the refresh container.
        super(bindingComponent, root, 0, (FloatingActionButton) bindings[4], (CoordinatorLayout) bindings[0],
                (TextView) bindings[3], (EmptyRecyclerView) bindings[1], (ThemedSwipeRefreshLayout) bindings[2]);
        coordinatorLayout.setTag(null);
        feedsList.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0x1 is the only bit executeBindings tests, so this is the single way to trigger
            // the padding.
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
            // The flags are copied and cleared under the lock, then tested outside it, so a later
            // invalidation is kept for the next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // Applies the padding on the first bind and on each later full invalidation. The bottom
        // padding is fab_size plus fab_margin in pixels, because getDimension returns pixel
        // values.
        if ((dirtyFlags & 1L) != 0L) {
            androidx.databinding.adapters.ViewBindingAdapter.setPaddingBottom(feedsList,
                    feedsList.getResources().getDimension(R.dimen.fab_size)
                    + feedsList.getResources().getDimension(R.dimen.fab_margin));
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No objects are observed, so no field change ever requests a rebind.
        return false;
    }
}
