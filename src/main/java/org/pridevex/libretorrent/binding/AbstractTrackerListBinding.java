/*
 * Holds the tracker list and its empty-state text. TrackerListBinding resolves them from the
 * layout and stores them once through the constructor.
 */
package org.pridevex.libretorrent.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import org.pridevex.libretorrent.ui.customviews.EmptyRecyclerView;

public abstract class AbstractTrackerListBinding extends ViewDataBinding {
    @NonNull
    public final TextView emptyTrackerText;
    @NonNull
    public final EmptyRecyclerView trackerList;

    /**
     * TrackerListBinding passes bindings[1] as trackerList and bindings[2] as emptyTrackerText,
     * with no observed objects.
     */
    protected AbstractTrackerListBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView emptyTrackerText, EmptyRecyclerView trackerList) {
        super(_bindingComponent, _root, _localFieldCount);
        this.emptyTrackerText = emptyTrackerText;
        this.trackerList = trackerList;
    }
}
