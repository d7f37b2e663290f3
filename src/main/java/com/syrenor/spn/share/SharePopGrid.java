/*
 * Lays children out in a fixed number of equal-width columns, filling rows left to right with a
 * vertical gap between rows. Column count and gap come from the SharePopGrid style attributes,
 * defaulting to 4 columns and no gap. Padding is captured once at construction. Children marked
 * gone take no cell.
 */
package com.syrenor.spn.share;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import free.speedvpn.video.downloader.R;

/**
 * 分享弹窗专用网格
 */
public final class SharePopGrid extends ViewGroup {

    public SharePopGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private int column;
    private int spacing;
    private Integer paddingLeft, paddingRight, paddingTop, paddingBottom;

    public SharePopGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SharePopGrid);
        column = typedArray.getInteger(0, 4);
        spacing = typedArray.getDimensionPixelSize(1, 0);
        typedArray.recycle();

        // Padding is read only here, so later setPadding calls do not affect measuring or layout.
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight;
        // Cells get the inner width divided by column, remainder dropped: an inner width of 402px
        // with 4 columns gives 100px cells.
        int childW = w / column;
        int childWMeasureSpec = MeasureSpec.makeMeasureSpec(childW, MeasureSpec.EXACTLY);
        // UNSPECIFIED lets each child choose its own height.
        int childHMeasureSpec = MeasureSpec.makeMeasureSpec((1 << 30) - 1, MeasureSpec.UNSPECIFIED);

        int count = getChildCount(), rowCount = 0, childH = 0;
        for (int i = 0; i < count; i++) {
            if (getChildAt(i).getVisibility() == View.GONE) continue;
            getChildAt(i).measure(childWMeasureSpec, childHMeasureSpec);
            rowCount++;
            // The height of the last visible child measured is used for every row, so rows are
            // treated as equal in height.
            childH = getChildAt(i).getMeasuredHeight();
        }

        // Rounds the row count up: 5 visible children in 4 columns give (5 + 3) / 4 = 2 rows, so
        // the height is 2 × childH plus one spacing. With no visible child this comes out as minus
        // spacing.
        count = (rowCount + column - 1) / column;
        childH = count * childH + (count - 1) * spacing;

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), childH + paddingTop + paddingBottom);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int l = paddingLeft != null ? paddingLeft : 0, t = paddingTop != null ? paddingTop : 0, index = 0;
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            int r = l + child.getMeasuredWidth(), b = t + child.getMeasuredHeight();
            child.layout(l, t, r, b);
            index++;
            // After each column-th visible child, the next cell moves back to the left padding and
            // starts below this child's bottom plus spacing.
            if (index % column == 0) {
                l = paddingLeft != null ? paddingLeft : 0;
                t = b + spacing;
            } else
                l = r;
        }
    }
}
