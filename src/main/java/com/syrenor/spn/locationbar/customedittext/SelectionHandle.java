/*
 * Abstract draggable selection handle, drawn as a View inside its own PopupWindow floating over a
 * CustomEditText. Subclasses decide which selection offset it follows, how to set that offset,
 * which drawables to use and how to turn a finger point into an offset in moveTo. show registers
 * the handle with a HandlePositionListener, whose per-frame updatePosition call recomputes
 * coordinates through updateOffset and then shows, moves or dismisses the popup according to
 * whether the spot is visible. Touch down stores the finger's grab point, each move maps the
 * finger back to a text point, and lift may revert to an earlier offset through selectOnFling.
 */
package com.syrenor.spn.locationbar.customedittext;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.syrenor.util.DisplayUtils;

public abstract class SelectionHandle extends View implements PositionAware {
    protected CustomEditText textView;
    /**
     * -1 means nothing has been placed yet, so the next updateOffset treats any offset as changed.
     */
    protected int lastOffset = -1;
    /**
     * Set whenever offsetX or offsetY are recomputed, so the next updatePosition moves the popup
     * even if the window itself did not move.
     */
    private boolean positionChanged = true;
    protected int lineIndex = -1;
    protected int lastSelectionOffset = -1;
    private final PopupWindow popupWindow;
    private HandlePositionListener positionListener;
    /**
     * Ring buffer of the last five offsets and when they were set. touchIndex is the newest slot,
     * and touchCount counts all writes, so it can exceed five.
     */
    private final long[] touchTimes = new long[5];
    private final int[] touchOffsets = new int[5];
    private int touchIndex = 0;
    private int touchCount = 0;
    private boolean dragging;
    /**
     * Distance between the raw finger position and the handle offset, captured on touch down.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    /**
     * Window position last seen while dragging; used to shift the touch offsets when the view
     * moves.
     */
    private int lastWindowX;
    private int lastWindowY;
    /**
     * Handle position relative to the view's window location, with the handle top at the bottom of
     * the cursor's line.
     */
    private int offsetX;
    private int offsetY;
    protected int handleAdjust;
    protected int alignment;
    /**
     * The finger point is raised by this much when mapped to text. The value equals -30% of the
     * handle height, while idealVerticalOffset equals 70% of it.
     */
    private float aboveOffset;
    private float idealVerticalOffset;
    private Drawable handleDrawable;
    private int minHandleSize;

    public SelectionHandle(CustomEditText textView, HandlePositionListener positionListener) {
        super(textView.getContext());
        this.textView = textView;
        this.positionListener = positionListener;
        this.popupWindow = new PopupWindow(this.textView.getContext());
        this.popupWindow.setSplitTouchEnabled(true);
        this.popupWindow.setClippingEnabled(false);
        // Wrap-content size, so the window takes its size from onMeasure.
        this.popupWindow.setWidth(-2);
        this.popupWindow.setHeight(-2);
        this.popupWindow.setContentView(this);
        this.popupWindow.setBackgroundDrawable(null);
        // Lower bound of 40dp for width and height, so a small drawable still gets a usable touch
        // area.
        this.minHandleSize = DisplayUtils.dpToPx(getContext(), 40.0f);
    }

    public float getIdealVerticalOffset() {
        return this.idealVerticalOffset;
    }

    protected void updateHandle() {
        // Nothing changes while dragging, so the drawable and placement stay put under the finger.
        if (!this.dragging) {
            int cursor = getCurrentCursorOffset();
            boolean needsMirror;
            if (this.textView.getLayout() == null) {
                needsMirror = false;
            } else {
                needsMirror = this.textView.getLayout().isRtlCharAt(cursor);
            }
            Drawable oldDrawable = this.handleDrawable;
            this.handleDrawable = needsMirror ? getDrawableRtl() : getDrawableLtr();
            float height = (float) getPreferredHeight();
            // For example, a height of 100 px gives aboveOffset -30 and idealVerticalOffset 70.
            this.aboveOffset = -0.3f * height;
            this.idealVerticalOffset = height * 0.7f;
            this.handleAdjust = getHandleAdjust(this.handleDrawable, needsMirror);
            this.alignment = 1;
            Layout layout = this.textView.getLayout();
            // The popup is moved here only when the drawable actually changed while showing.
            // offsetY and the selection are left as they are.
            if (layout != null && oldDrawable != this.handleDrawable && isShowing()) {
                this.offsetX = (int) (layout.getPrimaryHorizontal(cursor) - 0.5f - this.handleAdjust - getHorizontalOffset() + getCursorOffset());
                this.offsetX += this.textView.getContentOffsetX();
                this.positionChanged = true;
                updatePosition(this.lastWindowX, this.lastWindowY, false, false);
                postInvalidate();
            }
        }
    }

    protected abstract int getHandleAdjust(Drawable drawable, boolean z);

    protected void onShow(boolean onOffsetChanged) {
    }

    protected abstract Drawable getDrawableLtr();

    protected abstract Drawable getDrawableRtl();

    private void resetTouchHistory(int offset) {
        this.touchCount = 0;
        recordTouch(offset);
    }

    private void recordTouch(int offset) {
        // The index advances before writing, so after a reset the first entry lands in the slot
        // after the previous one.
        this.touchIndex = (this.touchIndex + 1) % 5;
        this.touchOffsets[this.touchIndex] = offset;
        this.touchTimes[this.touchIndex] = SystemClock.uptimeMillis();
        this.touchCount++;
    }

    // Falls back to an earlier offset when the last moves happened just before the finger was lifted
    private void selectOnFling() {
        // Walks backward from the newest entry past every entry younger than 150 ms. If it stops
        // on an older entry, that entry is not the newest, and it is older than 350 ms, that
        // offset is restored. For example, with entries 20, 80 and 400 ms old, it stops at the
        // third and reverts to its offset. With an entry 200 ms old in that position, nothing
        // changes.
        long now = SystemClock.uptimeMillis();
        int i = this.touchIndex;
        int count = Math.min(this.touchCount, 5);
        int k;
        for (k = 0; k < count && now - this.touchTimes[i] < 150; k++, i = ((this.touchIndex - k) + 5) % 5) {
        }
        if (k > 0 && k < count && now - this.touchTimes[i] > 350) {
            updateOffset(this.touchOffsets[i], false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getPreferredWidth(), getPreferredHeight());
    }

    private int getPreferredWidth() {
        // handleDrawable must already be set by updateHandle, because measuring reads its size
        // directly.
        return Math.max(this.handleDrawable.getIntrinsicWidth(), this.minHandleSize);
    }

    private int getPreferredHeight() {
        return Math.max(this.handleDrawable.getIntrinsicHeight(), this.minHandleSize);
    }

    public void show() {
        if (!isShowing()) {
            // The handle is registered for per-frame updates first. onShow lets the subclass load
            // its drawable, and resetting lastOffset forces updateOffset to recompute the
            // coordinates.
            getPositionListener().addHandle(this, true);
            onShow(getPositionListener().isVisibilityLocked());
            this.lastOffset = -1;
            updateOffset(getCurrentCursorOffset(), false);
        }
    }

    protected void dismiss() {
        this.dragging = false;
        // Errors from the window are swallowed, so dragging is cleared and onDetached still runs.
        try {
            this.popupWindow.dismiss();
        } catch (Exception e) {
        }
        onDetached();
    }

    public void hide() {
        dismiss();
        // dismiss alone, used when the spot scrolls out of view, keeps the registration so the
        // handle can reappear. hide also unregisters it.
        getPositionListener().removeHandle(this);
    }

    public boolean isShowing() {
        return this.popupWindow.isShowing();
    }

    private boolean isVisible() {
        // While dragging, the handle counts as visible, so the popup never vanishes under the
        // finger.
        if (this.dragging) {
            return true;
        }
        return this.textView.isPositionVisible(this.offsetX + this.handleAdjust + getHorizontalOffset(), this.offsetY);
    }

    protected void updateOffset(int offset, boolean forceOffset) {
        Layout layout = this.textView.getLayout();
        if (layout != null) {
            boolean offsetChanged = false;
            if (offset != this.lastOffset) {
                offsetChanged = true;
            }
            // forceOffset, passed on a parent scroll, recomputes the coordinates without setting
            // the selection again.
            if (offsetChanged || forceOffset) {
                if (offsetChanged) {
                    setSelectionOffset(offset);
                    recordTouch(offset);
                }
                this.lineIndex = layout.getLineForOffset(offset);
                // For example, a horizontal position of 120 with adjust 20, horizontal offset 5
                // and cursor offset 0 gives 94.5, truncated to 94, before the content offset is
                // added.
                this.offsetX = (int) (layout.getPrimaryHorizontal(offset) - 0.5f - this.handleAdjust - getHorizontalOffset() + getCursorOffset());
                this.offsetY = layout.getLineBottom(this.lineIndex);
                this.offsetX += this.textView.getContentOffsetX();
                this.offsetY += this.textView.getContentOffsetY();
                this.lastOffset = offset;
                this.positionChanged = true;
            }
        }
    }

    @Override
    public void updatePosition(int xp, int yp, boolean parentPositionChanged, boolean parentScrolled) {
        updateOffset(getCurrentCursorOffset(), parentScrolled);
        if (parentPositionChanged || this.positionChanged) {
            if (this.dragging) {
                // While dragging, a window move shifts the grab point by the same delta, so the
                // finger keeps mapping to the same spot.
                if (!(xp == this.lastWindowX && yp == this.lastWindowY)) {
                    float lx = (float) (xp - this.lastWindowX);
                    float ly = (float) (yp - this.lastWindowY);
                    this.touchOffsetX += lx;
                    this.touchOffsetY += ly;
                    this.lastWindowX = xp;
                    this.lastWindowY = yp;
                }
                onPositionChanged();
            }
            if (isVisible()) {
                xp += this.offsetX;
                yp += this.offsetY;
                if (isShowing()) {
                    // -1 keeps the current width and height.
                    this.popupWindow.update(xp, yp, -1, -1);
                } else {
                    this.popupWindow.showAtLocation(this.textView, 0, xp, yp);
                }
            } else if (isShowing()) {
                // Dismissed but still registered, so a later frame can show the handle again.
                dismiss();
            }
            this.positionChanged = false;
        }
    }

    /**
     * Places the popup directly for the given offset without updating offsetX, offsetY or
     * lastOffset, so the next updatePosition recomputes them. The layout must be non-null here.
     */
    public void showAtOffset(int offset) {
        int[] coords = new int[2];
        this.textView.getLocationInWindow(coords);
        Layout layout = this.textView.getLayout();
        int x = coords[0];
        int y = coords[1];
        int lineIndex = layout.getLineForOffset(offset);
        int offsetX = (int) (layout.getPrimaryHorizontal(offset) - 0.5f - this.handleAdjust - getHorizontalOffset() + getCursorOffset());
        int offsetY = layout.getLineBottom(lineIndex);
        offsetX += this.textView.getContentOffsetX();
        offsetY += this.textView.getContentOffsetY();
        this.popupWindow.showAtLocation(this.textView, 0, offsetX + x, offsetY + y);
    }

    @Override
    protected void onDraw(Canvas c) {
        int drawWidth = this.handleDrawable.getIntrinsicWidth();
        int left = getHorizontalOffset();
        this.handleDrawable.setBounds(left, 0, left + drawWidth, this.handleDrawable.getIntrinsicHeight());
        this.handleDrawable.draw(c);
    }

    /**
     * updateHandle always sets alignment to 1. Value 3 puts the drawable at the left edge, 5 at
     * the right edge, and anything else centres it. For example, a width of 60 and a drawable
     * width of 40 give 10.
     */
    private int getHorizontalOffset() {
        if (this.handleDrawable == null) {
            return 0;
        }
        int width = getPreferredWidth();
        int drawWidth = this.handleDrawable.getIntrinsicWidth();
        switch (this.alignment) {
            case 1:
                return (width - drawWidth) / 2;
            case 3:
                return 0;
            case 5:
                return width - drawWidth;
            default:
                return (width - drawWidth) / 2;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetTouchHistory(getCurrentCursorOffset());
                // Grab point of the finger relative to the handle, so the handle does not jump to
                // the finger on the first move.
                this.touchOffsetX = ev.getRawX() - ((float) this.offsetX);
                this.touchOffsetY = ev.getRawY() - ((float) this.offsetY);
                HandlePositionListener positionListener = getPositionListener();
                this.lastWindowX = positionListener.getWindowX();
                this.lastWindowY = positionListener.getWindowY();
                this.dragging = true;
                // Resetting this makes moveTo seed its line from the first move's y.
                this.lastSelectionOffset = -1;
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_UP falls through into ACTION_CANCEL, so both end the drag and refresh the
                // handle.
                selectOnFling();
            case MotionEvent.ACTION_CANCEL:
                this.dragging = false;
                updateHandle();
                break;
            case MotionEvent.ACTION_MOVE:
                float xRaw = ev.getRawX();
                float yRaw = ev.getRawY();
                // The grab offset moves only toward idealVerticalOffset and never away from it.
                // For example, with an ideal of 70 and a previous offset of 20, a new offset of 50
                // gives 50, a new offset of 10 keeps 20, and a new offset of 90 caps at 70.
                float previousVerticalOffset = this.touchOffsetY - ((float) this.lastWindowY);
                float newVerticalOffset = (yRaw - ((float) this.offsetY)) - ((float) this.lastWindowY);
                float real = this.idealVerticalOffset;
                if (previousVerticalOffset < real) {
                    this.touchOffsetY = Math.max(Math.min(newVerticalOffset, real), previousVerticalOffset) + ((float) this.lastWindowY);
                } else {
                    this.touchOffsetY = Math.min(Math.max(newVerticalOffset, real), previousVerticalOffset) + ((float) this.lastWindowY);
                }
                // Adding handleAdjust and the horizontal offset undoes the offsetX formula to
                // recover the cursor x. aboveOffset lifts y back up into the text line.
                moveTo((xRaw - this.touchOffsetX) + ((float) this.handleAdjust) + ((float) getHorizontalOffset()), (yRaw - this.touchOffsetY) + this.aboveOffset);
                break;
        }
        return true;
    }

    public boolean isDragging() {
        return this.dragging;
    }

    protected HandlePositionListener getPositionListener() {
        return this.positionListener;
    }

    public abstract void moveTo(float f, float f2);

    void onPositionChanged() {
    }

    protected abstract void setSelectionOffset(int offset);

    protected int getCursorOffset() {
        return 0;
    }

    public abstract int getCurrentCursorOffset();

    public void onDetached() {
    }
}
