/*
 * Base data-binding class for one audio row: it keeps the row's views as public final fields,
 * assigned once by the constructor, and holds the AudioBean and click handler that a subclass's
 * setters store. Callers read the views directly, pass the item and handler through the abstract
 * setters, and read the item back with getAudio.
 */
package com.calmeto.main.start.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.syrenor.spn.music.AudioBean;

public abstract class AbstractAudioItemBinding extends ViewDataBinding {

    /**
     * Row item shared with the subclass. getAudio returns it unchanged, so it is null until a
     * setAudio implementation assigns it.
     */
    protected AudioBean mAudio;

    /**
     * Click target that the subclass forwards row clicks to; AudioItemBindingImpl skips the call
     * while it is null.
     */
    protected View.OnClickListener mClickHandler;

    public final ImageView primaryImage;

    public final ImageView secondaryImage;

    public final ConstraintLayout itemLayout;

    public final View itemMask;

    public final TextView line1Text;

    public final TextView line2Text;

    public final CheckBox selectBox;

    public final TextView durationText;

    public final TextView formatText;

    public final TextView nameText;

    public final TextView sizeText;

    /**
     * Forwards the binding component, root and observable-field count to ViewDataBinding, then
     * stores each view; subclasses must pass the views in exactly this parameter order.
     */
    protected AbstractAudioItemBinding(Object bindingComponent, View root, int localFieldCount,
                                       ImageView primaryImage, ImageView secondaryImage, ConstraintLayout itemLayout,
                                       View itemMask, TextView line1Text, TextView line2Text,
                                       CheckBox selectBox, TextView durationText, TextView formatText,
                                       TextView nameText, TextView sizeText) {
        super(bindingComponent, root, localFieldCount);
        this.primaryImage = primaryImage;
        this.secondaryImage = secondaryImage;
        this.itemLayout = itemLayout;
        this.itemMask = itemMask;
        this.line1Text = line1Text;
        this.line2Text = line2Text;
        this.selectBox = selectBox;
        this.durationText = durationText;
        this.formatText = formatText;
        this.nameText = nameText;
        this.sizeText = sizeText;
    }

    public AudioBean getAudio() {
        return mAudio;
    }

    public abstract void setAudio(AudioBean item);

    public abstract void setClickHandler(View.OnClickListener clickHandler);
}
