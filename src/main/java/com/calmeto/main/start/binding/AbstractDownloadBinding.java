/*
 * Base data-binding class for the download screen, exposing four of its views as public final
 * fields set once in the constructor: a helper view, the RecyclerView, a FrameLayout container and
 * the NestedScrollView for the no-file state. It holds no model and declares no setters;
 * DownloadBindingImpl looks the views up and passes them in.
 */
package com.calmeto.main.start.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractDownloadBinding extends ViewDataBinding {

    public final View downloadHelper;

    public final RecyclerView downloadRc;

    public final FrameLayout fabContainer;

    public final NestedScrollView noFileLayout;

    protected AbstractDownloadBinding(Object bindingComponent, View root, int localFieldCount,
                                      View downloadHelper, RecyclerView downloadRc, FrameLayout fabContainer,
                                      NestedScrollView noFileLayout) {
        super(bindingComponent, root, localFieldCount);
        this.downloadHelper = downloadHelper;
        this.downloadRc = downloadRc;
        this.fabContainer = fabContainer;
        this.noFileLayout = noFileLayout;
    }
}
