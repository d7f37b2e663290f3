/*
 * Base data-binding class for the local-file screen that exposes its RecyclerView, ProgressBar and
 * no-file view as public final fields, set once in the constructor. It keeps no model or handler;
 * LocalFileBindingImpl finds the three views and passes them in.
 */
package com.calmeto.main.start.binding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractLocalFileBinding extends ViewDataBinding {

    public final RecyclerView placeholderRecycler;

    public final ProgressBar loadingProgress;

    public final View noFileLayout;

    protected AbstractLocalFileBinding(Object bindingComponent, View root, int localFieldCount,
                                       RecyclerView placeholderRecycler, ProgressBar loadingProgress,
                                       View noFileLayout) {
        super(bindingComponent, root, localFieldCount);
        this.placeholderRecycler = placeholderRecycler;
        this.loadingProgress = loadingProgress;
        this.noFileLayout = noFileLayout;
    }
}
