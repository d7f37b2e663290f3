/*
 * A touch listener that begins a drag only when a down event lands inside the visible drag-handle
 * view of a list row, and then tints that row. The down event records the row's position, the row
 * and its background; the up or cancel event restores the background and clears them. Move events
 * are only consumed while a drag is active. On up alone it finds the row under the finger and
 * calls finishDrag on the list with whether the release fell in that row's middle third.
 */
package com.syrenor.spn.ui.draglistview;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Starts a drag when a row of a DragSortListView is touched on its drag handle, tints the row
 * while it is dragged and hands the drop on to the list.
 */
public class DragController implements View.OnTouchListener {
    private final DragSortListView listView;
    private int dragHandleId;
    private boolean removeEnabled;
    private boolean sortEnabled = true;
    private int dragInitMode;
    private int removeMode;
    private int backgroundColor;
    /**
     * INVALID_POSITION means no drag is in progress; the move, up and cancel branches test it.
     */
    private int from = AdapterView.INVALID_POSITION;
    private View dragged;
    private Drawable draggedBackground;
    /**
     * A single Rect reused on each down event; offsetToRow shifts it in place.
     */
    private final Rect rect = new Rect();

    public DragController(DragSortListView listView) {
        this.listView = listView;
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // While dragging or sorting is off, every event returns false and is left to the list.
        if (!listView.isDragEnabled() || !sortEnabled) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int position = listView.pointToPosition(x, y);
                View row = position == AdapterView.INVALID_POSITION ? null
                        : listView.getChildAt(position - listView.getFirstVisiblePosition());
                View handle = row == null ? null : row.findViewById(dragHandleId);
                // A row with no handle, or a hidden or gone one, never starts a drag.
                if (handle == null || handle.getVisibility() != View.VISIBLE) {
                    return false;
                }
                // The hit rect starts relative to the handle's parent and becomes relative to the
                // row; the touch is moved from list to row coordinates by subtracting the row's
                // left and top, e.g. touch y 130 on a row at top 120 is y 10.
                handle.getHitRect(rect);
                offsetToRow(handle, row);
                if (!rect.contains(x - row.getLeft(), y - row.getTop())) {
                    return false;
                }
                from = position;
                dragged = row;
                // The original background is kept so the up or cancel branch can put it back.
                draggedBackground = row.getBackground();
                row.setBackgroundColor(backgroundColor);
                // Consuming the down event is what makes the following move and up events arrive
                // here.
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                return from != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (from == AdapterView.INVALID_POSITION) {
                    return false;
                }
                int start = from;
                // The drag state is cleared before finishDrag runs, so the next down starts fresh.
                from = AdapterView.INVALID_POSITION;
                dragged.setBackground(draggedBackground);
                dragged = null;
                // A cancel only restores the row and drops nothing.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    int to = listView.pointToPosition(x, y);
                    View target = to == AdapterView.INVALID_POSITION ? null
                            : listView.getChildAt(to - listView.getFirstVisiblePosition());
                    // Middle third: a row with top 100 and height 90 counts when y is strictly
                    // between 130 and 160; a release over no row gives INVALID_POSITION, which
                    // finishDrag ignores.
                    boolean onMiddle = target != null
                            && y > target.getTop() + target.getHeight() / 3
                            && y < target.getBottom() - target.getHeight() / 3;
                    listView.finishDrag(start, to, onMiddle);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** Turns the handle's hit rect, relative to its parent, into one relative to the row. */
    private void offsetToRow(View handle, View row) {
        View parent = (View) handle.getParent();
        // Each ancestor's left and top are added until the row is reached.
        while (parent != null && parent != row) {
            rect.offset(parent.getLeft(), parent.getTop());
            // The walk stops once the parent is no longer a View.
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
    }
}
