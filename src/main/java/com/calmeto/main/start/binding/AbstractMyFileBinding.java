/*
 * Base data-binding class for the my-file screen that keeps twenty-one views of that layout as
 * public final fields. These are a toolbar, tab layout and YtbViewPager, several FrameLayout
 * containers, a DragView with its background and content layers, link and file text views, and two
 * bottom bars whose buttons include select-all, pause-all, resume-all, delete-selected, edit and
 * edit-done. There is no model and no setter: the fields are filled once from the constructor,
 * which MyFileBindingImpl calls with views looked up by id.
 */
package com.calmeto.main.start.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.syrenor.spn.downwebvideo.AlphaNOClickLinear;
import com.syrenor.spn.downwebvideo.DragView;
import com.calmeto.main.view.YtbViewPager;
import com.google.android.material.tabs.TabLayout;

public abstract class AbstractMyFileBinding extends ViewDataBinding {

    public final FrameLayout adContainer;

    public final FrameLayout fabContainer;

    public final DragView dragView;

    public final View dragBackground;

    public final AlphaNOClickLinear dragContent;

    public final FrameLayout dragContentOuter;

    public final RelativeLayout myFileContainer;

    public final ImageView deleteSelectButton;

    public final TextView editButton;

    /**
     * This class holds both bottom bars and sets no visibility on either.
     */
    public final LinearLayout editBottomBar;

    public final TextView editDoneButton;

    public final LinearLayout normalBottomBar;

    public final ImageView pauseAllButton;

    public final ImageView resumeAllButton;

    public final ImageView selectAllButton;

    public final TextView storageText;

    public final Toolbar toolbar;

    public final TabLayout tabLayout;


    public final TextView fileText;

    public final TextView linkText;

    public final YtbViewPager viewPager;

    /**
     * Hands the component, root and observable-field count to ViewDataBinding, then stores each
     * view. Parameters are positional and many share a type, such as the four ImageView buttons
     * and the five TextViews, so swapping two of the same type still compiles but binds the wrong
     * view.
     */
    protected AbstractMyFileBinding(Object bindingComponent, View root, int localFieldCount,
                                    FrameLayout adContainer, FrameLayout fabContainer, DragView dragView, View dragBackground,
                                    AlphaNOClickLinear dragContent, FrameLayout dragContentOuter, RelativeLayout myFileContainer,
                                    ImageView deleteSelectButton, TextView editButton, LinearLayout editBottomBar, TextView editDoneButton,
                                    LinearLayout normalBottomBar, ImageView pauseAllButton, ImageView resumeAllButton, ImageView selectAllButton,
                                    TextView storageText,  Toolbar toolbar, TabLayout tabLayout,
                                    TextView fileText, TextView linkText, YtbViewPager viewPager) {
        super(bindingComponent, root, localFieldCount);
        this.adContainer = adContainer;
        this.fabContainer = fabContainer;
        this.dragView = dragView;
        this.dragBackground = dragBackground;
        this.dragContent = dragContent;
        this.dragContentOuter = dragContentOuter;
        this.myFileContainer = myFileContainer;
        this.deleteSelectButton = deleteSelectButton;
        this.editButton = editButton;
        this.editBottomBar = editBottomBar;
        this.editDoneButton = editDoneButton;
        this.normalBottomBar = normalBottomBar;
        this.pauseAllButton = pauseAllButton;
        this.resumeAllButton = resumeAllButton;
        this.selectAllButton = selectAllButton;
        this.storageText = storageText;
        this.toolbar = toolbar;
        this.tabLayout = tabLayout;
        this.fileText = fileText;
        this.linkText = linkText;
        this.viewPager = viewPager;

    }
}
