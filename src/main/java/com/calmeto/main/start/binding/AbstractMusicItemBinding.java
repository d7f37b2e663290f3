/*
 * Base data-binding class for a row that shows a VideoBean: twelve of the row's views sit in
 * public final fields assigned once by the constructor. The item and click handler live in
 * protected fields that subclass setters fill, and getMusicItem hands back whatever a subclass
 * last stored.
 */
package com.calmeto.main.start.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.syrenor.spn.music.VideoBean;

public abstract class AbstractMusicItemBinding extends ViewDataBinding {

    /**
     * Row item that getMusicItem returns as is, so it stays null until a setMusicItem
     * implementation assigns it.
     */
    protected VideoBean mMusicItem;

    /**
     * Click handler kept for a subclass; nothing in this class reads it.
     */
    protected View.OnClickListener mClickHandler;

    public final ImageView primaryImage;

    public final ImageView secondaryImage;

    public final ConstraintLayout itemLayout;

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
     * Calls ViewDataBinding with the component, root and observable-field count, then keeps the
     * views. A subclass that casts array slots into these parameters fails with ClassCastException
     * at construction if a slot holds a different view type.
     */
    protected AbstractMusicItemBinding(Object bindingComponent, View root, int localFieldCount,
                                       ImageView primaryImage, ImageView secondaryImage, ConstraintLayout itemLayout,
                                       View itemMask, ImageView redDotImage, CheckBox selectBox,
                                       TextView durationText, TextView nameText, ImageView playButton,
                                       ProgressBar progressBar, TextView sizeText, ImageView thumbImage) {
        super(bindingComponent, root, localFieldCount);
        this.primaryImage = primaryImage;
        this.secondaryImage = secondaryImage;
        this.itemLayout = itemLayout;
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

    public VideoBean getMusicItem() {
        return mMusicItem;
    }

    /**
     * Implementations must assign mMusicItem for getMusicItem to see the new item.
     */
    public abstract void setMusicItem(VideoBean item);

    public abstract void setClickHandler(View.OnClickListener clickHandler);
}
