/*
 * Lays out keyword chips left to right, wrapping to a new row when the next chip would pass the
 * available width. setData builds TextView chips from a title list, capped by the hide flag, and
 * adds a fold chip when there are more than FOLDED_COUNT titles. onMeasure and onLayout then run
 * the same wrapping walk: one sizes the layout and the other places the chips. Clicks go out
 * through the two listener interfaces, which are read at click time, so they may be set before or
 * after setData.
 */
package com.calmeto.main.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Keyword chips laid out in wrapping rows. Folded (the default), it shows the first
 * FOLDED_COUNT chips and a "more" chip; unfolded, every chip and a "less" chip. The fold chip only
 * reports the wish through MoreClickListener; the owner rebuilds with setHide and setData.
 */
public class SearchLayout extends ViewGroup {
    private static final int FOLDED_COUNT = 8;

    /**
     * Read only when setData builds chips, so a change made through setHide shows only after the
     * next setData call.
     */
    private boolean hide = true;
    private ItemTitleClickListener itemTitleClickListener;
    private MoreClickListener moreClickListener;

    public interface ItemTitleClickListener {
        void onItemTitle(String title);
    }

    public interface MoreClickListener {
        void onShowMore(boolean isShow);
    }

    public SearchLayout(Context context) {
        super(context);
    }

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemTitleClickListener(ItemTitleClickListener listener) {
        this.itemTitleClickListener = listener;
    }

    public void setOnMoreClickListener(MoreClickListener listener) {
        this.moreClickListener = listener;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void clearItems() {
        removeAllViews();
    }

    /** Replaces the chips with one per title; a null list leaves the layout empty. */
    public void setData(List<String> titles) {
        removeAllViews();
        if (titles == null) {
            return;
        }
        // With 10 titles, folded builds 8 chips and unfolded builds all 10; a list of 8 or fewer
        // is shown in full either way.
        int shown = hide ? Math.min(FOLDED_COUNT, titles.size()) : titles.size();
        for (int i = 0; i < shown; i++) {
            final String title = titles.get(i);
            TextView chip = newChip(title);
            // Each lambda captures its own title, so each chip reports its own text.
            chip.setOnClickListener(v -> {
                if (itemTitleClickListener != null) {
                    itemTitleClickListener.onItemTitle(title);
                }
            });
            addView(chip);
        }
        // The fold chip appears only when there is something to fold, which means 9 or more
        // titles. It passes the current hide value, so a folded layout asks to show more with true
        // and an unfolded one sends false.
        if (titles.size() > FOLDED_COUNT) {
            TextView fold = newChip(hide ? "\u2228" : "\u2227");
            fold.setOnClickListener(v -> {
                if (moreClickListener != null) {
                    moreClickListener.onShowMore(hide);
                }
            });
            addView(fold);
        }
    }

    private TextView newChip(String text) {
        TextView chip = new TextView(getContext());
        int padH = dp(12);
        int padV = dp(6);
        chip.setPadding(padH, padV, padH, padV);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        chip.setTextColor(0xDE000000);
        chip.setBackgroundColor(0xFFF2F3F5);
        chip.setText(text);
        return chip;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 12 dp at density 2.75 is 33, plus 0.5, truncated to 33.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an UNSPECIFIED width there is no limit to wrap against, so every chip stays on one
        // row and the width is that row's total.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int gap = dp(8);
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(bounded ? maxWidth : 0, bounded ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            // A chip wraps only if it is not first on its row, so a chip wider than the row still
            // gets a row of its own. With maxWidth 300, gap 8 and three chips 100 wide, x goes
            // 108, then 216, then 216 + 100 > 300 moves the third chip to a second row.
            if (bounded && x > 0 && x + w > maxWidth) {
                height += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            x += w + gap;
            // x - gap drops the trailing gap after the row's last chip.
            widest = Math.max(widest, x - gap);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Adds the last row, which the loop never closes, and the vertical padding.
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        int width = bounded ? MeasureSpec.getSize(widthMeasureSpec) : widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int gap = dp(8);
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Must wrap exactly as onMeasure does. Both measure against the width inside the
            // padding, so the chips land on the rows the measured height allowed for.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + gap;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
