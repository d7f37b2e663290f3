/*
 * Binds the peer list layout, whose only bound value is a constant bottom padding on the list. The
 * public constructor has mapBindings fill a three-slot view array. The private constructor pulls
 * the views out of it and calls invalidateAll. A later executeBindings pass applies the padding
 * whenever dirty bit 0x1 is set.
 */
package org.pridevex.libretorrent.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import org.pridevex.libretorrent.R;
import org.pridevex.libretorrent.ui.customviews.EmptyRecyclerView;

public class EmptyPeerListBinding extends EmptyPeerListBaseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Only the empty view is found by resource id, landing in slot 2, while slots 0 and 1 hold
        // the root and the list.
        sViewsWithIds.put(R.id.empty_view_peer_list, 2);
    }
    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces it with 0x1 straight
     * away.
     */
    private long mDirtyFlags = -1L;
    private final android.widget.RelativeLayout rootLayout;

    private EmptyPeerListBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (TextView) bindings[2]
                , (EmptyRecyclerView) bindings[1]
        );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.peerList.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public EmptyPeerListBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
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
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero observed fields, no property change ever asks for a rebind here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Snapshot and clear under the lock, so a bit set while binding runs is kept for the
            // next pass.
            mDirtyFlags = 0;
        }
        if ((dirtyFlags & 0x1L) != 0) {
            
            // The padding is the sum of the fab_size and fab_margin dimensions, read from
            // resources at bind time.
            androidx.databinding.adapters.ViewBindingAdapter.setPaddingBottom(this.peerList, this.peerList.getResources().getDimension(R.dimen.fab_size) + this.peerList.getResources().getDimension(R.dimen.fab_margin));
        }
    }
}
