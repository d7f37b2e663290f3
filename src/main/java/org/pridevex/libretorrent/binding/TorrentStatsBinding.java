/*
 * Declares eleven value TextViews and the DetailTorrentViewModel they present. A subclass locates
 * the views and binds values into them. setViewModel is the entry point through which callers hand
 * over the model.
 */
package org.pridevex.libretorrent.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import org.pridevex.libretorrent.ui.detailtorrent.DetailTorrentViewModel;

public abstract class TorrentStatsBinding extends ViewDataBinding {
    public final TextView statValue1;
    public final TextView statValue2;
    public final TextView statValue3;
    public final TextView statValue4;
    public final TextView statValue5;
    public final TextView statValue6;
    public final TextView statValue7;
    public final TextView statValue8;
    public final TextView statValue9;
    public final TextView statValue10;
    public final TextView statValue11;
    protected DetailTorrentViewModel viewModel;

    /**
     * Forwards the binding component, root and observed-field count to ViewDataBinding, and keeps
     * the eleven views in the order passed, statValue1 through statValue11.
     */
    protected TorrentStatsBinding(Object _bindingComponent, View _root, int _localFieldCount
            , TextView statValue1
            , TextView statValue2
            , TextView statValue3
            , TextView statValue4
            , TextView statValue5
            , TextView statValue6
            , TextView statValue7
            , TextView statValue8
            , TextView statValue9
            , TextView statValue10
            , TextView statValue11
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.statValue1 = statValue1;
        this.statValue2 = statValue2;
        this.statValue3 = statValue3;
        this.statValue4 = statValue4;
        this.statValue5 = statValue5;
        this.statValue6 = statValue6;
        this.statValue7 = statValue7;
        this.statValue8 = statValue8;
        this.statValue9 = statValue9;
        this.statValue10 = statValue10;
        this.statValue11 = statValue11;
    }

    /**
     * Left to the subclass, which decides how storing a model marks values dirty and triggers a
     * rebind.
     */
    public abstract void setViewModel(DetailTorrentViewModel viewModel);
}
