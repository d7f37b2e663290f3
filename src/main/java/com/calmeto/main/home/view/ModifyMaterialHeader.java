/*
 * Pull-to-refresh header for the SmartRefresh layout that draws an optional filled wave behind a
 * circular progress spinner. The layout drives it: onMoving turns the drag offset into the arrow's
 * trim, scale, rotation, position and opacity, and bends the wave; onReleased starts the spinner
 * spinning; a change to PullDownToRefresh resets the circle; onFinish stops and shrinks it. The
 * refreshState and finished fields, set by those callbacks, stop onMoving from reshaping the
 * spinner during a refresh or after it ends.
 */
package com.calmeto.main.home.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import free.speedvpn.video.downloader.R;
import com.scwang.smart.refresh.header.material.CircleImageView;
import com.scwang.smart.refresh.header.material.MaterialProgressDrawable;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.layout.simple.SimpleComponent;
import com.scwang.smart.refresh.layout.util.SmartUtil;

public class ModifyMaterialHeader extends SimpleComponent implements RefreshHeader {
    protected boolean circleEnabled;
    protected boolean finished;
    protected ImageView circleView;
    protected MaterialProgressDrawable progressDrawable;
    protected RefreshState refreshState;
    protected int circleSize;
    protected Path wavePath;
    protected Paint wavePaint;
    protected int waveOffset;
    protected int waveHeight;
    protected boolean waveEnabled = false;

    public ModifyMaterialHeader(Context context, AttributeSet atts) {
        super(context,atts,0);
        // Minimum height is 100 dp.
        setMinimumHeight(SmartUtil.dp2px(100));
        // The header stays fixed in front of the content rather than moving with it.
        mSpinnerStyle = SpinnerStyle.FixedFront;
        circleEnabled = true;
        progressDrawable = new MaterialProgressDrawable(this);
        progressDrawable.setColorSchemeColors(0xff0099cc, 0xffff4444, 0xff669900, 0xffaa66cc, 0xffff8800);
        circleView = new CircleImageView(context, 0xfffafafa);
        circleView.setImageDrawable(progressDrawable);
        // The circle starts fully transparent; onMoving raises its opacity as the drag grows.
        circleView.setAlpha(0f);
        addView(circleView);
        // The circle is 40 dp in pixels, for example 120 px at density 3.
        circleSize = (int) (getResources().getDisplayMetrics().density * 40);

        wavePath = new Path();
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        wavePaint.setStyle(Paint.Style.FILL);

        // Values are read by their index in the MaterialHeader attribute array (which also holds the
        // SmartRefresh header's own attributes); absent ones keep the defaults.
        TypedArray typedArray = context.obtainStyledAttributes(atts, R.styleable.MaterialHeader);
        waveEnabled = typedArray.getBoolean(R.styleable.MaterialHeader_mdh_e_showWave, waveEnabled);
        circleEnabled = typedArray.getBoolean(R.styleable.MaterialHeader_mdh_b_showCircle, circleEnabled);
        wavePaint.setColor(typedArray.getColor(R.styleable.MaterialHeader_mdh_a_waveColor, 0xff11bbff));
        // A shadow is set only when a radius is given; paint shadows on shapes need software
        // rendering, hence the layer type.
        if (typedArray.hasValue(R.styleable.MaterialHeader_mdh_d_shadowRadius)) {
            int shadowRadius = typedArray.getDimensionPixelOffset(R.styleable.MaterialHeader_mdh_d_shadowRadius, 0);
            int shadowColor = typedArray.getColor(R.styleable.MaterialHeader_mdh_c_shadowColor, Color.BLACK);
            wavePaint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        typedArray.recycle();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size of each spec whatever its mode, while the circle is measured at
        // exactly circleSize on both axes.
        super.setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        circleView.measure(View.MeasureSpec.makeMeasureSpec(circleSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(circleSize, View.MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        View child = circleView;
        int width = getMeasuredWidth();
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();

        // Layout-editor preview only: the circle sits centred on the wave line with a full arrow.
        if (isInEditMode() && waveOffset > 0) {
            final int left = width / 2 - childWidth / 2;
            final int top = waveOffset - childHeight / 2;
            child.layout(left, top, width / 2 + childWidth / 2, top + childHeight);
            progressDrawable.showArrow(true);
            progressDrawable.setStartEndTrim(0, 0.8f);
            progressDrawable.setArrowScale(1f);
            child.setAlpha(1f);
            child.setVisibility(View.VISIBLE);
        } else {
            // At runtime the circle is centred just above the header's top edge; onMoving moves it
            // down with translationY.
            child.layout(width / 2 - childWidth / 2, -childHeight, width / 2 + childWidth / 2, 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (waveEnabled) {
            wavePath.reset();
            // Runs from the top-left corner down to waveOffset, curves across to the right edge
            // with the control point 1.9 times waveHeight below that line, then goes back up; the
            // fill closes the shape. Example: offset 200 and height 50 put the control point at y
            // 295.
            wavePath.lineTo(0, waveOffset);
            wavePath.quadTo(getMeasuredWidth() / 2f, waveOffset + 1.9f * waveHeight, getMeasuredWidth(), waveOffset);
            wavePath.lineTo(getMeasuredWidth(), 0);
            canvas.drawPath(wavePath, wavePaint);
        }
        // The wave is drawn before the children, so the circle appears on top of it.
        super.dispatchDraw(canvas);
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int headerHeight, int extendHeight) {
        if (!waveEnabled) {
            // Without a wave the content is not moved along with the drag.
            kernel.requestDefaultTranslationContentFor(this, false);
        }
        if (isInEditMode()) {
            // The editor preview draws the wave at half the header height, with an equal depth.
            waveOffset = headerHeight / 2;
            waveHeight = waveOffset;
        }
    }
    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int headerHeight, int extendHeight) {
        // While refreshing, drag updates change nothing.
        if (refreshState == RefreshState.Refreshing) {
            return;
        }
        if (percent == 1.0f) {
            progressDrawable.showArrow(false);
        }
        if (waveEnabled) {
            // The wave line follows the drag up to the header height, and any overshoot becomes
            // curve depth; header 300 and offset 360 give offset 300 and height 60.
            waveOffset = Math.min(offset, headerHeight);
            waveHeight = Math.max(0, offset - headerHeight);
            postInvalidate();
        }
        if (isDragging || !progressDrawable.isRunning() && !finished) {
            if (refreshState != RefreshState.Refreshing) {
                float slingshotDist = headerHeight;
                // The drag ratio is clamped to 0..1, the first 0.4 is ignored, and the rest is
                // scaled to 0..1. With header 300, offset 150 gives (0.5 - 0.4) * 5/3, about 0.17,
                // and any offset of 300 or more gives 1.
                float dragPercent = (float) Math.max(Math.min(1f, Math.abs(offset * 1f / slingshotDist)) - 0.4, 0) * 5f / 3;
                // Overshoot past the header, capped at twice the header, is divided by the header
                // and by 4, giving 0..0.5. Then t - t² times 2 peaks at 0.5. Offset 450 with
                // header 300 gives t = 0.125 and tension about 0.22.
                double tensionSlingshotPercent = Math.max(0, Math.min(Math.abs(offset) - headerHeight, slingshotDist * 2f) / slingshotDist) / 4f;
                float tensionPercent = (float) (tensionSlingshotPercent - Math.pow(tensionSlingshotPercent, 2)) * 2f;
                float rotation = (dragPercent * 0.4f - 0.25f + tensionPercent * 2f) * 0.5f;
                progressDrawable.showArrow(true);
                progressDrawable.setStartEndTrim(0f, Math.min(0.8f, dragPercent * 0.8f));
                progressDrawable.setArrowScale(Math.min(1f, dragPercent));
                progressDrawable.setProgressRotation(rotation);
            }
            // The circle follows the finger until offset/2 + circleSize/2 is smaller. With
            // circleSize 120, offset 100 gives 100, and offset 300 gives 210.
            circleView.setTranslationY(Math.min(offset * 1f, offset / 2f + circleSize / 2f));
            // Opacity reaches 1 once the offset is a quarter of the circle size, 30 px for a 120
            // px circle.
            circleView.setAlpha(Math.min(1f, offset * 4f / circleSize));
        }
    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
        progressDrawable.showArrow(false);
        // With the drawable running and finished false, only active drags can still reshape the
        // arrow.
        progressDrawable.start();
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        final ImageView circleView = this.circleView;
        this.refreshState = newState;
        switch (newState) {
            case PullDownToRefresh:
                // Clearing finished at the start of each pull lets later drags update the spinner
                // again.
                finished = false;
                circleView.setVisibility(VISIBLE);
                circleView.setTranslationY(0);
                circleView.setScaleX(1f);
                circleView.setScaleY(1f);
                break;
            default:
                break;
        }
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        final ImageView circleView = this.circleView;
        progressDrawable.stop();
        // The circle shrinks to nothing; its scale is set back to 1 when the next pull begins.
        circleView.animate().scaleX(0).scaleY(0);
        finished = true;
        return 0;
    }

    @Override
    @Deprecated
    public void setPrimaryColors(int... colors) {
        // Only the first color is used, for the wave; an empty array leaves the wave color
        // unchanged.
        if (colors.length > 0) {
            wavePaint.setColor(colors[0]);
        }
    }
}
