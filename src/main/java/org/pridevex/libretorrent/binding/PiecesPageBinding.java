/*
 * Declares the pieces page views and the DetailTorrentViewModel they show: a progress bar, a
 * PiecesView, the scrolling root and an info TextView. A subclass locates these views and
 * implements setViewModel.
 */
package org.pridevex.libretorrent.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class PiecesPageBinding extends ViewDataBinding {
    public final androidx.core.widget.ContentLoadingProgressBar progressBar;
    public final org.pridevex.libretorrent.ui.detailtorrent.pages.pieces.PiecesView piecesView;
    public final androidx.core.widget.NestedScrollView scrollView;
    public final TextView piecesInfoText;
    protected org.pridevex.libretorrent.ui.detailtorrent.DetailTorrentViewModel viewModel;

    protected PiecesPageBinding(Object _bindingComponent, View _root, int _localFieldCount
            , androidx.core.widget.ContentLoadingProgressBar progressBar
            , org.pridevex.libretorrent.ui.detailtorrent.pages.pieces.PiecesView piecesView
            , androidx.core.widget.NestedScrollView scrollView
            , TextView piecesInfoText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.progressBar = progressBar;
        this.piecesView = piecesView;
        this.scrollView = scrollView;
        this.piecesInfoText = piecesInfoText;
    }

    /**
     * The implementation stores the model, marks it dirty and requests a rebind, so the page is
     * redrawn from the new model's state.
     */
    public abstract void setViewModel(org.pridevex.libretorrent.ui.detailtorrent.DetailTorrentViewModel viewModel);
}
