/*
 * Declares typed references to the views of the feed items screen: an app bar with its toolbar,
 * and a swipe-to-refresh list with a text view for the empty case, all inside a coordinator
 * layout. A concrete subclass finds each view in the inflated layout and passes it to the
 * protected constructor once, and the final fields keep those views from then on.
 */
package org.pridevex.libretorrent.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

import org.pridevex.libretorrent.ui.customviews.EmptyRecyclerView;
import org.pridevex.libretorrent.ui.customviews.ThemedSwipeRefreshLayout;

public abstract class AbstractFeedItemsBinding extends ViewDataBinding {
    @NonNull
    public final AppBarLayout appBar;
    @NonNull
    public final CoordinatorLayout coordinatorLayout;
    @NonNull
    public final TextView emptyFeedItemsText;
    @NonNull
    public final EmptyRecyclerView feedItemsList;
    @NonNull
    public final ThemedSwipeRefreshLayout swipeRefreshLayout;
    @NonNull
    public final Toolbar toolbar;

    /**
     * The first three arguments go to ViewDataBinding unchanged. FeedItemsBinding passes 0 as the
     * local field count because it observes no data objects.
     */
    protected AbstractFeedItemsBinding(Object _bindingComponent, View _root, int _localFieldCount,
            AppBarLayout appBar, CoordinatorLayout coordinatorLayout, TextView emptyFeedItemsText,
            EmptyRecyclerView feedItemsList, ThemedSwipeRefreshLayout swipeRefreshLayout, Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.coordinatorLayout = coordinatorLayout;
        this.emptyFeedItemsText = emptyFeedItemsText;
        this.feedItemsList = feedItemsList;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.toolbar = toolbar;
    }
}
