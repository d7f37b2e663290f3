/*
 * Holds direct references to the torrent info page's views so callers reach them as fields, and
 * leaves binding a DetailTorrentViewModel to a concrete subclass. The subclass locates the views,
 * passes them up through the single constructor and implements setViewModel; this class itself
 * writes no values into any view.
 */
package org.pridevex.libretorrent.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import org.pridevex.libretorrent.ui.detailtorrent.DetailTorrentViewModel;

/**
 * Exposes the torrent info page's views (fragment_detail_torrent_info.xml) and the view model a
 * subclass binds. All views are final and set once by the subclass.
 */
public abstract class TorrentInfoPageBaseBinding extends ViewDataBinding {
    /**
     * Each view field is assigned once in the constructor from the argument of the same name, so a
     * null passed by the subclass stays null for the binding's life.
     */
    public final TextView commentText;
    public final TextView creationDateText;
    public final TextView dateAddedText;
    public final ImageButton editNameButton;
    public final TextView filesCountText;
    public final ImageButton folderChooserButton;
    public final TextView freeSpaceText;
    public final TextView idText;
    public final TextView commentHeader;
    public final TextView createdInProgramHeader;
    public final LinearLayout creationDateLayout;
    public final LinearLayout addedLayout;
    public final LinearLayout commentLayout;
    public final LinearLayout createdByLayout;
    public final LinearLayout sizeAndCountLayout;
    public final TextView nameText;
    public final TextView statusText;
    public final CheckBox sequentialDownloadCheckBox;
    public final TextView totalSizeText;
    public final TextView createdByText;
    /**
     * Protected and not final so the subclass's setViewModel can store and replace the model; it
     * is null until that method is first called.
     */
    protected DetailTorrentViewModel viewModel;

    /**
     * _localFieldCount goes straight to ViewDataBinding as the number of observable fields the
     * subclass tracks; the twenty views follow in the order the fields are declared, so adding or
     * moving a view means changing this signature and every subclass call together.
     */
    protected TorrentInfoPageBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView commentText, TextView creationDateText, TextView dateAddedText, ImageButton editNameButton,
            TextView filesCountText, ImageButton folderChooserButton, TextView freeSpaceText, TextView idText,
            TextView commentHeader, TextView createdInProgramHeader, LinearLayout creationDateLayout,
            LinearLayout addedLayout, LinearLayout commentLayout, LinearLayout createdByLayout,
            LinearLayout sizeAndCountLayout, TextView nameText, TextView statusText,
            CheckBox sequentialDownloadCheckBox, TextView totalSizeText, TextView createdByText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.commentText = commentText;
        this.creationDateText = creationDateText;
        this.dateAddedText = dateAddedText;
        this.editNameButton = editNameButton;
        this.filesCountText = filesCountText;
        this.folderChooserButton = folderChooserButton;
        this.freeSpaceText = freeSpaceText;
        this.idText = idText;
        this.commentHeader = commentHeader;
        this.createdInProgramHeader = createdInProgramHeader;
        this.creationDateLayout = creationDateLayout;
        this.addedLayout = addedLayout;
        this.commentLayout = commentLayout;
        this.createdByLayout = createdByLayout;
        this.sizeAndCountLayout = sizeAndCountLayout;
        this.nameText = nameText;
        this.statusText = statusText;
        this.sequentialDownloadCheckBox = sequentialDownloadCheckBox;
        this.totalSizeText = totalSizeText;
        this.createdByText = createdByText;
    }

    /**
     * Declared here so code holding only this base type can hand over the model without knowing
     * which concrete binding was inflated.
     */
    public abstract void setViewModel(DetailTorrentViewModel viewModel);
}
