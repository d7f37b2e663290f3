/*
 * Handle for the selection start: it follows getSelectionStart, and dragging it calls setSelection
 * with a single offset. It hides itself 4 seconds after being shown or after a touch ends. The
 * timer is cancelled while a drag moves the view or when the handle is detached. Its horizontal
 * adjust is half its drawable width, plus half the width of the platform cursor drawable, which is
 * read through reflection.
 */
package com.syrenor.spn.locationbar.customedittext;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.TextView;

import free.speedvpn.video.downloader.R;

import java.lang.reflect.Field;

public class SelectionStartHandle extends SelectionHandle {
    protected Drawable handleDrawable;
    private Runnable autoHideTask;
    private Rect paddingRect = new Rect();

    public SelectionStartHandle(CustomEditText textView, HandlePositionListener positionListener) {
        super(textView, positionListener);
    }

    @Override
    public void show() {
        super.show();
        scheduleAutoHide();
    }

    private void scheduleAutoHide() {
        // The Runnable is created once. Later calls remove any pending run and post again, so the
        // 4-second timer restarts.
        if (this.autoHideTask == null) {
            this.autoHideTask = new Runnable() {
                @Override
                public void run() {
                    SelectionStartHandle.this.hide();
                }
            };
        } else {
            cancelAutoHide();
        }
        this.textView.postDelayed(this.autoHideTask, 4000);
    }

    private void cancelAutoHide() {
        if (this.autoHideTask != null) {
            this.textView.removeCallbacks(this.autoHideTask);
        }
    }

    @Override
    protected int getHandleAdjust(Drawable handle, boolean isRtl) {
        // For example, a 40 px wide drawable gives 20, centring the drawable on the cursor.
        return handle.getIntrinsicWidth() / 2;
    }

    @Override
    protected int getCursorOffset() {
        // Reads the editor's cursor drawables through private fields. Any failure leaves the base
        // value of 0. For example, a width of 10 with padding 2 on each side adds 3.
        int offset = super.getCursorOffset();
        try {
            Field cursorField = TextView.class.getDeclaredField("mEditor");
            cursorField.setAccessible(true);
            Object editor = cursorField.get(this.textView);
            cursorField = Class.forName("android.widget.Editor").getDeclaredField("mCursorDrawable");
            cursorField.setAccessible(true);
            Drawable[] drawables = (Drawable[]) cursorField.get(editor);
            if (drawables.length > 0 && drawables[0] != null) {
                Drawable drawable = drawables[0];
                drawable.getPadding(this.paddingRect);
                offset += ((drawable.getIntrinsicWidth() - this.paddingRect.left) - this.paddingRect.right) / 2;
            }
        } catch (Exception e) {
        }
        return offset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The base class handles the drag first, then the hide timer restarts once the finger is
        // lifted or the touch is cancelled.
        boolean r = super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scheduleAutoHide();
                break;
        }
        return r;
    }

    @Override
    public int getCurrentCursorOffset() {
        return this.textView.getSelectionStart();
    }

    @Override
    public void setSelectionOffset(int offset) {
        this.textView.setSelection(offset);
    }

    @Override
    public void moveTo(float x, float y) {
        int offset;
        Layout layout = this.textView.getLayout();
        if (layout != null) {
            if (this.lastSelectionOffset == -1) {
                this.lastSelectionOffset = this.textView.getLineAtCoordinate(y);
            }
            int line = this.textView.getLineAdjustedForSlop(layout, this.lastSelectionOffset, y);
            offset = this.textView.getOffsetAtCoordinate(line, x);
            this.lastSelectionOffset = line;
        } else {
            offset = this.textView.getOffsetForPosition(x, y);
        }
        // Unlike the end handle, there is no check against the other end of the selection here.
        updateOffset(offset, false);
    }

    @Override
    void onPositionChanged() {
        super.onPositionChanged();
        cancelAutoHide();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        cancelAutoHide();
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
    public void onShow(boolean onOffsetChanged) {
        // The drawable is loaded first, so updateHandle can pick it up.
        this.handleDrawable = getResources().getDrawable(R.drawable.abc_select_d);
        updateHandle();
    }
}
