/*
 * Holds the views of one feed row: name, URL, error and last-update texts plus an indicator view.
 * The subclass constructor sets them once from the mapped layout.
 */
package org.pridevex.libretorrent.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class AbstractFeedRowBinding extends ViewDataBinding {
    @NonNull
    public final TextView errorText;
    @NonNull
    public final View indicator;
    @NonNull
    public final TextView lastUpdateText;
    @NonNull
    public final TextView nameText;
    @NonNull
    public final TextView urlText;

    /**
     * FeedRowBinding supplies these views from its mapped view array and passes 0 observed
     * objects, because the row binds no data.
     */
    protected AbstractFeedRowBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView errorText,
            View indicator, TextView lastUpdateText, TextView nameText, TextView urlText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.errorText = errorText;
        this.indicator = indicator;
        this.lastUpdateText = lastUpdateText;
        this.nameText = nameText;
        this.urlText = urlText;
    }
}
