/*
 * Builds a scrollable popup that lists every share target for a given Intent, with one row
 * inflated per ShareResolverAdapter entry. The constructor only stores its inputs, and fillContent
 * creates the views that applyBackground and onScrolled later touch; each of them null-checks
 * those views. Scrolling past a pixel threshold, read once in fillContent, moves the popup
 * background between views and shows or hides the title.
 */
package com.syrenor.spn.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrenor.spn.ui.PopupMenuBase;
import com.syrenor.util.ThemeColors;
import com.common.unit.ui.DensityUtil;

import free.speedvpn.video.downloader.R;

public final class MoreSharePopup extends PopupMenuBase implements ShareScrollView.ScrollListener {
    private Intent shareIntent;
    private Fragment parentFragment;
    private boolean isHoriShow;
    private final Context mContext;
    private TextView titleView;
    private LinearLayout listContainer;
    private boolean closeOnTap;
    private boolean resultShown;
    private View stubView;
    private int scrollThreshold;
    private ShareScrollView scrollView;

    public MoreSharePopup(Activity context, Intent shareIntent, Fragment parentFragment) {
        super(context);
        this.shareIntent = shareIntent;
        this.parentFragment = parentFragment;
        // Defaults to true, so the stub view gets its 80dp minimum height unless
        // setHoriShow(false) is called before fillContent.
        this.isHoriShow = true;
        this.mContext = (Context) context;
    }

    public final boolean getCloseOnTap() {
        return closeOnTap;
    }

    public final void setCloseOnTap(boolean closeOnTap) {
        this.closeOnTap = closeOnTap;
    }

    public final void setHoriShow(boolean isHoriShow) {
        this.isHoriShow = isHoriShow;
    }


    public final boolean getResultShown() {
        return this.resultShown;
    }

    @Override
    public void fillContent(ViewGroup parent) {
        // Inflating with parent as root attaches the layout and returns the parent itself, so the
        // lookups below search the whole popup.
        View root = LayoutInflater.from(this.mContext).inflate(R.layout.share_more_pop, parent);

        scrollView = root.findViewById(R.id.share_more_scroll);
        if (scrollView != null)
            scrollView.setOnScrollListener(this);

        this.stubView = root.findViewById(R.id.share_stub_view);
        if (this.stubView != null) {
            this.stubView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Tapping the stub view closes the popup, passing true to the base class's
                    // dismiss.
                    dismiss(true);
                }
            });
        }

        if (this.isHoriShow && this.stubView != null) {
            this.stubView.setMinimumHeight(DensityUtil.dpToPx(this.mContext, 80.0F));
        }

        this.listContainer = (LinearLayout) root.findViewById(R.id.share_more_list);
        ShareResolverAdapter adapter = new ShareResolverAdapter(this.mContext, this.shareIntent, null, null, this, parentFragment);
        int count = adapter.getCount();

        // Each row comes from the adapter's getView with no convert view or parent and is added to
        // a plain LinearLayout, so every target gets its own view with no recycling.
        for (int i = 0; i < count; ++i) {
            View itemView = adapter.getView(i, null, null);
            if (this.listContainer != null)
                this.listContainer.addView(itemView);
        }

        // The title starts hidden with its text already set; onScrolled shows it once the list
        // scrolls past the threshold.
        this.titleView = root.findViewById(R.id.text1);
        if (this.titleView != null)
            this.titleView.setVisibility(View.GONE);

        if (this.titleView != null) {
            this.titleView.setText(root.getContext().getString(R.string.more_ways_to_share));
        }

        // Pixel distance used by onScrolled, resolved from a dimension resource.
        this.scrollThreshold = this.mContext.getResources().getDimensionPixelSize(R.dimen.share_more_scroll_size);
    }

    @Override
    public void applyBackground(boolean isDarkTheme) {
        super.applyBackground(isDarkTheme);
        if (this.titleView != null)
            this.titleView.setTextColor(ThemeColors.textColors[0]);

        if (this.titleView != null)
            this.titleView.setBackgroundResource(R.drawable.popup_menu_more_bg);

        if (this.listContainer != null)
            this.listContainer.setBackgroundResource(R.drawable.popup_menu_more_bg);
    }

    @Override
    public void onScrolled(int scrollY) {
        // Example: with a 120px threshold, scrollY 120 or more gives the scroll view the
        // background and shows the title, while 119 restores the list background and hides the
        // title; a value equal to the threshold always takes this first branch.
        if (scrollY >= this.scrollThreshold) {
            if (this.scrollView != null)
                this.scrollView.setBackgroundResource(R.drawable.popup_menu_more_bg);

            if (this.listContainer != null)
                this.listContainer.setBackground((Drawable) null);

            if (this.titleView != null)
                this.titleView.setVisibility(View.VISIBLE);
        } else if (scrollY <= this.scrollThreshold) {
            if (this.scrollView != null)
                this.scrollView.setBackground((Drawable) null);

            if (this.listContainer != null)
                this.listContainer.setBackgroundResource(R.drawable.popup_menu_more_bg);

            if (this.titleView != null)
                this.titleView.setVisibility(View.GONE);
        }
    }
}
