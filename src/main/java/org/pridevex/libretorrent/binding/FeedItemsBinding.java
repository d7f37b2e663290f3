/*
 * Connects the feed items layout to the typed fields of AbstractFeedItemsBinding. The static table
 * maps five view ids to array slots. mapBindings fills a six-slot array with the root coordinator
 * layout in slot 0, and the constructor casts each slot. There are no variables or observed
 * objects, so executeBindings only clears the dirty flags and onFieldChange always returns false.
 */
package org.pridevex.libretorrent.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

import org.pridevex.libretorrent.R;
import org.pridevex.libretorrent.ui.customviews.EmptyRecyclerView;
import org.pridevex.libretorrent.ui.customviews.ThemedSwipeRefreshLayout;

public class FeedItemsBinding extends AbstractFeedItemsBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long dirtyFlags = -1L;

    static {
        // These slot numbers fix the indices that the private constructor casts. Changing one
        // means changing the matching cast.
        sViewsWithIds.put(R.id.app_bar, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.swipe_container, 3);
        sViewsWithIds.put(R.id.feed_items_list, 4);
        sViewsWithIds.put(R.id.empty_view_feed_items, 5);
    }

    public FeedItemsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The array size of 6 is the root plus the five id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private FeedItemsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slots are passed out of index order (1, 0, 5, 4, 3, 2) to follow the superclass
        // parameter list.
        super(bindingComponent, root, 0, (AppBarLayout) bindings[1], (CoordinatorLayout) bindings[0],
                (TextView) bindings[5], (EmptyRecyclerView) bindings[4], (ThemedSwipeRefreshLayout) bindings[3],
                (Toolbar) bindings[2]);
        coordinatorLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets bit 0x1 so that hasPendingBindings reports true until the next executeBindings.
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
        // There is nothing to bind here. Clearing the flags ends the pending state that
        // invalidateAll started.
        synchronized (this) {
            dirtyFlags = 0L;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no registered objects, no change ever marks this binding dirty.
        return false;
    }
}
