package com.calmeto.main.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmeto.main.start.AttrIds;
import com.calmeto.main.util2.ResourceUtil;
import com.scwang.smart.drawable.ProgressDrawable;
import com.scwang.smart.refresh.classics.ArrowDrawable;
import com.scwang.smart.refresh.classics.ClassicsAbstract;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.layout.util.SmartUtil;

import free.speedvpn.video.downloader.R;

public class CircleFooter extends ClassicsAbstract<CircleFooter> implements RefreshFooter {

    public static String defaultPullingText;
    public static String defaultReleaseText;
    public static String defaultLoadingText;
    public static String defaultRefreshingText;
    public static String defaultFinishText;
    public static String defaultFailedText;
    public static String defaultNothingText;

    protected boolean noMoreData = false;
    protected String pullingText;
    protected String releaseText;
    protected String loadingText;
    protected String refreshingText;
    protected String finishText;
    protected String failedText;
    protected String nothingText;

    //region constructors

    public CircleFooter(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // The layout must be inflated before the findViewById calls below can find the arrow,
        // progress and title views.
        View.inflate(context, R.layout.circle_footer, this);

        mArrowView = findViewById(R.id.srl_classics_arrow);
        mProgressView = (ImageView) findViewById(R.id.srl_classics_progress);
        mTitleText = (TextView) findViewById(R.id.srl_classics_title);

        // attribute indices below refer to the ClassicsFooter styleable
        TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.StyleableAttrs.ClassicsFooter);

        RelativeLayout.LayoutParams lpArrow = (RelativeLayout.LayoutParams) mArrowView.getLayoutParams();
        RelativeLayout.LayoutParams lpProgress = (RelativeLayout.LayoutParams) mProgressView.getLayoutParams();
        lpProgress.rightMargin = ta.getDimensionPixelSize(4,    SmartUtil.dp2px(20));
        // Arrow and progress share one right margin, taken from attribute 4.
        lpArrow.rightMargin = lpProgress.rightMargin;

        lpArrow.width = ta.getLayoutDimension(3, lpArrow.width);
        lpArrow.height = ta.getLayoutDimension(3, lpArrow.height);
        lpProgress.width = ta.getLayoutDimension(6, lpProgress.width);
        lpProgress.height = ta.getLayoutDimension(6, lpProgress.height);
        // Attribute 7 is read after 3 and 6, so when set it overrides both and gives arrow and
        // progress the same size.
        lpArrow.width = ta.getLayoutDimension(7, lpArrow.width);
        lpArrow.height = ta.getLayoutDimension(7, lpArrow.height);
        lpProgress.width = ta.getLayoutDimension(7, lpProgress.width);
        lpProgress.height = ta.getLayoutDimension(7, lpProgress.height);

        mFinishDuration = ta.getInt(8, mFinishDuration);
        // The attribute value indexes the SpinnerStyle.values array; when it is absent, the current style's ordinal is
        // used as the index.
        mSpinnerStyle = SpinnerStyle.values[ta.getInt(1, mSpinnerStyle.ordinal)];

        // A drawable from XML wins. A default drawable in opaque grey 0xff666666 is created only
        // when the layout supplied none.
        if (ta.hasValue(2)) {
            mArrowView.setImageDrawable(ta.getDrawable(2));
        } else if (mArrowView.getDrawable() == null) {
            mArrowDrawable = new ArrowDrawable();
            mArrowDrawable.setColor(0xff666666);
            mArrowView.setImageDrawable(mArrowDrawable);
        }
        if (ta.hasValue(5)) {
            mProgressView.setImageDrawable(ta.getDrawable(5));
        } else if (mProgressView.getDrawable() == null) {
            mProgressDrawable = new ProgressDrawable();
            mProgressDrawable.setColor(0xff666666);
            mProgressView.setImageDrawable(mProgressDrawable);
        }

        if (ta.hasValue(17)) {
            mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(17, SmartUtil.dp2px(16)));
        }
        if (ta.hasValue(9)) {
            super.setPrimaryColor(ta.getColor(9, 0));
        }
        if (ta.hasValue(0)) {
            super.setAccentColor(ta.getColor(0, 0));
        }

        // Each text is resolved in this order: XML attribute, then the static default if one was
        // set, then the string resource.
        if (ta.hasValue(14)) {
            pullingText = ta.getString(14);
        } else {
            if (defaultPullingText != null) {
                pullingText = defaultPullingText;
            } else {
                pullingText = ResourceUtil.getString2(R.string.srl_footer_pulling);
            }
        }
        if (ta.hasValue(16)) {
            releaseText = ta.getString(16);
        } else {
            if (defaultReleaseText != null) {
                releaseText = defaultReleaseText;
            } else {
                releaseText = ResourceUtil.getString2(R.string.srl_footer_release);
            }
        }
        if (ta.hasValue(12)) {
            loadingText = ta.getString(12);
        } else {
            if (defaultLoadingText != null) {
                loadingText = defaultLoadingText;
            } else {
                loadingText = ResourceUtil.getString2(R.string.srl_footer_loading);
            }
        }
        if (ta.hasValue(15)) {
            refreshingText = ta.getString(15);
        } else {
            if (defaultRefreshingText != null) {
                refreshingText = defaultRefreshingText;
            } else {
                refreshingText = ResourceUtil.getString2(R.string.srl_footer_refreshing);
            }
        }
        if (ta.hasValue(11)) {
            finishText = ta.getString(11);
        } else {
            if (defaultFinishText != null) {
                finishText = defaultFinishText;
            } else {
                finishText = ResourceUtil.getString2(R.string.srl_footer_finish);
            }
        }
        if (ta.hasValue(10)) {
            failedText = ta.getString(10);
        } else {
            if (defaultFailedText != null) {
                failedText = defaultFailedText;
            } else {
                failedText = ResourceUtil.getString2(R.string.srl_footer_failed);
            }
        }
        if (ta.hasValue(13)) {
            nothingText = ta.getString(13);
        } else {
            if (defaultNothingText != null) {
                nothingText = defaultNothingText;
            } else {
                nothingText = ResourceUtil.getString2(R.string.srl_footer_nothing);
            }
        }
        // Recycled only after every attribute has been read; the TypedArray must not be touched
        // afterwards.
        ta.recycle();

        mProgressView.animate().setInterpolator(null);
        // In the layout editor the arrow is hidden; at runtime the progress view starts hidden and
        // the arrow is shown.
        if (isInEditMode()) {
            mArrowView.setVisibility(GONE);
        } else {
            mProgressView.setVisibility(GONE);
        }
    }
    //endregion

    @Override
    public int onFinish(RefreshLayout layout, boolean success) {
        // Once noMoreData is set this returns 0 instead of the mFinishDuration value read from attribute 8.
        super.onFinish(layout, success);
        if (!noMoreData) {
            return mFinishDuration;
        }
        return 0;
    }

    /**
     * 设置主题
     */
    @Override
    @Deprecated
    public void setPrimaryColors(int... colors) {
        // Colours are applied only when mSpinnerStyle is imL; any other value ignores the call.
        if (mSpinnerStyle == SpinnerStyle.FixedBehind) {
            super.setPrimaryColors(colors);
        }
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        // Arrow visibility changes only when the flag actually flips. The method always returns
        // true.
        if (this.noMoreData != noMoreData) {
            this.noMoreData = noMoreData;
            View arrowView = mArrowView;
            if (noMoreData) {
                arrowView.setVisibility(GONE);
            } else {
                arrowView.setVisibility(VISIBLE);
            }
        }
        return true;
    }

    @Override
    public void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState) {
        View arrowView = mArrowView;
        // While noMoreData is set, state changes leave the arrow as it is.
        if (!noMoreData) {
            switch (newState) {
                case None:
                    // Falls through on purpose: returning to None both shows the arrow and rotates
                    // it to 180.
                    arrowView.setVisibility(VISIBLE);
                case PullUpToLoad:
                    arrowView.animate().rotation(180);
                    break;
                case Loading:
                case LoadReleased:
                    arrowView.setVisibility(GONE);
                    break;
                case ReleaseToLoad:
                    arrowView.animate().rotation(0);
                    break;
                case Refreshing:
                    arrowView.setVisibility(GONE);
                    break;
            }
        }
    }
}
