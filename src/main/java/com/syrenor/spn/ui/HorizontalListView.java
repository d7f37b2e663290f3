/*
 * Shows each item of a ListAdapter as a child of one horizontal LinearLayout inside the scroll
 * view, and rebuilds that row when the adapter is set or reports a change. rebuild passes the
 * child already at each index back to the adapter for reuse, swaps it only when a different view
 * comes back, and trims any extra children from the end. Each child's click listener reads the
 * item click listener at click time, so that listener can be set before or after the adapter.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of adapter views that scrolls sideways, such as the crumbs of a folder path.
 */
public class HorizontalListView extends HorizontalScrollView {
    private final LinearLayout row;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Change and invalidation both rebuild the whole row; one instance is kept so setAdapter can
     * unregister it from the previous adapter.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The row wraps its content in width so it can grow wider than this view and be scrolled.
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        // Detach from the old adapter so its later changes no longer rebuild this row.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // With a null adapter the count is 0, so rebuild removes every child.
        rebuild();
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Scrolls so that the item at position is in view. */
    public void setSelection(int position) {
        // Child indices equal adapter positions, because rebuild keeps one child per item in
        // order.
        if (position < 0 || position >= row.getChildCount()) {
            return;
        }
        View child = row.getChildAt(position);
        smoothScrollTo(child.getLeft(), 0);
    }

    private void rebuild() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // The existing child at the same index is offered to the adapter as the view to reuse.
            View old = i < row.getChildCount() ? row.getChildAt(i) : null;
            View view = adapter.getView(i, old, row);
            // A different view replaces the old one at the same index; e.g. with 3 children and a
            // count of 2, indices 0 and 1 are handled here and the loop below removes index 2.
            if (view != old) {
                if (old != null) {
                    row.removeViewAt(i);
                }
                row.addView(view, i);
            }
            final int position = i;
            // Set on every rebuild, even for reused views, so the captured position matches the
            // child's current index.
            view.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    // There is no AdapterView to pass, so the parent argument is null.
                    onItemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
                }
            });
        }
        while (row.getChildCount() > count) {
            row.removeViewAt(row.getChildCount() - 1);
        }
    }
}
