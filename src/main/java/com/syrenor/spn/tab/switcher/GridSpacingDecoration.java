/*
 * Spaces the items of a RecyclerView grid. Each item gets half the horizontal gap on sides that
 * face a neighbour, none on the outer edge of the first and last columns, and the vertical gap
 * above it unless it is in the first row. The layout manager must be a GridLayoutManager, or the
 * cast fails.
 */
package com.syrenor.spn.tab.switcher;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int horizontal;
    private final int vertical;
    private final int color;

    @Override
    public void getItemOffsets(Rect outRect, View itemView, RecyclerView parentView, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(outRect, "outRect");
        Intrinsics.checkNotNullParameter(itemView, "view");
        Intrinsics.checkNotNullParameter(parentView, "parent");
        Intrinsics.checkNotNullParameter(state, "state");

        // Example with 3 spans and horizontal 10: margin is 5. Position 0 gets (0, 0, 5, 0).
        // Position 4 is column 1 of a later row and gets (5, vertical, 5, 0). Position 5 is the
        // last column and gets (5, vertical, 0, 0).
        int position = parentView.getChildAdapterPosition(itemView);
        GridLayoutManager layoutManager = (GridLayoutManager) parentView.getLayoutManager();

        parentView.getChildCount();
        Intrinsics.checkNotNull(layoutManager);

        int spanCount = layoutManager.getSpanCount();
        int margin = horizontal / 2;
        int column = position % spanCount;

        // The first row gets no top spacing.
        if (position < spanCount) {
            if (column == 0) {
                outRect.set(0, 0, margin, 0);
            } else {
                // Decremented in place so it holds the last column's index; with one span every
                // item is column 0 and takes the first branch.
                spanCount -= 1;
                if (column == spanCount) {
                    outRect.set(margin, 0, 0, 0);
                } else {
                    outRect.set(margin, 0, margin, 0);
                }
            }
        } else {
            column %= spanCount;
            if (column == 0) {
                outRect.set(0, vertical, margin, 0);
            } else {
                spanCount -= 1;

                if (column == spanCount) {
                    outRect.set(margin, vertical, 0, 0);
                } else {
                    outRect.set(margin, vertical, margin, 0);
                }
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(state, "state");

        super.onDrawOver(c, parent, state);

    }

    /**
     * Color defaults to 0 through mask 4; the no-argument constructor uses mask 7, which also sets
     * both gaps to 1.
     */
    public GridSpacingDecoration(int horizontal, int vertical) {
        this(horizontal, vertical, 0, 4, (DefaultConstructorMarker) null);
    }

    public GridSpacingDecoration(int horizontal, int vertical, int color) {
        super();
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.color = color;
    }

    // Bits of mask pick the default for horizontal (1), vertical (2) and color (4).
    public GridSpacingDecoration(int horizontal, int vertical, int color, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 1 : horizontal, (mask & 2) != 0 ? 1 : vertical, (mask & 4) != 0 ? 0 : color);
    }

    public GridSpacingDecoration() {
        this(0, 0, 0, 7, (DefaultConstructorMarker)null);
    }
}
