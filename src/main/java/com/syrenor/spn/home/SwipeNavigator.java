/*
 * Turns horizontal drags on a FrameLayout into back and forward navigation, with an edge icon that
 * follows the finger. onInterceptTouchEvent and onTouchEvent take the container's motion events.
 * The first decides, per gesture, whether a long enough horizontal drag may be taken over; the
 * second moves the icon and, on release, calls finishSwipe. finishSwipe animates the icon back out
 * and fires onSwipeBack or onSwipeForward when the icon was pulled far enough. All gesture state
 * lives in fields shared by both handlers, and ACTION_DOWN in the intercept path resets it for the
 * next gesture.
 */
package com.syrenor.spn.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.syrenor.util.DisplayUtils;
import com.common.unit.AnalyticsReporter;

import free.speedvpn.video.downloader.R;


public final class SwipeNavigator {
    /**
     * The longest settle animation, in milliseconds; finishSwipe scales it by how far the icon is
     * out.
     */
    private final int animDuration;

    /**
     * The parent that the two icons are lazily added to, and the source of context for metrics.
     */
    private final FrameLayout container;

    /**
     * An extra gate checked only in onInterceptTouchEvent; it has no setter and is set once in the
     * constructor.
     */
    private Function0<Boolean> canStartSwipe;

    /**
     * Created on first need by getIconView and then reused for every later gesture.
     */
    private ImageView backIcon;

    private ImageView forwardIcon;

    /**
     * The pointer whose coordinates drive the gesture, or -1 between gestures.
     */
    private int mActivePointerId;

    /**
     * Optional; while it is null, a completed back swipe only animates and logs.
     */
    private Function0<Unit> onSwipeBack;

    private Function0<Unit> onSwipeForward;

    /**
     * Checked in both handlers before a swipe direction is chosen.
     */
    private Function0<Boolean> canSlide;

    /**
     * The logical screen width in pixels. A third of it is both the edge band width and the
     * distance a drag must cover.
     */
    private final int screenWidth;

    /**
     * Icon size in pixels, from 70 dp tall and 34 dp wide. The width is also the full travel of
     * each icon.
     */
    private final int iconHeight;

    private final int iconWidth;

    /**
     * Chosen at each intercepted ACTION_DOWN from where the touch lands; before the first touch it
     * is the always-false check.
     */
    private Function0<Boolean> edgeCheck;

    /**
     * The start of the current pointer, -1 until the first touch; the deltas that choose a
     * direction are measured from here.
     */
    private float downX;

    private float downY;

    /**
     * The position at the previous event, so the icon moves by per-event increments rather than by
     * the total delta.
     */
    private float lastX;

    private float lastY;

    /**
     * The paging touch slop in pixels; a drag shorter than this is never treated as a swipe.
     */
    private final int mTouchSlop;

    /**
     * Non-null while a settle animation runs. Its end listener clears it, and finishSwipe skips a
     * new settle while it is set.
     */
    private ViewPropertyAnimator backAnimator;

    private ViewPropertyAnimator forwardAnimator;

    /**
     * Defaults deny both directions, so nothing is intercepted until the setters supply other
     * checks.
     */
    private Function0<Boolean> canGoBack;

    private Function0<Boolean> canGoForward;

    /**
     * Null while undecided, BACK or FORWARD once a third of the screen has been crossed, and IDLE
     * once a chosen swipe was refused. Only null lets a direction be chosen, so IDLE lasts until
     * the state is cleared again.
     */
    private SwipeNavigator.SwipeState swipeState;

    /**
     * Coordinates start at -1 as no-touch markers. The default checks allow sliding but refuse
     * both directions and the edge test.
     */
    public SwipeNavigator(FrameLayout container) {
        super();
        this.container = container;
        this.downX = -1.0F;
        this.downY = -1.0F;
        this.lastX = -1.0F;
        this.lastY = -1.0F;
        ViewConfiguration configuration = ViewConfiguration.get(container.getContext());
        this.mTouchSlop = configuration.getScaledPagingTouchSlop();
        this.mActivePointerId = -1;
        this.iconWidth = DisplayUtils.dpToPx(this.container.getContext(), 34.0F);
        this.iconHeight = DisplayUtils.dpToPx(this.container.getContext(), 70.0F);
        this.screenWidth = us.zaltemex.common.cache.DisplayUtils.getLogicalWidth(this.container.getContext());
        this.animDuration = 200;
        this.canSlide = CanSlideCheck.INSTANCE;
        this.canGoBack = NoBackCheck.INSTANCE;
        this.canGoForward = NoForwardCheck.INSTANCE;
        this.canStartSwipe = CanSlideStartCheck.INSTANCE;
        this.edgeCheck = NoEdgeStartCheck.INSTANCE;
    }

    /**
     * Static so the anonymous end listeners in finishSwipe can clear the animator fields.
     */
    public static final void setBackAnimator(SwipeNavigator navigator, ViewPropertyAnimator animator) {
        navigator.backAnimator = animator;
    }

    public static final void setForwardAnimator(SwipeNavigator navigator, ViewPropertyAnimator animator) {
        navigator.forwardAnimator = animator;
    }

    public final void setCanSlide(Function0<Boolean> canSlide) {
        this.canSlide = canSlide;
    }

    public final void setCanGoBack(Function0<Boolean> canGoBack) {
        this.canGoBack = canGoBack;
    }

    public final void setCanGoForward(Function0<Boolean> canGoForward) {
        this.canGoForward = canGoForward;
    }

    public final void setOnSwipeBack(Function0<Unit> onSwipeBack) {
        this.onSwipeBack = onSwipeBack;
    }

    public final void setOnSwipeForward(Function0<Unit> onSwipeForward) {
        this.onSwipeForward = onSwipeForward;
    }

    /**
     * Returns true to take over the gesture only when a direction is chosen and both its direction
     * check and edgeCheck pass. Otherwise a chosen direction turns into IDLE and false is
     * returned.
     */
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Records the pointer and origin and picks edgeCheck. With a 1080 px width the
                // bounds are 360 and 720 after integer division, so a touch at x 100 counts as
                // edge and one at x 500 as middle.
                this.mActivePointerId = ev.getPointerId(ev.getActionIndex());
                this.downX = ev.getX(ev.getActionIndex());
                this.downY = ev.getY(ev.getActionIndex());
                // Only a touch that starts in the outer thirds of the screen may navigate
                this.edgeCheck = !(this.downX < this.screenWidth / 3) && !(this.downX > this.screenWidth * 2 / 3)
                        ? MiddleCheck.INSTANCE
                        : EdgeStartCheck.INSTANCE;
                this.lastX = this.downX;
                this.lastY = this.downY;
                // Clearing the state lets this gesture pick a new direction.
                this.swipeState = (SwipeNavigator.SwipeState)null;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The gesture is over: forget the pointer and the decision, and do not intercept.
                this.mActivePointerId = -1;
                this.swipeState = (SwipeNavigator.SwipeState)null;
                return false;
            case MotionEvent.ACTION_MOVE:
                // If the tracked pointer is missing from this event, falls back to the first
                // pointer's coordinates.
                float y = ev.findPointerIndex(this.mActivePointerId) < 0 ? ev.getY() : ev.getY(ev.findPointerIndex(this.mActivePointerId));
                float x = ev.findPointerIndex(this.mActivePointerId) < 0 ? ev.getX() : ev.getX(ev.findPointerIndex(this.mActivePointerId));
                float deltaY = y - this.downY;
                float deltaX = x - this.downX;
                // A direction is chosen only for a mostly horizontal drag past the slop while no
                // decision exists yet.
                if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) >= (float)this.mTouchSlop && this.canStartSwipe.invoke() && this.canSlide.invoke() && this.swipeState == null) {
                    // With width 1080, a drag of 400 px left picks FORWARD and 400 px right picks
                    // BACK. Anything within 360 px keeps the state null so a later move can
                    // decide. The icon is created here so it exists before it must move.
                    if (deltaX < -this.screenWidth / 3) {
                        this.swipeState = SwipeState.Forward.FORWARD;
                        this.getIconView(false);
                    } else if (deltaX > this.screenWidth / 3) {
                        this.swipeState = SwipeState.Back.BACK;
                        this.getIconView(true);
                    }
                }

                this.lastX = x;
                this.lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new finger takes over and restarts the origin, so deltas are measured from
                // where it landed.
                this.mActivePointerId = ev.getPointerId(ev.getActionIndex());
                this.downX = ev.getX(ev.getActionIndex());
                this.downY = ev.getY(ev.getActionIndex());
                this.lastX = this.downX;
                this.lastY = this.downY;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When the tracked finger lifts, tracking switches to index 0 or 1, whichever is
                // not lifting. downX and downY keep the old origin.
                if (ev.getPointerId(ev.getActionIndex()) == this.mActivePointerId) {
                    int newIndex = ev.getActionIndex() == 0 ? 1 : 0;
                    this.lastX = ev.getX(newIndex);
                    this.lastY = ev.getY(newIndex);
                    this.mActivePointerId = ev.getPointerId(newIndex);
                }
                break;
        }

        // Example: with the default NoBackCheck, a chosen BACK fails here and becomes IDLE.
        if (Intrinsics.areEqual(this.swipeState, SwipeNavigator.SwipeState.Back.BACK)) {
            if (this.canGoBack.invoke() && this.edgeCheck.invoke()) {
                return true;
            }

            this.swipeState = SwipeState.Idle.IDLE;
        } else if (Intrinsics.areEqual(this.swipeState, SwipeNavigator.SwipeState.Forward.FORWARD)) {
            if (this.canGoForward.invoke() && this.edgeCheck.invoke()) {
                return true;
            }

            this.swipeState = SwipeState.Idle.IDLE;
        }

        return false;
    }

    /**
     * Returns true for every event so the gesture keeps arriving here. A direction chosen in this
     * path does not recheck canStartSwipe, canGoBack, canGoForward or edgeCheck.
     */
    public final boolean onTouchEvent(MotionEvent ev) {
        boolean swiping;
        switch(ev.getActionMasked()) {
            // Unlike the intercept path, this leaves swipeState and edgeCheck unchanged.
            case MotionEvent.ACTION_DOWN:
                this.mActivePointerId = ev.getPointerId(ev.getActionIndex());
                this.downX = ev.getX(ev.getActionIndex());
                this.downY = ev.getY(ev.getActionIndex());
                this.lastX = this.downX;
                this.lastY = this.downY;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.mActivePointerId = -1;
                // Settles the icon and may navigate before the state that finishSwipe reads is
                // cleared.
                this.finishSwipe();
                this.swipeState = (SwipeNavigator.SwipeState)null;
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.findPointerIndex(this.mActivePointerId) < 0 ? ev.getY() : ev.getY(ev.findPointerIndex(this.mActivePointerId));
                float x = ev.findPointerIndex(this.mActivePointerId) < 0 ? ev.getX() : ev.getX(ev.findPointerIndex(this.mActivePointerId));
                float deltaY = y - this.downY;
                float deltaX = x - this.downX;
                if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) >= (float)this.mTouchSlop && this.canSlide.invoke() && this.swipeState == null) {
                    if (deltaX < -this.screenWidth / 3) {
                        this.swipeState = SwipeState.Forward.FORWARD;
                        this.getIconView(false);
                    } else if (deltaX > this.screenWidth / 3) {
                        this.swipeState = SwipeState.Back.BACK;
                        this.getIconView(true);
                    }
                }

                float moveX;
                // Moves the back icon by this event's increment and cancels any settle animation
                // so the finger controls the icon. The clamp keeps it between -iconWidth and 0;
                // for example, with width 100, an icon at -100 moved 30 px right goes to -70.
                if (Intrinsics.areEqual(this.swipeState, SwipeNavigator.SwipeState.Back.BACK)) {
                    moveX = x - this.lastX;
                    ImageView icon = this.getIconView(true);
                    ViewPropertyAnimator animator = this.backAnimator;
                    if (animator != null) {
                        animator.cancel();
                    }

                    this.backAnimator = (ViewPropertyAnimator)null;
                    icon.setTranslationX(Math.max((float)(-this.iconWidth), Math.min(0.0F, icon.getTranslationX() + moveX)));
                } else if (Intrinsics.areEqual(this.swipeState, SwipeNavigator.SwipeState.Forward.FORWARD)) {
                    moveX = x - this.lastX;
                    ImageView icon = this.getIconView(false);
                    ViewPropertyAnimator animator = this.forwardAnimator;
                    if (animator != null) {
                        animator.cancel();
                    }

                    this.forwardAnimator = (ViewPropertyAnimator)null;
                    icon.setTranslationX(Math.max(0.0F, Math.min((float)this.iconWidth, icon.getTranslationX() + moveX)));
                }

                this.lastX = x;
                this.lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                this.mActivePointerId = ev.getPointerId(ev.getActionIndex());
                this.downX = ev.getX(ev.getActionIndex());
                this.downY = ev.getY(ev.getActionIndex());
                this.lastX = this.downX;
                this.lastY = this.downY;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (ev.getPointerId(ev.getActionIndex()) == this.mActivePointerId) {
                    int newIndex = ev.getActionIndex() == 0 ? 1 : 0;
                    this.lastX = ev.getX(newIndex);
                    this.lastY = ev.getY(newIndex);
                    this.mActivePointerId = ev.getPointerId(newIndex);
                }
        }

        swiping = Intrinsics.areEqual(this.swipeState, SwipeNavigator.SwipeState.Back.BACK);
        if (!swiping) {
            swiping = Intrinsics.areEqual(this.swipeState, SwipeNavigator.SwipeState.Forward.FORWARD);
        }

        return true;
    }

    /**
     * Creates the requested icon on first use with its drawables, size and gravity. It offsets the
     * icon by its own width, negative for back and positive for forward, and adds it to the
     * container. Later calls return the same view.
     */
    private final ImageView getIconView(boolean back) {
        ImageView icon;
        if (back) {
            icon = this.backIcon;
            if (icon == null) {
                icon = new ImageView(this.container.getContext());
                this.backIcon = icon;
                icon.setBackgroundResource(R.drawable.web_slid_back_icon_bg);
                icon.setImageResource(R.drawable.abc_slide_back);
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.iconWidth, this.iconHeight);
                params.gravity = 8388627;
                Unit unit = Unit.INSTANCE;
                icon.setLayoutParams(params);
                icon.setTranslationX((float)(-this.iconWidth));
                this.container.addView(icon);
            }
        } else {
            icon = this.forwardIcon;
            if (icon == null) {
                icon = new ImageView(this.container.getContext());
                this.forwardIcon = icon;
                icon.setBackgroundResource(R.drawable.web_slid_forward_icon_bg);
                icon.setImageResource(R.drawable.abc_slide_forward);
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.iconWidth, this.iconHeight);
                params.gravity = 8388629;
                Unit unit = Unit.INSTANCE;
                icon.setLayoutParams(params);
                icon.setTranslationX((float)this.iconWidth);
                this.container.addView(icon);
            }
        }

        return icon;
    }

    /**
     * Does nothing when no direction was chosen, or when the chosen icon is missing or already
     * settling. Otherwise it measures how far the icon is out, animates it back to its starting
     * offset in time proportional to that, and navigates when progress exceeds 0.8.
     */
    private final void finishSwipe() {
        if (this.swipeState != null) {
            if (Intrinsics.areEqual(this.swipeState, SwipeNavigator.SwipeState.Back.BACK)) {
                if (this.backAnimator != null) {
                    return;
                }

                ImageView icon = this.backIcon;
                if (icon == null) {
                    return;
                }

                // Example with iconWidth 100: a translation of -10 gives progress 0.9, a 180 ms
                // retract, and the back callback plus the analytics event. A translation of -50
                // gives 0.5, 100 ms and no navigation.
                float translationX = icon.getTranslationX();
                float width = (float)this.iconWidth;
                // Share of the icon that is visible, from 0 to 1
                float progress = Math.min(1.0F, Math.max(0.0F, (width - Math.abs(translationX)) / width));
                int duration = this.animDuration;
                float animTime = progress * (float)duration;
                Animator.AnimatorListener listener = (Animator.AnimatorListener)(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SwipeNavigator.setBackAnimator(SwipeNavigator.this, (ViewPropertyAnimator)null);
                    }
                });
                this.backAnimator = icon.animate().translationX((float)(-this.iconWidth)).setDuration((long)animTime).setListener(listener);
                this.backAnimator.start();
                // The callback runs right away, not when the retract animation ends.
                if (progress > 0.8F) {
                    Function0<Unit> callback = this.onSwipeBack;
                    if (callback != null) {
                        callback.invoke();
                    }

                    AnalyticsReporter.logEvent("browser_horizontal_slip");
                }
            } else if (Intrinsics.areEqual(this.swipeState, SwipeNavigator.SwipeState.Forward.FORWARD)) {
                // Same steps as the back branch, but with the forward icon, retracting to
                // +iconWidth.
                if (this.forwardAnimator != null) {
                    return;
                }

                ImageView icon = this.forwardIcon;
                if (icon == null) {
                    return;
                }

                float translationX = icon.getTranslationX();
                float progress = Math.min(1.0F, Math.max(0.0F, ((float)this.iconWidth - Math.abs(translationX)) / (float)this.iconWidth));
                int duration = this.animDuration;
                float animTime = progress * (float)duration;
                Animator.AnimatorListener listener = (Animator.AnimatorListener)(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SwipeNavigator.setForwardAnimator(SwipeNavigator.this, (ViewPropertyAnimator)null);
                    }
                });
                this.forwardAnimator = icon.animate().translationX((float)this.iconWidth).setDuration((long)animTime).setListener(listener);
                this.forwardAnimator.start();
                if (progress > 0.8F) {
                    Function0<Unit> callback = this.onSwipeForward;
                    if (callback != null) {
                        callback.invoke();
                    }

                    AnalyticsReporter.logEvent("browser_horizontal_slip");
                }
            }
        }

    }

    /**
     * The direction of the current gesture, as three single instances; each areEqual check above
     * matches exactly one of them.
     */
    private abstract static class SwipeState {
        private SwipeState() {
        }

        public SwipeState(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public static final class Back extends SwipeNavigator.SwipeState {
            public static final SwipeNavigator.SwipeState.Back BACK = new SwipeNavigator.SwipeState.Back();

            private Back() {
                super((DefaultConstructorMarker)null);
            }
        }

        public static final class Forward extends SwipeNavigator.SwipeState {
            public static final SwipeNavigator.SwipeState.Forward FORWARD = new SwipeNavigator.SwipeState.Forward();

            private Forward() {
                super((DefaultConstructorMarker)null);
            }
        }

        public static final class Idle extends SwipeNavigator.SwipeState {
            public static final SwipeNavigator.SwipeState.Idle IDLE = new SwipeNavigator.SwipeState.Idle();

            private Idle() {
                super((DefaultConstructorMarker)null);
            }
        }
    }
}
