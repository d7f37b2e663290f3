/*
 * Holds the views of the feed list screen: the add button, the coordinator layout, the empty-state
 * text, the list and the swipe-to-refresh container. FeedsBinding finds them in the inflated
 * layout and passes them to the constructor, which stores each one in a final field. FeedsBinding
 * later pads feedsList at the bottom by the floating button's size plus its margin.
 */
package org.pridevex.libretorrent.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.pridevex.libretorrent.ui.customviews.EmptyRecyclerView;
import org.pridevex.libretorrent.ui.customviews.ThemedSwipeRefreshLayout;

public abstract class AbstractFeedsBinding extends ViewDataBinding {
    @NonNull
    public final FloatingActionButton addChannelButton;
    @NonNull
    public final CoordinatorLayout coordinatorLayout;
    @NonNull
    public final TextView emptyFeedsText;
    @NonNull
    public final EmptyRecyclerView feedsList;
    @NonNull
    public final ThemedSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Callers must pass the views in this parameter order. FeedsBinding casts each one from its
     * bindings array by index, so a new view has to be added in matching positions in both places.
     */
    protected AbstractFeedsBinding(Object _bindingComponent, View _root, int _localFieldCount,
            FloatingActionButton addChannelButton, CoordinatorLayout coordinatorLayout, TextView emptyFeedsText,
            EmptyRecyclerView feedsList, ThemedSwipeRefreshLayout swipeRefreshLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.addChannelButton = addChannelButton;
        this.coordinatorLayout = coordinatorLayout;
        this.emptyFeedsText = emptyFeedsText;
        this.feedsList = feedsList;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }
}
