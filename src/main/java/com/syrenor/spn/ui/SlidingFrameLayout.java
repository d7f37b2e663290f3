/*
 * Lets the user drag the content to the right to dismiss it. Touches are intercepted once a
 * rightward move passes the touch slop without a vertical move of that size. onTouchEvent then
 * scrolls the content to a negative scrollX, clamped between −width and 0. On release,
 * settleScroll either closes to −width or springs back to 0 through the Scroller, which
 * computeScroll advances frame by frame. At −width the scrollFinished callback is posted once, and
 * onScrollChanged reports each offset and fades a dim background.
 */
package com.syrenor.spn.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;
import com.syrenor.util.DisplayUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

public class SlidingFrameLayout extends FrameLayout {

    private static final int STATE_IDLE = 0;

    /**
     * A down was accepted, passing the edge test, but the slop has not yet been crossed;
     * onTouchEvent also handles events in this state.
     */
    private static final int STATE_TOUCHING = 1;

    /**
     * The slop was crossed rightward; onInterceptTouchEvent returns true and takes over the
     * gesture.
     */
    private static final int STATE_DRAGGING = 2;

    private static final Interpolator sInterpolator = EaseOutQuintInterpolator.INSTANCE;

    /**
     * Upper bound in ms for the settle and close animations; the lower bound is 60% of it, 150 ms.
     */
    private static final int MAX_SETTLE_DURATION = 250;

    public static final Companion Companion = new Companion(null);

    private Function0<Unit> scrollFinished;
    private boolean scrollEnabled;
    private int maxFlingVelocity;
    private int mTouchSlop;
    private float downX;
    /**
     * Set when the finish callback is posted and not cleared anywhere here, so scrollFinished runs
     * at most once per instance.
     */
    private boolean finishNotified;
    private float downY;
    /**
     * When true, a drag can begin only from a touch within edgeWidth (15dp) of the left edge.
     */
    private boolean edgeEnabled;
    private int scrollState;
    private Function2<? super Integer, ? super Integer, Unit> scrollChanged;
    private int edgeWidth;
    private int mActivePointerId;
    private Scroller scroller;
    private float lastY;
    private float lastX;
    private VelocityTracker mVelocityTracker;
    /**
     * Set by the first animateClose and not cleared here, so later calls return early.
     */
    private boolean closing;

    public SlidingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollState = STATE_IDLE;
        // Replaced below by the scaled maximum fling velocity from ViewConfiguration.
        maxFlingVelocity = 3000;
        mActivePointerId = -1;

        scrollEnabled = true;

        // The Scroller's DecelerateInterpolator shapes the settle and close animations.
        scroller = new Scroller(getContext(), new DecelerateInterpolator());

        ViewConfiguration conf = ViewConfiguration.get(getContext());
        mTouchSlop = conf.getScaledTouchSlop();
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        edgeWidth = DisplayUtils.dpToPx(getContext(), 15.0F);
    }

    public final Function0<Unit> getScrollFinished() {
        return this.scrollFinished;
    }

    public final void setScrollFinished(Function0<Unit> listener) {
        this.scrollFinished = listener;
    }

    public final void setScrollEnable(boolean enable) {
        scrollEnabled = enable;
    }

    public final boolean getScrollEdgeEnable() {
        return edgeEnabled;
    }

    public final void setScrollEdgeEnable(boolean enable) {
        edgeEnabled = enable;
    }

    @SuppressWarnings("unchecked")
    public final Function2<Integer, Integer, Unit> getScrollChanged() {
        return (Function2<Integer, Integer, Unit>) scrollChanged;
    }

    public final void setScrollChanged(Function2<? super Integer, ? super Integer, Unit> listener) {
        scrollChanged = listener;
    }


    public void animateClose() {
        if (closing) {
            return;
        }
        closing = true;
        // dx is the remaining distance to −width. Example: width 1000 and scrollX −300 give dx
        // −700 and a duration of 250 × 0.7 = 175 ms. From −900, dx −100 gives 25 ms, raised to the
        // 150 ms floor.
        int dx = -getWidth() - getScrollX();
        int duration = (int) (MAX_SETTLE_DURATION * ((float) Math.abs(dx) / getWidth()));
        duration = Math.min(MAX_SETTLE_DURATION, Math.max((int) (MAX_SETTLE_DURATION * 0.6), duration));
        scroller.startScroll(getScrollX(), getScrollY(), dx, 0, duration);
        // postInvalidate leads the framework to call computeScroll, which drives the Scroller.
        postInvalidate();
    }

    private final void updateBackgroundAlpha() {
        // Background alpha falls linearly with how far the content has slid, capped at fully
        // transparent; scrollX −250 on width 1000 gives 255 × 0.75 = 191.
        float alpha = ((float) Math.abs(getScrollX())) / (float) getWidth();
        float clamped = 1.0F;
        clamped = alpha > clamped ? 1.0F : alpha;
        int alphaBg = (int) (255.0F * (1 - clamped));
        if (getBackground() != null) {
            Drawable background = getBackground();
            background.setAlpha(alphaBg);
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else if (!scroller.isFinished()) {
            return true;
        } else {
            // Obtains a tracker, or clears the existing one, on each event that reaches this
            // point.
            resetVelocityTracker();

            float x = ev.getX();
            float y = ev.getY();

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    this.downX = x;
                    this.downY = y;
                    // With edge mode on, a down beyond edgeWidth leaves the state IDLE, so the
                    // rest of that gesture is never dragged.
                    if (edgeEnabled && x > edgeWidth) {
                        scrollState = STATE_IDLE;
                    } else {
                        resetVelocityTracker();
                        scrollState = STATE_TOUCHING;

                        int pointIndex = ev.getActionIndex();
                        this.mActivePointerId = ev.getPointerId(pointIndex);
                        mVelocityTracker.addMovement(ev);
                        this.lastX = x;
                        this.lastY = y;

                        if (!scroller.isFinished()) {
                            scroller.abortAnimation();
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Only rightward movement beyond the slop counts, and only from TOUCHING. A
                    // vertical drift over the slop at that point drops to IDLE for the rest of the
                    // gesture. Example with slop 8: down at (10, 100) then a move to (25, 104)
                    // starts dragging, while a move to (25, 120) gives up.
                    if (scrollState == STATE_TOUCHING && x - downX > mTouchSlop) {
                        if (Math.abs(((int) (downY - y))) > mTouchSlop) {
                            scrollState = STATE_IDLE;
                        } else {
                            // 启动拖动
                            mVelocityTracker.addMovement(ev);
                            scrollState = STATE_DRAGGING;
                        }
                    }
                    this.lastX = x;
                    this.lastY = y;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    int pointerIndex = ev.getActionIndex();
                    int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == this.mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        int newPointerIndex;
                        // The replacement pointer is the last index, unless the lifting pointer is
                        // last, in which case it is the one before it. With three pointers,
                        // lifting index 2 picks 1 and lifting index 0 picks 2.
                        if (ev.getActionIndex() == ev.getPointerCount() - 1) {
                            newPointerIndex = ev.getPointerCount() - 2;
                        } else {
                            newPointerIndex = ev.getPointerCount() - 1;
                        }

                        this.lastX = ev.getX(newPointerIndex);
                        this.mActivePointerId = ev.getPointerId(newPointerIndex);
                    }

                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // A finished or cancelled gesture releases the tracker and resets the state
                    // before the next down.
                    mActivePointerId = -1;
                    recycleVelocityTracker();
                    scrollState = STATE_IDLE;
                    break;
                }
            }
            // Returning true once dragging takes the remaining events away from the children.
            return scrollState == STATE_DRAGGING;
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Consumes touches while the Scroller is still animating, as onInterceptTouchEvent does.
        if (!scroller.isFinished()) {
            return true;
        }

        // Handles the gesture only after a down was accepted; otherwise normal FrameLayout
        // handling applies.
        if (scrollState != STATE_IDLE && scrollEnabled) {
            // An earlier up may have recycled the tracker, so it is obtained again if null.
            ensureVelocityTracker();
            mVelocityTracker.addMovement(event);

            int actionMasked = event.getActionMasked();
            float x;
            switch (actionMasked) {
                case MotionEvent.ACTION_MOVE: {
                    // If the active pointer is gone, the first pointer's x is used instead.
                    if (event.findPointerIndex(mActivePointerId) < 0)
                        x = event.getX();
                    else
                        x = event.getX(event.findPointerIndex(mActivePointerId));
                    // Finger movement to the right gives a negative deltaX, so scrollX decreases
                    // and the content shifts right.
                    int deltaX = (int) (lastX - x);

                    // Clamps scrollX to [−width, 0]. Example: width 1000, scrollX −950 and deltaX
                    // −100 would reach −1050, so it scrolls by −50 and stops at −1000; a move that
                    // would pass 0 returns it to 0.
                    if (getScrollX() + deltaX > 0) {
                        this.scrollBy(-getScrollX(), 0);
                    } else if (getScrollX() + deltaX < -getWidth()) {
                        this.scrollBy(-getWidth() - getScrollX(), 0);
                    } else {
                        this.scrollBy(deltaX, 0);
                    }

                    this.lastX = x;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    int pointerIndex = event.getActionIndex();
                    int pointerId = event.getPointerId(pointerIndex);
                    // The new pointer becomes active, and lastX is reset to its x so the next move
                    // does not jump.
                    mActivePointerId = pointerId;
                    float xIndex = event.getX(event.getActionIndex());
                    lastX = xIndex;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    int pointerIndex = event.getActionIndex();
                    int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        int newPointerIndex;
                        if (event.getActionIndex() == event.getPointerCount() - 1) {
                            newPointerIndex = event.getPointerCount() - 2;
                        } else {
                            newPointerIndex = event.getPointerCount() - 1;
                        }

                        lastX = event.getX(newPointerIndex);
                        mActivePointerId = event.getPointerId(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = -1;
                    // Velocity in pixels per second, already capped by computeCurrentVelocity; the
                    // clamps below keep it within ±maxFlingVelocity.
                    mVelocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                    int xVelocity = (int) mVelocityTracker.getXVelocity();

                    xVelocity = Math.min(xVelocity, maxFlingVelocity);
                    xVelocity = Math.max(xVelocity, -maxFlingVelocity);
                    // The velocity is read before the tracker is recycled, since recycling nulls
                    // it.
                    settleScroll(xVelocity);
                    recycleVelocityTracker();
                    scrollState = STATE_IDLE;
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    int pointerIndex = event.getActionIndex();
                    int pointerId = event.getPointerId(pointerIndex);
                    mActivePointerId = pointerId;
                    float xNum = event.getX(event.getActionIndex());
                    lastX = xNum;
                    if (!scroller.isFinished()) {
                        scroller.abortAnimation();
                    }
                    break;
                }
            }

            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    private final void resetVelocityTracker() {
        // One tracker is reused: it is obtained on first use and cleared after that.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
    }

    private final void ensureVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    private final void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            // Returns the tracker to its pool; nulling it makes the helpers obtain a fresh one
            // later.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    public void computeScroll() {
        // Called by the framework while drawing. Each new Scroller position is applied and another
        // frame is requested until the animation ends.
        if (scroller.computeScrollOffset()) {
            int currX = scroller.getCurrX();
            int currY = scroller.getCurrY();
            this.scrollTo(currX, currY);
            this.postInvalidate();
        }

        // When the content has slid a full width (scrollX ≤ −width), the finish callback is posted
        // rather than run inside the draw pass. The getter is read again when it runs, so a
        // listener cleared in the meantime is not called.
        if (getScrollX() <= -this.getWidth()) {
            if (scrollFinished != null && !finishNotified) {
                finishNotified = true;
                this.post(new Runnable() {
                    public final void run() {
                        Function0<Unit> scrollFinished = getScrollFinished();
                        if (scrollFinished != null) {
                            scrollFinished.invoke();
                        }
                    }
                });
            }
        }
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        Function2<? super Integer, ? super Integer, Unit> scrollChanged = this.getScrollChanged();
        if (scrollChanged != null) {
            scrollChanged.invoke(l, t);
        }
        // A negative scrollX means the content has slid right, so a dim background is created if
        // none exists and its alpha then follows the offset. At 0 or beyond the background is
        // removed, and the next drag creates a fresh one.
        if (l < 0) {
            if (getBackground() == null) {
                this.setBackgroundColor(Color.parseColor("#9a000000"));
            }

            updateBackgroundAlpha();
        } else {
            this.setBackground((Drawable) null);
        }
    }

    private final void settleScroll(int velocityX) {
        // && binds tighter than ||, so this closes on a rightward fling faster than a tenth of
        // maxFlingVelocity, or when dragged past half the width at any velocity. Example: max
        // 8000, width 1000, scrollX −300 and velocity 500 give 500 ≤ 800 and 300 ≤ 500, so it
        // springs back.
        if (Math.abs(velocityX) > maxFlingVelocity / 10 && velocityX > 0 || Math.abs(getScrollX()) > getWidth() / 2) {
            animateClose();
            return;
        }

        // Springing back from −300 gives dx 300 and 75 ms, which is raised to the 150 ms floor.
        int dx = -getScrollX();
        int duration = (int) (MAX_SETTLE_DURATION * ((float) Math.abs(dx) / getWidth()));
        duration = Math.min(MAX_SETTLE_DURATION, Math.max((int) (MAX_SETTLE_DURATION * 0.6), duration));
        scroller.startScroll(getScrollX(), getScrollY(), dx, 0, duration);
        postInvalidate();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
