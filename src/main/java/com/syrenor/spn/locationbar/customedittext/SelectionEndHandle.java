/*
 * Handle for the end of a selection: it follows getSelectionEnd, and dragging it moves only the
 * end while keeping the start. It uses one drawable for both text directions with no horizontal
 * adjust, and it ignores drag positions that would reach or pass the selection start.
 */
package com.syrenor.spn.locationbar.customedittext;

import android.graphics.drawable.Drawable;
import android.text.Layout;

import free.speedvpn.video.downloader.R;

public class SelectionEndHandle extends SelectionHandle {
    private CustomEditText editText;
    /**
     * Loaded in onShow; until then both drawable getters return null.
     */
    protected Drawable handleDrawable;

    public SelectionEndHandle(CustomEditText textView, HandlePositionListener positionListener) {
        super(textView, positionListener);
        this.editText = textView;
    }

    @Override
    protected Drawable getDrawableLtr() {
        return this.handleDrawable;
    }

    @Override
    protected Drawable getDrawableRtl() {
        return this.handleDrawable;
    }

    @Override
    protected int getHandleAdjust(Drawable handle, boolean isRtl) {
        // With zero adjust, the handle's drawn area starts at the cursor x instead of being
        // centred on it.
        return 0;
    }

    @Override
    public int getCurrentCursorOffset() {
        return this.editText.getSelectionEnd();
    }

    @Override
    public void setSelectionOffset(int offset) {
        // The start is kept and only the end moves, then updateHandle refreshes the drawable and
        // placement.
        this.editText.setSelection(this.editText.getSelectionStart(), offset);
        updateHandle();
    }

    @Override
    public void moveTo(float x, float y) {
        int offset;
        Layout layout = this.editText.getLayout();
        if (layout != null) {
            // The base class resets this to -1 on touch down, so the first move seeds it with the
            // line under the finger. Later moves pass the previous line for slop adjustment, so
            // the field holds a line index here.
            if (this.lastSelectionOffset == -1) {
                this.lastSelectionOffset = this.editText.getLineAtCoordinate(y);
            }
            int line = this.editText.getLineAdjustedForSlop(layout, this.lastSelectionOffset, y);
            offset = this.editText.getOffsetAtCoordinate(line, x);
            this.lastSelectionOffset = line;
        } else {
            offset = this.editText.getOffsetForPosition(x, y);
        }
        // For example, with the selection start at 5, offsets 5 and below are dropped, so the end
        // never reaches or crosses the start.
        if (offset > this.editText.getSelectionStart()) {
            updateOffset(offset, false);
        }
    }

    @Override
    public void onShow(boolean onOffsetChanged) {
        // The drawable is loaded first, so updateHandle can pick it up.
        this.handleDrawable = getResources().getDrawable(R.drawable.abc_select_r_d);
        updateHandle();
    }
}
