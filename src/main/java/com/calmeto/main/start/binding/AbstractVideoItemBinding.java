/*
 * Base data-binding class for a row backed by DownloadItemData: thirteen row views sit in public
 * final fields set once by the constructor. The item and click handler live in protected fields
 * that subclass setters fill, and getItem returns the last stored item.
 */
package com.calmeto.main.start.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.syrenor.dao.gen.DownloadItemData;

public abstract class AbstractVideoItemBinding extends ViewDataBinding {

    /**
     * Row item that getItem returns unchanged; it is null until a setItem implementation assigns
     * it.
     */
    protected DownloadItemData mItem;

    /**
     * Handler that VideoItemBindingImpl calls on each click of the row, its primary image or its
     * secondary image, as long as it is not null.
     */
    protected View.OnClickListener mClickHandler;

    public final ImageView primaryImage;

    public final ImageView secondaryImage;

    public final ConstraintLayout itemLayout;

    public final ImageView formatImage;

    public final View itemMask;

    public final ImageView redDotImage;

    public final CheckBox selectBox;

    public final TextView durationText;

    public final TextView nameText;

    public final ImageView playButton;

    public final ProgressBar progressBar;

    public final TextView sizeText;

    public final ImageView thumbImage;

    /**
     * Forwards the component, root and observable-field count to ViewDataBinding and keeps the
     * views. The order differs from AbstractMusicItemBinding by the extra formatImage after
     * itemLayout, so subclasses must follow this list, not that one.
     */
    protected AbstractVideoItemBinding(Object bindingComponent, View root, int localFieldCount,
                                       ImageView primaryImage, ImageView secondaryImage, ConstraintLayout itemLayout,
                                       ImageView formatImage, View itemMask, ImageView redDotImage,
                                       CheckBox selectBox, TextView durationText, TextView nameText,
                                       ImageView playButton, ProgressBar progressBar, TextView sizeText, ImageView thumbImage) {
        super(bindingComponent, root, localFieldCount);
        this.primaryImage = primaryImage;
        this.secondaryImage = secondaryImage;
        this.itemLayout = itemLayout;
        this.formatImage = formatImage;
        this.itemMask = itemMask;
        this.redDotImage = redDotImage;
        this.selectBox = selectBox;
        this.durationText = durationText;
        this.nameText = nameText;
        this.playButton = playButton;
        this.progressBar = progressBar;
        this.sizeText = sizeText;
        this.thumbImage = thumbImage;

    }

    public DownloadItemData getItem() {
        return mItem;
    }

    /**
     * Implementations must store the item in mItem for getItem to return it.
     */
    public abstract void setItem(DownloadItemData item);

    public abstract void setClickHandler(View.OnClickListener clickHandler);
}
