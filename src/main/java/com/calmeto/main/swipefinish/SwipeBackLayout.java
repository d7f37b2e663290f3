/*
 * Wraps an activity's content in a FrameLayout driven by ViewDragHelper. attachToActivity must run
 * after the content view exists, since it moves the decor view's first child into this layout. The
 * drag callback captures that content only from the tracked edge and clamps it to one side. On
 * release it settles the content either back to 0 or fully off screen, and computeScroll advances
 * that settle and finishes the activity if it ends with finishing set. scrollToFinishActivity
 * reuses the same settle-then-finish path.
 */
package com.calmeto.main.swipefinish;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

/**
 * Holds an activity's content and lets the user drag it off from the tracked edge; dragged past
 * a third of the width (or flung), the content slides out and the activity finishes.
 */
public class SwipeBackLayout extends FrameLayout {

    public static final int EDGE_LEFT = ViewDragHelper.EDGE_LEFT;
    public static final int EDGE_RIGHT = ViewDragHelper.EDGE_RIGHT;

    /**
     * In a layout 1080 wide the threshold is 360: content released at left 400 slides out, while
     * content released at 300 with no velocity slides back.
     */
    private static final float FINISH_THRESHOLD = 1f / 3;

    private final ViewDragHelper dragHelper;
    private Activity activity;
    private View content;
    private boolean enabled = true;
    private int trackingEdge = EDGE_LEFT;
    /**
     * Set when a settle should end in finishing the activity; computeScroll clears it and finishes
     * once the animation stops.
     */
    private boolean finishing;

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(trackingEdge);
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        trackingEdge = edgeFlags;
        dragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    public void setEnableGesture(boolean enable) {
        enabled = enable;
    }

    /**
     * Moves the activity's content into this layout, which takes its place under the decor view.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        // A transparent window lets what lies behind show through as the content slides away.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
        decor.removeView(decorChild);
        addView(decorChild);
        content = decorChild;
        decor.addView(this);
    }

    /**
     * Slides the content out to the tracked side, then finishes the activity.
     */
    public void scrollToFinishActivity() {
        if (content == null) {
            finishActivity();
            return;
        }
        // With the right edge tracked the content leaves to the left, otherwise to the right.
        int left = (trackingEdge & EDGE_RIGHT) != 0 ? -getWidth() : getWidth();
        finishing = true;
        dragHelper.smoothSlideViewTo(content, left, 0);
        invalidate();
    }

    private void finishActivity() {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
            // The content has already slid out, so the window's exit animation is turned off.
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!enabled) {
            return false;
        }
        try {
            // An ArrayIndexOutOfBoundsException from the helper is taken as not intercepting, so
            // the child keeps the event.
            return dragHelper.shouldInterceptTouchEvent(event);
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) {
            return false;
        }
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here for the helper.
        return true;
    }

    @Override
    public void computeScroll() {
        // True while the settle is still moving; each frame asks for another until it stops.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        } else if (finishing) {
            finishing = false;
            finishActivity();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == content && dragHelper.isEdgeTouched(trackingEdge, pointerId);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range lets the helper take drags that begin over clickable children.
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if ((trackingEdge & EDGE_LEFT) != 0) {
                return Math.min(getWidth(), Math.max(left, 0));
            }
            return Math.min(0, Math.max(left, -getWidth()));
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int width = getWidth();
            int left = releasedChild.getLeft();
            boolean leftEdge = (trackingEdge & EDGE_LEFT) != 0;
            // Any fling toward the open side finishes, even below the threshold; for the right
            // edge the signs flip.
            boolean out = leftEdge ? (xvel > 0 || left > width * FINISH_THRESHOLD)
                    : (xvel < 0 || -left > width * FINISH_THRESHOLD);
            int target = out ? (leftEdge ? width : -width) : 0;
            finishing = out;
            dragHelper.settleCapturedViewAt(target, 0);
            invalidate();
        }
    }
}
