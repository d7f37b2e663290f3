/*
 * Extends the app-compat edit text with lazily built helpers for custom text selection: one shared
 * HandlePositionListener, a lone insertion handle, a SelectionController that owns a start and end
 * handle, and a ContextMenuController that a long press opens. startTextSelection sets the
 * selection range first and then shows the handle pair. The coordinate helpers turn view-relative
 * touch points into layout lines and character offsets. Helpers exist only after their getter is
 * first called, and any handle already built is hidden when the view leaves its window.
 */
package com.syrenor.spn.locationbar.customedittext;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The location bar's edit text with its own selection handles (SelectionStartHandle,
 * SelectionEndHandle) and long-press menu (ContextMenuController) in place of the system ones.
 */
public class CustomEditText extends AppCompatEditText {
    /**
     * Built on the first getPositionListener call and handed to every handle this view creates, so
     * all handles share one listener.
     */
    private HandlePositionListener positionListener;
    private SelectionStartHandle insertionHandle;
    private SelectionController selectionController;
    private ContextMenuController contextMenuController;
    /**
     * Reused by isPositionVisible on each call instead of allocating a new rectangle.
     */
    private final Rect visibleRect = new Rect();

    public CustomEditText(Context context) {
        super(context);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                getContextMenuController().showMenu(false, 0);
                // Returning true consumes the long press, so the view's default long-press
                // handling does not also run.
                return true;
            }
        });
    }

    public HandlePositionListener getPositionListener() {
        if (positionListener == null) {
            positionListener = new HandlePositionListener(this);
        }
        return positionListener;
    }

    public SelectionStartHandle getInsertionHandleView() {
        if (insertionHandle == null) {
            insertionHandle = new SelectionStartHandle(this, getPositionListener());
        }
        return insertionHandle;
    }

    public SelectionController getSelectionController() {
        if (selectionController == null) {
            selectionController = new SelectionController();
        }
        return selectionController;
    }

    public ContextMenuController getContextMenuController() {
        if (contextMenuController == null) {
            contextMenuController = new ContextMenuController(this);
        }
        return contextMenuController;
    }

    /**
     * Selects all text (selectAll) or the word at the cursor, then shows both handles.
     */
    public void startTextSelection(boolean selectAll) {
        int length = length();
        // With no text there is nothing to select, and the handles are not shown.
        if (length == 0) {
            return;
        }
        if (selectAll) {
            setSelection(0, length);
        } else {
            // Clamps the cursor into 0..length; a missing selection, where getSelectionStart gives
            // -1, becomes 0.
            int cursor = Math.max(0, Math.min(getSelectionStart(), length));
            int start = cursor;
            int end = cursor;
            CharSequence text = getText();
            // Walks left and right to the nearest whitespace. Example: in "ab cd" with the cursor
            // at 4, start stops at 3 and end at 5, selecting "cd".
            while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
                start--;
            }
            while (end < length && !Character.isWhitespace(text.charAt(end))) {
                end++;
            }
            // Both walks stop at once when the cursor sits between two whitespace characters, so
            // end moves one step to keep the selection non-empty: in "a  b" with the cursor at 2,
            // the selection is 2..3.
            if (start == end) {
                end = Math.min(length, end + 1);
            }
            setSelection(start, end);
        }
        getSelectionController().show();
    }

    /**
     * x and y are in content coordinates (as from Layout); true when that point is on screen in
     * this view.
     */
    public boolean isPositionVisible(int x, int y) {
        // When no part of the view is visible, every point is rejected.
        if (!getGlobalVisibleRect(visibleRect)) {
            return false;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        int screenX = location[0] + x;
        int screenY = location[1] + y;
        // Edges count as visible, since the bounds are compared inclusively.
        return screenX >= visibleRect.left && screenX <= visibleRect.right
                && screenY >= visibleRect.top && screenY <= visibleRect.bottom;
    }

    public int getContentOffsetX() {
        // Shift from layout x to view x. Example: left padding 24 and scrollX 100 give -76.
        return getCompoundPaddingLeft() - getScrollX();
    }

    public int getContentOffsetY() {
        return getExtendedPaddingTop() - getScrollY();
    }

    public int getLineAtCoordinate(float y) {
        Layout layout = getLayout();
        float contentY = y - getTotalPaddingTop() + getScrollY();
        return layout == null ? 0 : layout.getLineForVertical((int) contentY);
    }

    /**
     * Keeps the previous line while y stays within that line's bounds widened by half a line
     * height, so a finger drifting a little does not jump lines.
     */
    public int getLineAdjustedForSlop(Layout layout, int prevLine, float y) {
        int trueLine = getLineAtCoordinate(y);
        // With no layout or an out-of-range prevLine, such as -1, the raw line is used.
        if (layout == null || prevLine < 0 || prevLine >= layout.getLineCount()) {
            return trueLine;
        }
        if (Math.abs(trueLine - prevLine) >= 2) {
            return trueLine;
        }
        // Example: prevLine spans 100..150, so slop is 25. A content y of 170 keeps prevLine even
        // though the true line is the next one, while 180 moves on.
        int slop = (layout.getLineBottom(prevLine) - layout.getLineTop(prevLine)) / 2;
        float contentY = y - getTotalPaddingTop() + getScrollY();
        if (contentY >= layout.getLineTop(prevLine) - slop && contentY <= layout.getLineBottom(prevLine) + slop) {
            return prevLine;
        }
        return trueLine;
    }

    public int getOffsetAtCoordinate(int line, float x) {
        Layout layout = getLayout();
        if (layout == null) {
            return 0;
        }
        // Same conversion as for y, using the left padding and horizontal scroll.
        float contentX = x - getTotalPaddingLeft() + getScrollX();
        return layout.getOffsetForHorizontal(line, contentX);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The fields are checked directly rather than through the getters, so detaching never
        // creates handles that were not built.
        if (insertionHandle != null) {
            insertionHandle.hide();
        }
        if (selectionController != null) {
            selectionController.hide();
        }
    }

    /**
     * The pair of handles around a selection.
     */
    public class SelectionController {
        /**
         * Both handles are created together on the first show, so endHandle is set whenever
         * startHandle is. hide and isShowing depend on this.
         */
        private SelectionStartHandle startHandle;
        private SelectionEndHandle endHandle;

        public void show() {
            if (startHandle == null) {
                startHandle = new SelectionStartHandle(CustomEditText.this, getPositionListener());
                endHandle = new SelectionEndHandle(CustomEditText.this, getPositionListener());
            }
            startHandle.show();
            endHandle.show();
        }

        public void hide() {
            if (startHandle != null) {
                startHandle.hide();
                endHandle.hide();
            }
        }

        public boolean isShowing() {
            // False before the first show, and true while either handle is visible.
            return startHandle != null && (startHandle.isShowing() || endHandle.isShowing());
        }
    }
}
