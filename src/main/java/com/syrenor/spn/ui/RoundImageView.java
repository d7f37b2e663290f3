/*
 * Clips an ImageView's drawing to a rectangle whose chosen corners are rounded by one shared
 * radius. The radius and a corner bitmask come from styled attributes or the setters. onDraw
 * rebuilds the clip path from them on every draw, so the view's current size is used. The setters
 * do not invalidate, so a change shows at the next redraw.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;
import com.calmeto.main.start.R;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 圆角ImageView
 * cornerDirection：指定哪些方向上需要圆角，多个可用“|”进行叠加。
 * LEFT_TOP_RADIUS： left top ：左上角圆角
 * RIGHT_TOP_RADIUS：right top：右上角圆角
 * RIGHT_BOTTOM_RADIUS：right bottom：右下角圆角
 * LEFT_BOTTOM_RADIUS：left bottom：左下角圆角
 * radius：指定全部方向上的圆角弧度
 */
public final class RoundImageView extends ImageView {

    /**
     * Bit flags for cornerDirection, combined with |. The default -1 has every bit set, so all
     * four corners round.
     */
    private static final int LEFT_TOP_RADIUS = 1;
    private static final int RIGHT_TOP_RADIUS = 2;
    private static final int RIGHT_BOTTOM_RADIUS = 4;
    private static final int LEFT_BOTTOM_RADIUS = 8;

    public static final Companion Companion = new Companion(null);

    /**
     * 需要添加圆角的方向，默认全部方向都是圆角
     */
    private int cornerDirection = -1;
    /**
     * 用来保存指定方向上圆角弧度的数组，其依次代表左上、右上、右下、左下
     */
    private final float[] cornerRadii = new float[8];
    /**
     * View的边界
     */
    private final RectF rect = new RectF();
    /**
     * 裁剪视图Path
     */
    private final Path clipPath = new Path();
    /**
     * 圆角半径
     */
    private float radius;

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
            // Pixel radius; with the default 0, onDraw skips clipping entirely.
            radius = a.getDimensionPixelSize(1, 0);
            // When attributes are supplied but cornerDirection is absent, the -1 default
            // is kept, so all corners are rounded.
            cornerDirection = a.getInt(0, cornerDirection);
            a.recycle();
        }
    }

    public final int getCornerDirection() {
        return cornerDirection;
    }

    public final void setCornerDirection(int cornerDirection) {
        this.cornerDirection = cornerDirection;
    }

    public final float getRadius() {
        return radius;
    }

    /**
     * 设置圆角弧度
     */
    public final void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean leftTop = (cornerDirection & LEFT_TOP_RADIUS) != 0;
        boolean rightTop = (cornerDirection & RIGHT_TOP_RADIUS) != 0;
        boolean rightBottom = (cornerDirection & RIGHT_BOTTOM_RADIUS) != 0;
        boolean leftBottom = (cornerDirection & LEFT_BOTTOM_RADIUS) != 0;
        // Clipping runs only when the radius is nonzero and at least one of the four corner bits
        // is set. For example, cornerDirection 16 draws unclipped.
        if (radius != 0f && (leftTop || rightTop || rightBottom || leftBottom)) {
            // save and restore bracket the clip so it does not stay on the canvas after the image
            // is drawn.
            canvas.save();
            clipPath.reset();
            // Example: cornerDirection 5 (LEFT_TOP | RIGHT_BOTTOM) with radius r fills the array
            // as r, r, 0, 0, r, r, 0, 0.
            cornerRadii[0] = leftTop ? radius : 0f;
            cornerRadii[1] = leftTop ? radius : 0f;
            cornerRadii[2] = rightTop ? radius : 0f;
            cornerRadii[3] = rightTop ? radius : 0f;
            cornerRadii[4] = rightBottom ? radius : 0f;
            cornerRadii[5] = rightBottom ? radius : 0f;
            cornerRadii[6] = leftBottom ? radius : 0f;
            cornerRadii[7] = leftBottom ? radius : 0f;
            // Bounds are taken from the current size on each draw, so no separate size-change
            // handling is needed.
            rect.set(0f, 0f, getWidth(), getHeight());
            clipPath.addRoundRect(rect, cornerRadii, Path.Direction.CW);
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
