/*
 * Lays out two children: child 0 is the main view and child 1 is the sliding panel. The panel's
 * position is kept as slideOffset, where 0 is collapsed, 1 is expanded and a negative value is
 * hidden. onMeasure derives slideRange from the panel's measured height minus panelHeight.
 * onLayout places the panel at computePanelTopPosition(slideOffset). The panel moves either under
 * the finger or through setPanelState's smooth slides, both handled by ViewDragHelper. Each
 * position change updates slideOffset and calls onPanelSlide on the listeners. When the helper
 * goes idle, onSettled maps the final offset to a PanelState. Before the first layout,
 * setPanelState only records the state, and onLayout turns that state into an offset.
 */
package com.calmeto.main.view.slidinguppanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A layout of two children: the first is the main content, the second a panel that slides over it
 * from the bottom edge (or from the top with Gravity.TOP). The panel is dragged by its drag view
 * and a tap on that view opens or closes it.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * DRAGGING is set by onPanelDragged whenever the panel moves. setPanelState never accepts it
     * as a target and does nothing while the panel is in it.
     */
    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING
    }

    /**
     * Listeners are kept in a CopyOnWriteArrayList, so one added during a callback is not seen by
     * the loop already running.
     */
    public interface PanelListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private static final int DEFAULT_FADE_COLOR = 0x99000000;
    /**
     * The constructor scales this by screen density, so a density of 2 gives a minimum fling of
     * 800 px per second.
     */
    private static final int DEFAULT_MIN_FLING_VELOCITY = 400; // dips per second

    /** Height of the part of the panel that shows while collapsed. */
    private int panelHeight = 0;
    /**
     * A value of 0 turns parallax off, because applyParallaxForCurrentSlideOffset acts only when
     * this is positive.
     */
    private int parallaxOffset = 0;
    /**
     * When false, the main view is measured panelHeight shorter and clipped at the panel's edge in
     * drawChild.
     */
    private boolean overlayContent = false;
    /**
     * Set by setGravity: only Gravity.BOTTOM gives true, and every other value slides the panel
     * from the top.
     */
    private boolean isSlidingUp = true;
    private boolean isTouchEnabled = true;
    /**
     * Its top byte is the alpha that drawChild scales by slideOffset. The lower 24 bits are kept
     * as they are.
     */
    private final int coveredFadeColor = DEFAULT_FADE_COLOR;
    private final Paint coveredFadePaint = new Paint();
    private final Rect tmpRect = new Rect();

    private View mainView;
    private View slideableView;
    private View dragView;

    private PanelState slideState = PanelState.COLLAPSED;
    /** 0 collapsed, 1 expanded, below 0 hidden. */
    private float slideOffset;
    /** Distance in pixels the panel travels between collapsed and expanded. */
    private int slideRange;
    /**
     * Fixed at 1, so ANCHORED slides to the same position as EXPANDED, and onSettled reports an
     * offset of exactly 1 as EXPANDED.
     */
    private final float anchorPoint = 1.f;

    /**
     * Set when a gesture starts off the drag view or turns sideways. The rest of that gesture is
     * then not intercepted, until the next ACTION_DOWN clears it.
     */
    private boolean isUnableToDrag;
    private float initialMotionX;
    private float initialMotionY;
    /**
     * True until onLayout runs, and again after attach or detach. While it is true, setPanelState
     * records the state without sliding, and the setters skip requestLayout.
     */
    private boolean firstLayout = true;

    private final List<PanelListener> panelListeners = new CopyOnWriteArrayList<>();
    private View.OnClickListener fadeOnClickListener;

    /**
     * ViewDragHelper.create with sensitivity 0.5 sets how large a movement counts as the touch
     * slop used in onInterceptTouchEvent.
     */
    private final ViewDragHelper dragHelper;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A ViewGroup skips its own draw pass by default, and this turns that pass back on.
        setWillNotDraw(false);
        dragHelper = ViewDragHelper.create(this, 0.5f, new DragHelperCallback());
        dragHelper.setMinVelocity(DEFAULT_MIN_FLING_VELOCITY * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Gravity.BOTTOM slides the panel up from the bottom edge, Gravity.TOP down from the top.
     */
    public void setGravity(int gravity) {
        isSlidingUp = gravity == Gravity.BOTTOM;
        // The first layout reads the new value anyway, so a relayout is requested only after it.
        if (!firstLayout) {
            requestLayout();
        }
    }

    /**
     * How far the main content moves along with a fully opened panel, in pixels.
     */
    public void setParallaxOffset(int offset) {
        parallaxOffset = offset;
        if (!firstLayout) {
            requestLayout();
        }
    }

    /**
     * True lets the panel lie over the main content, which then keeps the full height.
     */
    public void setOverlayed(boolean overlayed) {
        overlayContent = overlayed;
    }

    /**
     * Called on a tap on the faded main content while the panel is open.
     */
    public void setFadeOnClickListener(View.OnClickListener listener) {
        fadeOnClickListener = listener;
    }

    public void addPanelListener(PanelListener listener) {
        panelListeners.add(listener);
    }

    public boolean isTouchEnabled() {
        // Also false before the first measure, because slideableView is still null then, and while
        // the panel is HIDDEN.
        return isTouchEnabled && slideableView != null && slideState != PanelState.HIDDEN;
    }

    public void setTouchEnabled(boolean enabled) {
        isTouchEnabled = enabled;
    }

    /**
     * The view, found by id among the children, that drags the panel.
     */
    public void setDragView(int dragViewResId) {
        setDragView(findViewById(dragViewResId));
    }

    public void setDragView(View view) {
        // Clears the old drag view's click listener so it no longer toggles the panel.
        if (dragView != null) {
            dragView.setOnClickListener(null);
        }
        dragView = view;
        if (dragView != null) {
            // Clickable so a tap reaches onClick. Not focusable so the view does not take focus on
            // touch.
            dragView.setClickable(true);
            dragView.setFocusable(false);
            dragView.setFocusableInTouchMode(false);
            dragView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isEnabled() || !isTouchEnabled()) {
                        return;
                    }
                    // COLLAPSED and HIDDEN open the panel fully. A tap while DRAGGING asks for
                    // EXPANDED, but setPanelState rejects the request.
                    if (slideState != PanelState.EXPANDED && slideState != PanelState.ANCHORED) {
                        setPanelState(PanelState.EXPANDED);
                    } else {
                        setPanelState(PanelState.COLLAPSED);
                    }
                }
            });
        }
    }

    public PanelState getPanelState() {
        return slideState;
    }

    /**
     * Before the first layout the state is taken as it is; after it the panel slides there.
     */
    public void setPanelState(PanelState state) {
        // abort snaps the panel to the end of the running animation and reports idle, which calls
        // onSettled. As a result, slideState is already updated when the checks below run.
        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_SETTLING) {
            dragHelper.abort();
        }
        // Nulls, DRAGGING as a target, a disabled layout, a missing panel after layout, the
        // current state, and any call during a drag all return without effect.
        if (state == null || state == PanelState.DRAGGING || !isEnabled()
                || (!firstLayout && slideableView == null) || state == slideState
                || slideState == PanelState.DRAGGING) {
            return;
        }
        // Nothing is measured yet, so only the state is stored. onLayout later turns it into
        // slideOffset.
        if (firstLayout) {
            setPanelStateInternal(state);
            return;
        }
        // onSettled made the hidden panel INVISIBLE, so it has to be shown again before it slides.
        if (slideState == PanelState.HIDDEN) {
            slideableView.setVisibility(View.VISIBLE);
            requestLayout();
        }
        switch (state) {
            case ANCHORED:
                smoothSlideTo(anchorPoint);
                break;
            case COLLAPSED:
                smoothSlideTo(0);
                break;
            case EXPANDED:
                smoothSlideTo(1.0f);
                break;
            case HIDDEN:
                // The target is negative: with panelHeight 100 and slideRange 500, hiddenTop maps
                // to -0.2.
                smoothSlideTo(computeSlideOffset(hiddenTop()));
                break;
            default:
                break;
        }
    }

    /**
     * Returns early on the same state, so listeners hear only real changes and hear each one once.
     */
    private void setPanelStateInternal(PanelState state) {
        if (slideState == state) {
            return;
        }
        PanelState oldState = slideState;
        slideState = state;
        for (PanelListener l : panelListeners) {
            l.onPanelStateChanged(this, oldState, state);
        }
    }

    /**
     * The collapsed top moved a further panelHeight off the edge. When sliding up with height
     * 1000, no padding and panelHeight 100, that is 900 + 100 = 1000, the bottom edge.
     */
    private int hiddenTop() {
        return computePanelTopPosition(0.0f) + (isSlidingUp ? panelHeight : -panelHeight);
    }

    /**
     * Height 1000, no padding, panelHeight 100 and slideRange 500 give 900 at offset 0 and 400 at
     * offset 1. From the top, a 600-high panel gives -500 at offset 0, with only its last 100
     * showing, and 0 at offset 1. The pixel offset is truncated to int.
     */
    private int computePanelTopPosition(float offset) {
        int slidingViewHeight = slideableView != null ? slideableView.getMeasuredHeight() : 0;
        int slidePixelOffset = (int) (offset * slideRange);
        return isSlidingUp
                ? getMeasuredHeight() - getPaddingBottom() - panelHeight - slidePixelOffset
                : getPaddingTop() - slidingViewHeight + panelHeight + slidePixelOffset;
    }

    /**
     * The inverse of computePanelTopPosition. With the numbers above, a top of 650 gives (900 -
     * 650) / 500 = 0.5. A range of 0 returns 0 instead of dividing by zero.
     */
    private float computeSlideOffset(int topPosition) {
        int topBoundCollapsed = computePanelTopPosition(0);
        if (slideRange == 0) {
            return 0;
        }
        return isSlidingUp
                ? (float) (topBoundCollapsed - topPosition) / slideRange
                : (float) (topPosition - topBoundCollapsed) / slideRange;
    }

    /**
     * Returns true when an animation starts, which computeScroll then advances frame by frame.
     */
    private boolean smoothSlideTo(float offset) {
        if (!isEnabled() || slideableView == null) {
            return false;
        }
        int panelTop = computePanelTopPosition(offset);
        // smoothSlideViewTo returns false when the panel is already at panelTop.
        if (dragHelper.smoothSlideViewTo(slideableView, slideableView.getLeft(), panelTop)) {
            ViewCompat.postInvalidateOnAnimation(this);
            return true;
        }
        // Already there (no layout yet, or no distance): the state is taken at once.
        onSettled(offset);
        return false;
    }

    /**
     * Compares the offset exactly against 1 and 0. Any value in between, such as 0.5 after a drag,
     * is reported as ANCHORED, and any negative value hides the panel.
     */
    private void onSettled(float offset) {
        slideOffset = offset;
        applyParallaxForCurrentSlideOffset();
        if (slideOffset == 1) {
            setPanelStateInternal(PanelState.EXPANDED);
        } else if (slideOffset == 0) {
            setPanelStateInternal(PanelState.COLLAPSED);
        } else if (slideOffset < 0) {
            setPanelStateInternal(PanelState.HIDDEN);
            slideableView.setVisibility(View.INVISIBLE);
        } else {
            setPanelStateInternal(PanelState.ANCHORED);
        }
    }

    /**
     * Negative offsets count as 0. With a parallaxOffset of 200 and an offset of 0.5, the main
     * view moves 100 px: up when sliding up, down otherwise.
     */
    private void applyParallaxForCurrentSlideOffset() {
        if (parallaxOffset > 0 && mainView != null) {
            int offset = (int) (parallaxOffset * Math.max(slideOffset, 0));
            mainView.setTranslationY(isSlidingUp ? -offset : offset);
        }
    }

    /**
     * Runs for every position change, including the animations started by setPanelState, so the
     * state is DRAGGING during smooth slides too.
     */
    private void onPanelDragged(int newTop) {
        setPanelStateInternal(PanelState.DRAGGING);
        slideOffset = computeSlideOffset(newTop);
        applyParallaxForCurrentSlideOffset();
        for (PanelListener l : panelListeners) {
            l.onPanelSlide(slideableView, slideOffset);
        }
    }

    /**
     * Advances a settle by one frame. If the layout is disabled mid-animation, the panel snaps to
     * the end and stops.
     */
    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            if (!isEnabled()) {
                dragHelper.abort();
                return;
            }
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The next layout derives slideOffset from slideState again, instead of keeping the old
        // offset.
        firstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        firstLayout = true;
    }

    /**
     * Takes the first two children by index on every measure. Without an explicit drag view, the
     * whole panel becomes the drag view. slideRange is the panel's measured height minus
     * panelHeight, for example 600 - 100 = 500.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        mainView = getChildAt(0);
        slideableView = getChildAt(1);
        if (dragView == null && slideableView != null) {
            setDragView(slideableView);
        }
        int layoutHeight = heightSize - getPaddingTop() - getPaddingBottom();
        int layoutWidth = widthSize - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // Only a GONE main view is skipped here. A GONE panel is still measured.
            if (child.getVisibility() == GONE && i == 0) {
                continue;
            }
            int height = layoutHeight;
            int width = layoutWidth;
            if (child == mainView) {
                if (!overlayContent && slideState != PanelState.HIDDEN) {
                    // Leaves room for the collapsed strip of the panel, unless the panel overlays
                    // the content or is hidden.
                    height -= panelHeight;
                }
                width -= lp.leftMargin + lp.rightMargin;
            } else if (child == slideableView) {
                height -= lp.topMargin;
            }
            child.measure(childSpec(lp.width, width), childSpec(lp.height, height));
            if (child == slideableView) {
                slideRange = slideableView.getMeasuredHeight() - panelHeight;
            }
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * WRAP_CONTENT gives AT_MOST the available size, and MATCH_PARENT gives EXACTLY that size. Any
     * fixed lp size is used exactly, whatever space is available.
     */
    private static int childSpec(int lpSize, int available) {
        if (lpSize == LayoutParams.WRAP_CONTENT) {
            return MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
        } else if (lpSize == LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(lpSize, MeasureSpec.EXACTLY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // On the first layout, the offset comes from the recorded state. A HIDDEN state uses the
        // negative offset of hiddenTop.
        if (firstLayout) {
            switch (slideState) {
                case EXPANDED:
                    slideOffset = 1.0f;
                    break;
                case ANCHORED:
                    slideOffset = anchorPoint;
                    break;
                case HIDDEN:
                    slideOffset = computeSlideOffset(hiddenTop());
                    break;
                default:
                    slideOffset = 0.f;
                    break;
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // A GONE main view is never laid out. A GONE panel is skipped only on the first
            // layout.
            if (child.getVisibility() == GONE && (i == 0 || firstLayout)) {
                continue;
            }
            int childTop = getPaddingTop();
            if (child == slideableView) {
                childTop = computePanelTopPosition(slideOffset);
            }
            // When sliding from the top without overlay, the main view starts just below the
            // panel's bottom edge.
            if (!isSlidingUp && child == mainView && !overlayContent && slideableView != null) {
                childTop = computePanelTopPosition(slideOffset) + slideableView.getMeasuredHeight();
            }
            int childLeft = getPaddingLeft() + lp.leftMargin;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
        // Reapplies the parallax translation after the children are placed, then clears
        // firstLayout so later state changes animate.
        applyParallaxForCurrentSlideOffset();
        firstLayout = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // After a gesture has been given up, every later event except a new ACTION_DOWN is passed
        // on without intercepting.
        if (!isEnabled() || !isTouchEnabled() || (isUnableToDrag && action != MotionEvent.ACTION_DOWN)) {
            dragHelper.abort();
            return super.onInterceptTouchEvent(ev);
        }
        float x = ev.getX();
        float y = ev.getY();
        // Distances are measured from the ACTION_DOWN position stored below.
        float adx = Math.abs(x - initialMotionX);
        float ady = Math.abs(y - initialMotionY);
        int dragSlop = dragHelper.getTouchSlop();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isUnableToDrag = false;
                initialMotionX = x;
                initialMotionY = y;
                // A gesture that starts off the drag view is given up at once and left to the
                // children.
                if (!isViewUnder(dragView, (int) x, (int) y)) {
                    dragHelper.cancel();
                    isUnableToDrag = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A sideways move, or one that did not start on the drag view, is left to the
                // children.
                if ((ady > dragSlop && adx > ady) || !isViewUnder(dragView, (int) initialMotionX, (int) initialMotionY)) {
                    dragHelper.cancel();
                    isUnableToDrag = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The helper owns a drag already under way, so it receives the release, which lets
                // it settle the panel.
                if (dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
                    dragHelper.processTouchEvent(ev);
                    return true;
                }
                // A tap within touch slop, starting outside the panel while the panel is open,
                // counts as a tap on the faded content.
                if (ady <= dragSlop && adx <= dragSlop && slideOffset > 0
                        && !isViewUnder(slideableView, (int) initialMotionX, (int) initialMotionY)
                        && fadeOnClickListener != null) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    fadeOnClickListener.onClick(this);
                    return true;
                }
                break;
            default:
                break;
        }
        // Otherwise ViewDragHelper decides, and it intercepts once the movement passes its touch
        // slop.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || !isTouchEnabled()) {
            return super.onTouchEvent(ev);
        }
        // Every event reaches the helper and is consumed while touch is enabled.
        dragHelper.processTouchEvent(ev);
        return true;
    }

    /**
     * Converts x and y, given relative to this layout, to screen coordinates and tests them
     * against the view's screen rectangle. The right and bottom edges are exclusive, and a null
     * view gives false.
     */
    private boolean isViewUnder(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int[] parentLocation = new int[2];
        getLocationOnScreen(parentLocation);
        int screenX = parentLocation[0] + x;
        int screenY = parentLocation[1] + y;
        return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth()
                && screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
    }

    /**
     * The main content is darkened in step with the panel's opening.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Only children other than the panel are clipped and faded.
        int save = canvas.save();
        boolean result;
        if (slideableView != null && slideableView != child) {
            canvas.getClipBounds(tmpRect);
            if (!overlayContent) {
                if (isSlidingUp) {
                    // Without overlay, the main view is cut off where the panel begins, so it is
                    // never drawn under the panel.
                    tmpRect.bottom = Math.min(tmpRect.bottom, slideableView.getTop());
                } else {
                    tmpRect.top = Math.max(tmpRect.top, slideableView.getBottom());
                }
            }
            canvas.clipRect(tmpRect);
            result = super.drawChild(canvas, child, drawingTime);
            if (slideOffset > 0) {
                // With a base alpha of 0x99, which is 153, and an offset of 0.5, the shade is
                // drawn at alpha 76.
                int baseAlpha = (coveredFadeColor & 0xff000000) >>> 24;
                int alpha = (int) (baseAlpha * slideOffset);
                coveredFadePaint.setColor(alpha << 24 | (coveredFadeColor & 0xffffff));
                canvas.drawRect(tmpRect, coveredFadePaint);
            }
        } else {
            result = super.drawChild(canvas, child, drawingTime);
        }
        // Restores the clip so the panel, drawn next, is not cut off.
        canvas.restoreToCount(save);
        return result;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children get MarginLayoutParams, which onMeasure and onLayout cast to without checking.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Params of any other type are rejected, so generateLayoutParams converts them.
        return p instanceof MarginLayoutParams && super.checkLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the panel can be captured, and only in a gesture that has not been given up.
            return !isUnableToDrag && child == slideableView;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Every time the panel stops, whether after a drag, a fling or an abort, its final top
            // decides the state.
            if (state == ViewDragHelper.STATE_IDLE && slideableView != null) {
                onSettled(computeSlideOffset(slideableView.getTop()));
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onPanelDragged(top);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A positive direction means movement toward expanded for both gravities. Without
            // velocity, an offset of 0.5 or more snaps open, so 0.6 opens and 0.4 collapses.
            float direction = isSlidingUp ? -yvel : yvel;
            int target;
            if (direction > 0) {
                target = computePanelTopPosition(1.0f);
            } else if (direction < 0) {
                target = computePanelTopPosition(0.0f);
            } else if (slideOffset >= 0.5f) {
                target = computePanelTopPosition(1.0f);
            } else {
                target = computePanelTopPosition(0.0f);
            }
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), target);
            invalidate();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A non-zero range lets the helper capture vertical drags and scale the settle
            // duration.
            return slideRange;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Dragging is held between the collapsed and expanded tops. When sliding up, the
            // expanded top is the smaller value, so a drag never reaches the hidden position.
            int collapsedTop = computePanelTopPosition(0.f);
            int expandedTop = computePanelTopPosition(1.0f);
            if (isSlidingUp) {
                return Math.min(Math.max(top, expandedTop), collapsedTop);
            }
            return Math.min(Math.max(top, collapsedTop), expandedTop);
        }
    }
}
