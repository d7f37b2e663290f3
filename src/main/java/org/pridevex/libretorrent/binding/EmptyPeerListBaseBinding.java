/*
 * Keeps direct references to the peer list layout's two views, an empty-state TextView and an
 * EmptyRecyclerView, so a subclass can bind values into them.
 */
package org.pridevex.libretorrent.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class EmptyPeerListBaseBinding extends ViewDataBinding {
    public final android.widget.TextView emptyPeerListView;
    public final org.pridevex.libretorrent.ui.customviews.EmptyRecyclerView peerList;

    /**
     * Hands the binding component, root and observed-field count to ViewDataBinding, then stores
     * the views the subclass located.
     */
    protected EmptyPeerListBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
            , android.widget.TextView emptyPeerListView
            , org.pridevex.libretorrent.ui.customviews.EmptyRecyclerView peerList
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.emptyPeerListView = emptyPeerListView;
        this.peerList = peerList;
    }
}
