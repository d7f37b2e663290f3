/*
 * Holds the typed view references for a download row plus the two bound inputs, a click listener
 * and a download item, which subclasses set and read while binding. The concrete subclass passes
 * in the view instances and implements both setters.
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

public abstract class DownloadItemBindingBase extends ViewDataBinding {
    public final ImageView playButton;
    public final ImageView maskButton;
    public final ConstraintLayout rootLayout;
    public final ImageView formatIcon;
    public final View maskView;
    public final CheckBox selectBox;
    public final TextView downloadProgressText;
    public final TextView formatText;
    public final TextView durationText;
    public final TextView titleText;
    public final ImageView playIcon;
    public final ProgressBar progressBar;
    public final ImageView thumbnail;
    /**
     * Stays null until setClickListener runs; DownloadItemBinding reads it at click time.
     */
    protected View.OnClickListener clickListener;
    protected DownloadItemData downloadItem;

    /**
     * The index argument goes to ViewDataBinding as its count of observed local fields;
     * DownloadItemBinding passes 0.
     */
    protected DownloadItemBindingBase(Object bindingComponent, View view, int index, ImageView playButton,
                                      ImageView maskButton, ConstraintLayout rootLayout, ImageView formatIcon, View maskView,
                                      CheckBox selectBox, TextView downloadProgressText, TextView formatText,
                                      TextView durationText, TextView titleText, ImageView playIcon, ProgressBar progressBar,
                                      ImageView thumbnail) {
        super(bindingComponent, view, index);
        this.playButton = playButton;
        this.maskButton = maskButton;
        this.rootLayout = rootLayout;
        this.formatIcon = formatIcon;
        this.maskView = maskView;
        this.selectBox = selectBox;
        this.downloadProgressText = downloadProgressText;
        this.formatText = formatText;
        this.durationText = durationText;
        this.titleText = titleText;
        this.playIcon = playIcon;
        this.progressBar = progressBar;
        this.thumbnail = thumbnail;
    }

    public abstract void setClickListener(View.OnClickListener clickListener);

    public abstract void setDownloadItem(DownloadItemData downloadItem);

    /**
     * Returns the last item given to setDownloadItem, or null before the first call.
     */
    public DownloadItemData getDownloadItem() {
        return this.downloadItem;
    }
}
