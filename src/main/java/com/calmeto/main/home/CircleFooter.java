/*
 * A pull-up "load more" footer for the SmartRefresh layout that shows an arrow, a progress image
 * and a title. The constructor inflates circle_footer, then reads the ClassicsFooter styled
 * attributes to size the arrow and progress views, pick their drawables, set colours and the
 * finish duration, and resolve seven status texts. After that, refresh-state callbacks show, hide
 * or rotate the arrow. The noMoreData flag, switched through setNoMoreData, stops those state
 * updates and makes onFinish return 0. The static default texts are shared by every instance and
 * are read only during construction.
 */
package com.calmeto.main.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

    /**
     * Each of these is used only when the matching srlText attribute is absent, and a null value
     * falls back to the srl_footer resource string. Because only the constructor reads them, they
     * must be assigned before a footer is created to have any effect.
     */
    public static String defaultPullingText;
    public static String defaultReleaseText;
    public static String defaultLoadingText;
    public static String defaultRefreshingText;
    public static String defaultFinishText;
    public static String defaultFailedText;
    public static String defaultNothingText;

    /**
     * When true, onStateChanged does nothing and the arrow stays hidden until setNoMoreData(false)
     * is called.
     */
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

        // The findViewById calls below need the srl_classics_arrow, srl_classics_progress and
        // srl_classics_title ids to exist in the inflated circle_footer layout.
        View.inflate(context, R.layout.circle_footer, this);

        mArrowView = findViewById(R.id.srl_classics_arrow);
        mProgressView = findViewById(R.id.srl_classics_progress);
        mTitleText = findViewById(R.id.srl_classics_title);

        // attribute indices below refer to the ClassicsFooter styleable
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ClassicsFooter);

        // These casts require the arrow and progress views to sit directly in a RelativeLayout in
        // circle_footer. Any other parent throws ClassCastException.
        RelativeLayout.LayoutParams lpArrow = (RelativeLayout.LayoutParams) mArrowView.getLayoutParams();
        RelativeLayout.LayoutParams lpProgress = (RelativeLayout.LayoutParams) mProgressView.getLayoutParams();
        // When the attribute is unset, the default margin is 20dp converted to pixels.
        lpProgress.rightMargin = ta.getDimensionPixelSize(R.styleable.ClassicsFooter_srlDrawableMarginRight, SmartUtil.dp2px(20));
        // Arrow and progress share one right margin, taken from srlDrawableMarginRight.
        lpArrow.rightMargin = lpProgress.rightMargin;

        // getLayoutDimension returns the passed-in current value when the attribute is missing, so
        // the sizes from the layout XML stay in place.
        lpArrow.width = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableArrowSize, lpArrow.width);
        lpArrow.height = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableArrowSize, lpArrow.height);
        lpProgress.width = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableProgressSize, lpProgress.width);
        lpProgress.height = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableProgressSize, lpProgress.height);
        // srlDrawableSize is read after srlDrawableArrowSize and srlDrawableProgressSize, so when
        // set it overrides both and gives arrow and progress the same size.
        lpArrow.width = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableSize, lpArrow.width);
        lpArrow.height = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableSize, lpArrow.height);
        lpProgress.width = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableSize, lpProgress.width);
        lpProgress.height = ta.getLayoutDimension(R.styleable.ClassicsFooter_srlDrawableSize, lpProgress.height);

        // mFinishDuration starts with the superclass value, and the attribute overrides it only
        // when present.
        mFinishDuration = ta.getInt(R.styleable.ClassicsFooter_srlFinishDuration, mFinishDuration);
        // The attribute value indexes the SpinnerStyle.values array; when it is absent, the current style's ordinal is
        // used as the index.
        mSpinnerStyle = SpinnerStyle.values[ta.getInt(R.styleable.ClassicsFooter_srlClassicsSpinnerStyle, mSpinnerStyle.ordinal)];

        // The arrow drawable is chosen in this order: the srlDrawableArrow attribute, then a
        // drawable already set in the layout, then a new grey ArrowDrawable. mArrowDrawable is
        // assigned only in that last case.
        if (ta.hasValue(R.styleable.ClassicsFooter_srlDrawableArrow)) {
            mArrowView.setImageDrawable(ta.getDrawable(R.styleable.ClassicsFooter_srlDrawableArrow));
        } else if (mArrowView.getDrawable() == null) {
            mArrowDrawable = new ArrowDrawable();
            mArrowDrawable.setColor(0xff666666);
            mArrowView.setImageDrawable(mArrowDrawable);
        }
        // The progress image is chosen in the same order as the arrow: attribute, then the
        // drawable from the layout, then a new grey ProgressDrawable kept in mProgressDrawable.
        if (ta.hasValue(R.styleable.ClassicsFooter_srlDrawableProgress)) {
            mProgressView.setImageDrawable(ta.getDrawable(R.styleable.ClassicsFooter_srlDrawableProgress));
        } else if (mProgressView.getDrawable() == null) {
            mProgressDrawable = new ProgressDrawable();
            mProgressDrawable.setColor(0xff666666);
            mProgressView.setImageDrawable(mProgressDrawable);
        }

        // The size is applied with COMPLEX_UNIT_PX because getDimensionPixelSize has already
        // converted the attribute to pixels.
        if (ta.hasValue(R.styleable.ClassicsFooter_srlTextSizeTitle)) {
            mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(R.styleable.ClassicsFooter_srlTextSizeTitle, SmartUtil.dp2px(16)));
        }
        if (ta.hasValue(R.styleable.ClassicsFooter_srlPrimaryColor)) {
            super.setPrimaryColor(ta.getColor(R.styleable.ClassicsFooter_srlPrimaryColor, 0));
        }
        if (ta.hasValue(R.styleable.ClassicsFooter_srlAccentColor)) {
            super.setAccentColor(ta.getColor(R.styleable.ClassicsFooter_srlAccentColor, 0));
        }

        // Each text is resolved in three steps: the XML attribute, then the shared static default,
        // then the bundled resource string. For example, with no srlTextPulling and
        // defaultPullingText left null, pullingText becomes srl_footer_pulling.
        if (ta.hasValue(R.styleable.ClassicsFooter_srlTextPulling)) {
            pullingText = ta.getString(R.styleable.ClassicsFooter_srlTextPulling);
        } else {
            if (defaultPullingText != null) {
                pullingText = defaultPullingText;
            } else {
                pullingText = ResourceUtil.getString(R.string.srl_footer_pulling);
            }
        }
        if (ta.hasValue(R.styleable.ClassicsFooter_srlTextRelease)) {
            releaseText = ta.getString(R.styleable.ClassicsFooter_srlTextRelease);
        } else {
            if (defaultReleaseText != null) {
                releaseText = defaultReleaseText;
            } else {
                releaseText = ResourceUtil.getString(R.string.srl_footer_release);
            }
        }
        if (ta.hasValue(R.styleable.ClassicsFooter_srlTextLoading)) {
            loadingText = ta.getString(R.styleable.ClassicsFooter_srlTextLoading);
        } else {
            if (defaultLoadingText != null) {
                loadingText = defaultLoadingText;
            } else {
                loadingText = ResourceUtil.getString(R.string.srl_footer_loading);
            }
        }
        if (ta.hasValue(R.styleable.ClassicsFooter_srlTextRefreshing)) {
            refreshingText = ta.getString(R.styleable.ClassicsFooter_srlTextRefreshing);
        } else {
            if (defaultRefreshingText != null) {
                refreshingText = defaultRefreshingText;
            } else {
                refreshingText = ResourceUtil.getString(R.string.srl_footer_refreshing);
            }
        }
        if (ta.hasValue(R.styleable.ClassicsFooter_srlTextFinish)) {
            finishText = ta.getString(R.styleable.ClassicsFooter_srlTextFinish);
        } else {
            if (defaultFinishText != null) {
                finishText = defaultFinishText;
            } else {
                finishText = ResourceUtil.getString(R.string.srl_footer_finish);
            }
        }
        if (ta.hasValue(R.styleable.ClassicsFooter_srlTextFailed)) {
            failedText = ta.getString(R.styleable.ClassicsFooter_srlTextFailed);
        } else {
            if (defaultFailedText != null) {
                failedText = defaultFailedText;
            } else {
                failedText = ResourceUtil.getString(R.string.srl_footer_failed);
            }
        }
        if (ta.hasValue(R.styleable.ClassicsFooter_srlTextNothing)) {
            nothingText = ta.getString(R.styleable.ClassicsFooter_srlTextNothing);
        } else {
            if (defaultNothingText != null) {
                nothingText = defaultNothingText;
            } else {
                nothingText = ResourceUtil.getString(R.string.srl_footer_nothing);
            }
        }
        // Every attribute read must happen before this recycle, because the TypedArray is invalid
        // afterwards.
        ta.recycle();

        mProgressView.animate().setInterpolator(null);
        // In the layout editor the arrow is hidden so the preview shows the progress image. At
        // runtime the progress image starts hidden and the arrow shows.
        if (isInEditMode()) {
            mArrowView.setVisibility(GONE);
        } else {
            mProgressView.setVisibility(GONE);
        }
    }
    //endregion

    @Override
    public int onFinish(RefreshLayout layout, boolean success) {
        // Once noMoreData is set this returns 0 instead of the mFinishDuration value read from srlFinishDuration.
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
        // Colours are applied only when mSpinnerStyle is FixedBehind; any other value ignores the call.
        if (mSpinnerStyle == SpinnerStyle.FixedBehind) {
            super.setPrimaryColors(colors);
        }
    }

    /**
     * Only an actual change updates the flag and the arrow's visibility, so calling it twice with
     * true does nothing the second time. It returns true in every case.
     */
    @Override
    public boolean setNoMoreData(boolean noMoreData) {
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

    /**
     * Only the arrow is changed here: it is hidden or shown, or rotated to 180 or 0 degrees.
     * States not listed leave it as it is.
     */
    @Override
    public void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState) {
        View arrowView = mArrowView;
        if (!noMoreData) {
            switch (newState) {
                // There is no break, so None falls through into PullUpToLoad. The arrow is made
                // visible and also rotated to 180.
                case None:
                    arrowView.setVisibility(VISIBLE);
                case PullUpToLoad:
                    arrowView.animate().rotation(180);
                    break;
                // Both Loading and LoadReleased hide the arrow. It reappears only when the state
                // returns to None.
                case Loading:
                case LoadReleased:
                    arrowView.setVisibility(GONE);
                    break;
                // Rotating back to 0 flips the arrow from its 180-degree pulling position, marking
                // that releasing will load.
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
