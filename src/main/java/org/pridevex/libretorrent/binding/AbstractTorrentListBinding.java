/*
 * Holds the views of the torrent list screen: the empty-state text, a speed-dial button with its
 * overlay, the coordinator layout and the list. TorrentListBinding resolves them from the layout
 * and stores them through this constructor. It then pads torrentList at the bottom by the button
 * size plus the margin.
 */
package org.pridevex.libretorrent.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.leinardi.android.speeddial.SpeedDialOverlayLayout;

import org.pridevex.libretorrent.ui.customviews.EmptyRecyclerView;
import org.pridevex.libretorrent.ui.customviews.ThemedSpeedDialView;

public abstract class AbstractTorrentListBinding extends ViewDataBinding {
    @NonNull
    public final TextView emptyTorrentListText;
    @NonNull
    public final ThemedSpeedDialView fabButton;
    @NonNull
    public final SpeedDialOverlayLayout fabOverlay;
    @NonNull
    public final CoordinatorLayout coordinatorLayout;
    @NonNull
    public final EmptyRecyclerView torrentList;

    /**
     * Takes the views in the order TorrentListBinding casts them from its bindings array. The
     * first three arguments belong to ViewDataBinding.
     */
    protected AbstractTorrentListBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView emptyTorrentListText, ThemedSpeedDialView fabButton, SpeedDialOverlayLayout fabOverlay,
            CoordinatorLayout coordinatorLayout, EmptyRecyclerView torrentList) {
        super(_bindingComponent, _root, _localFieldCount);
        this.emptyTorrentListText = emptyTorrentListText;
        this.fabButton = fabButton;
        this.fabOverlay = fabOverlay;
        this.coordinatorLayout = coordinatorLayout;
        this.torrentList = torrentList;
    }
}
