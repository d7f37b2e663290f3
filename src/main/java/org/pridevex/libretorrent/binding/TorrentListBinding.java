/*
 * Connects the torrent list layout to the views of AbstractTorrentListBinding and sets the list's
 * bottom padding from resources. mapBindings fills five slots: slot 0 is the coordinator root,
 * slot 1 is the list, and slots 2 to 4 are the id-mapped empty text, overlay and speed-dial
 * button. invalidateAll raises bit 0x1, and executeBindings applies the padding only when that bit
 * is set, then leaves no pending work.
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

import com.leinardi.android.speeddial.SpeedDialOverlayLayout;

import org.pridevex.libretorrent.R;
import org.pridevex.libretorrent.ui.customviews.EmptyRecyclerView;
import org.pridevex.libretorrent.ui.customviews.ThemedSpeedDialView;

public class TorrentListBinding extends AbstractTorrentListBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long dirtyFlags = -1L;

    static {
        // Slot 1 has no id entry. It is the torrent list, whose tag the constructor clears
        // together with the root's.
        sViewsWithIds.put(R.id.empty_view_torrent_list, 2);
        sViewsWithIds.put(R.id.fab_overlay, 3);
        sViewsWithIds.put(R.id.fab_button, 4);
    }

    public TorrentListBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The array size of 5 covers the root, the list and the three id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private TorrentListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slots are cast in the superclass parameter order: 2 for the text, 4 for the button,
        // 3 for the overlay, 0 for the root and 1 for the list.
        super(bindingComponent, root, 0, (TextView) bindings[2], (ThemedSpeedDialView) bindings[4],
                (SpeedDialOverlayLayout) bindings[3], (CoordinatorLayout) bindings[0],
                (EmptyRecyclerView) bindings[1]);
        coordinatorLayout.setTag(null);
        torrentList.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces any earlier bits, including the -1 start value, with the single bit that
            // executeBindings checks.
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
            // Copying and clearing under the lock means a concurrent invalidateAll either lands
            // before the copy or leaves 0x1 for the next pass.
            this.dirtyFlags = 0L;
        }
        // The padding is fab_size plus fab_margin, taken from resources in pixels. It is applied
        // only when bit 0x1 was set, so repeated executeBindings calls without an invalidation
        // skip it.
        if ((dirtyFlags & 1L) != 0L) {
            androidx.databinding.adapters.ViewBindingAdapter.setPaddingBottom(torrentList,
                    torrentList.getResources().getDimension(R.dimen.fab_size)
                    + torrentList.getResources().getDimension(R.dimen.fab_margin));
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed objects exist, so every field change is ignored.
        return false;
    }
}
