package com.syrenor.spn.ui.draglistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list whose rows can be dragged by a handle (see DragController) and dropped on another row:
 * between rows it reorders (DropListener), on the middle of a row it may merge into it
 * (MergeListener).
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface MergeListener {
        /** The source index when merged, or -1 when the target takes no merge. */
        int merge(int from, int to);
    }

    private boolean dragEnabled = true;
    private DropListener dropListener;
    private MergeListener mergeListener;
    private DragController floatViewManager;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setMergeListener(MergeListener listener) {
        mergeListener = listener;
    }

    public void setFloatViewManager(DragController manager) {
        floatViewManager = manager;
    }

    /**
     * Ends a drag of row from released over row to. onMiddle: released over the middle of that
     * row, where a merge is tried first.
     */
    void finishDrag(int from, int to, boolean onMiddle) {
        if (to == INVALID_POSITION || to == from) {
            return;
        }
        if (onMiddle && mergeListener != null && mergeListener.merge(from, to) >= 0) {
            return;
        }
        if (dropListener != null) {
            dropListener.drop(from, to);
        }
    }
}
