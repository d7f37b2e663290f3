/*
 * Estimates how far a scrolling child is from its top edge when scrollingUp is true, or from its
 * bottom edge otherwise, for ScrollView, ListView and RecyclerView children. ScrollView uses its
 * exact scroll position. The two list types approximate unseen content by multiplying the number
 * of off-screen rows by the height of one visible row, so their results are exact only when rows
 * share one height. A null child, an empty list, a list with no adapter and any other view type
 * give 0.
 */
package com.calmeto.main.view.slidinguppanel;

import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollOffsetHelper {
    /**
     * Returns the scroll offset of a ScrollView, ListView or RecyclerView, measured from the top
     * when scrollingUp is true and from the bottom otherwise. Returns 0 for other views.
     */
    public int getScrollOffset(View scrollingChild, boolean scrollingUp) {
        int contentOffset = 0;
        if (scrollingChild == null) {
            return contentOffset;
        }

        if (scrollingChild instanceof ScrollView) {
            if (scrollingUp) {
                contentOffset = scrollingChild.getScrollY();
            } else {
                ScrollView sv = (ScrollView) scrollingChild;
                // Space left below the viewport is the bottom of the single content child minus
                // the viewport's bottom in content coordinates; for example, content bottom 2000,
                // height 800 and scrollY 900 give 300.
                contentOffset = sv.getChildAt(0).getBottom() - (sv.getHeight() + sv.getScrollY());
            }
            return contentOffset;
        }

        if (scrollingChild instanceof ListView) {
            ListView lv = (ListView) scrollingChild;
            if (lv.getChildCount() > 0) {
                if (lv.getAdapter() == null) {
                    return 0;
                }
                if (scrollingUp) {
                    View firstChild = lv.getChildAt(0);
                    int totalRowHeight = lv.getFirstVisiblePosition() * firstChild
                            .getHeight();
                    // Example: first visible position 5, row height 100 and a first child top of
                    // -30 give 500 + 30 = 530 pixels scrolled.
                    contentOffset = totalRowHeight - firstChild.getTop();
                } else {
                    View lastChild = lv.getChildAt(lv.getChildCount() - 1);
                    int totalRowHeight = (lv.getAdapter().getCount() - lv
                            .getLastVisiblePosition() - 1) * lastChild.getHeight();
                    // Adds the overhang of the last child past the list's bottom to the estimated
                    // height of the rows after it.
                    contentOffset = lastChild.getBottom() - lv.getBottom() + totalRowHeight;
                }
                return contentOffset;
            }
        }

        if (scrollingChild instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) scrollingChild;
            if (rv.getChildCount() <= 0) {
                return 0;
            }
            final RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
            if (rv.getAdapter() == null) {
                return 0;
            }
            if (scrollingUp) {
                final View firstChild = rv.getChildAt(0);
                // Decorated sizes include item decoration insets, so spacing around rows counts
                // toward the estimate.
                final int totalRowHeight = rv.getChildAdapterPosition(firstChild) * layoutManager.getDecoratedMeasuredHeight(firstChild);
                contentOffset = totalRowHeight - layoutManager.getDecoratedTop(firstChild);
            } else {
                final View lastChild = rv.getChildAt(rv.getChildCount() - 1);
                // Number of adapter items after the last attached child.
                final int totalRowCount = rv.getAdapter().getItemCount() - rv.getChildAdapterPosition(lastChild) - 1;
                final int totalRowHeight = totalRowCount * layoutManager.getDecoratedMeasuredHeight(lastChild);
                contentOffset = layoutManager.getDecoratedBottom(lastChild) - rv.getBottom() + totalRowHeight;
            }
            return contentOffset;
        }

        return 0;
    }
}
