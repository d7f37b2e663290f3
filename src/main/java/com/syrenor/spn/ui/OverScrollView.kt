/*
 * A FrameLayout that scrolls one child vertically, lets it be dragged or flung past the top and
 * bottom edges with growing resistance, and then animates it back into range. Touch events go
 * first through onInterceptTouchEvent, which claims the gesture once the finger moves past the
 * touch slop. onTouchEvent then turns drags into scrollBy calls and, on release, either snaps
 * back, starts a fling or does nothing. A single OverScroller is shared by all animations, and
 * scrollState tells computeScroll which one is running; a fling that crosses an edge becomes a
 * short overscroll, which then snaps back. The child is measured with unbounded height, and
 * scrollRange is how far it overhangs the view.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.OverScroller
import com.syrenor.util.DisplayUtils
import free.speedvpn.video.downloader.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 *Demo
 *
 * <com.syrenor.spn.ui.OverScrollView
<LinearLayout
android:layout_width="match_parent"
android:layout_height="match_parent"
android:orientation="vertical">

<Button
android:id="@+id/btn1"
android:padding="0dp"
android:layout_width="match_parent"
android:layout_height="400dp"
android:background="#ff2f34"
android:gravity="center"
android:text="上方view，用于布局不能滑动的view"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />

<Button
android:layout_width="match_parent"
android:layout_height="60dp"
android:background="@color/black"
android:gravity="center"
android:text="测试文字"
android:textColor="@color/white" />
</LinearLayout>
</com.syrenor.spn.ui.OverScrollView>
 */
class OverScrollView : FrameLayout {

    /**
     * Gesture and animation phases: Idle has nothing active, Touch has a finger down within the
     * slop, Drag moves content with the finger, Fling, Over and Adjust mean the scroller is
     * running a free fling, a push past an edge, or a return to the nearest edge.
     */
    enum class ScrollState {

        Idle,

        Touch,

        Drag,

        Fling,

        Over,

        Adjust

    }

    private var lastTouchY = 0f
    private var lastTouchX = 0f
    /**
     * Created lazily, cleared on every intercept call and touch-down, and recycled and set to null
     * on up or cancel.
     */
    private var mVelocityTracker: VelocityTracker? = null
    /**
     * Milliseconds for snap-back animations; startOverScroll uses half of it.
     */
    private var animDuration = 400
    /**
     * Shared by fling, overscroll and snap-back, so starting one animation replaces whatever the
     * scroller was doing.
     */
    private var scroller: OverScroller

    /**
     * Replaced by the system maximum in the constructor; also the divisor that turns a fling speed
     * into an overscroll fraction in startOverScroll.
     */
    private var maxFlingVelocity = 3000
    /**
     * -1 means no pointer is being tracked.
     */
    private var mActivePointerId = -1

    /**
     * 是否显示下阴影
     */
    private var showDownShadow = false

    /**
     * Decoded on the first draw that needs it and recycled once the shadow is switched off.
     */
    private var shadowBitmap: Bitmap? = null

    private val shadowHeight = DisplayUtils.dpToPx(context, 6f)


    private val shadowRect = Rect()

    /**
     * A factor of 2 gives 1 - (1 - t)^4, which stays near 1 for most of the range and drops
     * steeply as t approaches 0; applyEdgeResistance uses it.
     */
    private val interpolator = DecelerateInterpolator(2f)

    /**
     * Farthest the content can be pulled beyond either edge, in pixels; 0 turns edge resistance
     * off.
     */
    private var maxOverScrollY = DisplayUtils.dpToPx(context, 150f)




    private var scrollState = ScrollState.Idle



    /**
     * When true, onMeasure stretches a child shorter than the view to fill it; layout is requested
     * only when the value actually changes.
     */
    var fillViewport = false
        set(value){
            if (field != value){
                field = value
                requestLayout()
            }
        }

    /**
     * Receives the new scrollY on every scroll change, including negative values and values past
     * scrollRange during overscroll.
     */
    var scrollCallback: ((Int) -> Unit)? = null

    private var mTouchSlop: Int = 0
    private var minFlingVelocity: Int = 0

    /**
     * Position where the current gesture or newest pointer went down; downY is what the touch slop
     * is measured against.
     */
    private var downX = 0f
    private var downY = 0f

    /**
     * Negative input is clamped to 0, so setting -10 stores 0 and disables resistance.
     */
    var userMaxOverScrollY: Int
        get() = maxOverScrollY
        set(value) {
            maxOverScrollY = value.coerceAtLeast(0)
        }

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        isClickable = true
        scroller = OverScroller(context)
        mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
        maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity
        minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity

        // The indices 0, 1 and 2 must follow the attribute order in
        // R.styleable.OverScrollView.
        val attrArray = context.obtainStyledAttributes(attrs, R.styleable.OverScrollView)
        showDownShadow = attrArray.getBoolean(2, false)
        // Goes through the clamping setter; defaults to 150dp when the attribute is absent.
        userMaxOverScrollY = attrArray.getDimensionPixelSize(
            1,
            DisplayUtils.dpToPx(context, 150f)
        )
        fillViewport = attrArray.getBoolean(0, false)
        // The TypedArray must be recycled after the last read.
        attrArray.recycle()

    }

    /**
     * No invalidate here, so the change shows on the next redraw.
     */
    fun setShowDownShadow(showDownShadow: Boolean) {
        this.showDownShadow = showDownShadow
    }

    /**
     * Every addView overload refuses a second child, because measurement and scrollRange only look
     * at getChildAt(0).
     */
    override fun addView(child: View) {
        if (childCount > 0){
            throw IllegalStateException("ScrollView can host only one direct child")
        }
        super.addView(child)
    }

    override fun addView(child: View, index: Int) {
        if (childCount > 0){
            throw IllegalStateException("ScrollView can host only one direct child")
        }
        super.addView(child, index)
    }

    override fun addView(child: View, params: ViewGroup.LayoutParams) {
        if (childCount > 0){
            throw IllegalStateException("ScrollView can host only one direct child")
        }
        super.addView(child, params)
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        if (childCount > 0){
            throw IllegalStateException("ScrollView can host only one direct child")
        }
        super.addView(child, index, params)
    }

    /**
     * The normal measure pass first measures the child with unbounded height through the overrides
     * below; this pass only enlarges a short child. Example: view 800px, no padding, margins 10
     * and 10 give height 780, so a 500px child is re-measured to exactly 780 and scrollRange
     * becomes 780 + 20 - 800 = 0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (!fillViewport){
            return
        }
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // With unbounded height there is no viewport size to fill.
        if (heightMode == MeasureSpec.UNSPECIFIED){
            return
        }

        if (childCount > 0){
            val child = getChildAt(0)
            // The cast assumes FrameLayout params, which is what this layout generates for its
            // children.
            val lp = child.layoutParams as LayoutParams
            val childHeight = child.measuredHeight
            val height = measuredHeight - paddingTop - paddingBottom - lp.topMargin - lp.bottomMargin
            if (childHeight < height){
                val widthPadding = paddingLeft + paddingRight + lp.leftMargin + lp.rightMargin
                val childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, widthPadding, lp.width)
                val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
            }
        }
    }

    /**
     * Width follows the parent spec minus padding, while height is UNSPECIFIED, so the child can
     * grow as tall as its content.
     */
    override fun measureChild(child: View, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        val lp = child.layoutParams

        val childWidthMeasureSpec =
            getChildMeasureSpec(parentWidthMeasureSpec, paddingLeft + paddingRight, lp.width)

        val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            0, MeasureSpec.UNSPECIFIED
        )

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
    }

    /**
     * Same as measureChild but also subtracts horizontal margins and widthUsed from the width;
     * height stays unconstrained.
     */
    override fun measureChildWithMargins(
        child: View, parentWidthMeasureSpec: Int,
        widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int
    ) {
        val lp = child.layoutParams as MarginLayoutParams

        val childWidthMeasureSpec = getChildMeasureSpec(
            parentWidthMeasureSpec,
            paddingLeft + paddingRight + lp.leftMargin + lp.rightMargin + widthUsed, lp.width)
        val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            lp.topMargin + lp.bottomMargin,
            MeasureSpec.UNSPECIFIED)

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
    }



    /**
     * Returning true steals the rest of the gesture from the child. A touch-down during a fling or
     * snap-back stops the scroller and goes straight to Drag, so the content is caught under the
     * finger. A touch-down while idle only records the start point.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.actionMasked
        // Runs on every event, so the tracker here holds at most the current event.
        resetVelocityTracker()
        val y = ev.y
        when(action){
            MotionEvent.ACTION_DOWN ->{
                stopAnimation()
                mActivePointerId = ev.getPointerId(ev.actionIndex)
                mVelocityTracker?.addMovement(ev)
                lastTouchY = y
                downY = y
                scrollState = if (scrollState == ScrollState.Idle || scrollState == ScrollState.Touch){
                    ScrollState.Touch
                }else{
                    ScrollState.Drag
                }
            }

            MotionEvent.ACTION_MOVE ->{
                // Distance is measured from the touch-down point, not from the previous event, and
                // uses >= where onTouchEvent uses >.
                if (abs((downY - y).toInt())>= mTouchSlop) {
                    mVelocityTracker?.addMovement(ev)
                    scrollState = ScrollState.Drag
                }
                lastTouchY = y
            }

            MotionEvent.ACTION_POINTER_UP ->{
                val actionIndex = ev.actionIndex
                val pointerId = ev.getPointerId(actionIndex)
                if (pointerId == mActivePointerId){
                    // When the lifted pointer is index 0, pointer 1 takes over, otherwise pointer
                    // 0 does.
                    val newPointerIndex = if (actionIndex == 0) 1 else 0
                    lastTouchY = ev.getY(newPointerIndex)
                    mActivePointerId = ev.getPointerId(newPointerIndex)

                }

            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL ->{
                mActivePointerId = -1
                recycleVelocityTracker()
                scrollState = ScrollState.Idle
            }

        }

        // Intercept only in states other than Idle and Touch.
        return !(scrollState == ScrollState.Idle || scrollState == ScrollState.Touch)
    }

    /**
     * Always returns true, so this view stays the target for the whole gesture even when nothing
     * scrolls.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        obtainVelocityTracker()
        mVelocityTracker?.addMovement(event)
        val action = event.actionMasked
        when(action){
            MotionEvent.ACTION_DOWN ->{
                resetVelocityTracker()
                mActivePointerId = event.getPointerId(event.actionIndex)
                lastTouchY = event.getY(event.actionIndex)
                lastTouchX = event.getX(event.actionIndex)
                downX = lastTouchX
                downY = lastTouchY
                stopAnimation()
                scrollState = if (scrollState == ScrollState.Idle || scrollState == ScrollState.Touch){
                    ScrollState.Touch
                }else{
                    ScrollState.Drag
                }
            }

            MotionEvent.ACTION_MOVE ->{
                val y: Float
                val x: Float
                // When the active pointer id is not in the event (for example -1), the first
                // pointer's coordinates are used.
                if (event.findPointerIndex(mActivePointerId) < 0){
                    y = event.y
                    x = event.x
                }else{
                    y = event.getY(event.findPointerIndex(mActivePointerId))
                    x = event.getX(event.findPointerIndex(mActivePointerId))
                }
                if (scrollState == ScrollState.Touch && abs((downY - y).toInt()) > mTouchSlop){
                    scrollState = ScrollState.Drag
                }

                if (scrollState == ScrollState.Drag){
                    // Positive when the finger moves up, which raises scrollY; lastTouchY 300 and
                    // y 280 give deltaY 20.
                    var deltaY = (lastTouchY - y).toInt()
                    if (deltaY < 0){
                        // Example: scrollY 30 and deltaY -50 first scroll by -30 to reach 0; the
                        // remaining -20 meets resistance at depth 0, where the factor is 1, so it
                        // passes in full.
                        if (scrollY > 0 && scrollY + deltaY < 0){
                            // scroll to the top edge first, the rest is applied with resistance
                            val consumed = 0 - scrollY
                            scrollBy(scrollX, consumed)
                            deltaY -= consumed
                        }
                        deltaY = applyEdgeResistance(deltaY)
                        scrollBy(scrollX, deltaY)

                    }else if (deltaY > 0){
                        // Same split at the bottom: only the part beyond scrollRange is damped.
                        if (scrollY < scrollRange && scrollY + deltaY > scrollRange){
                            // scroll to the bottom edge first, the rest is applied with resistance
                            val consumed = scrollRange - scrollY
                            scrollBy(scrollX, consumed)
                            deltaY -= consumed
                        }
                        deltaY = applyEdgeResistance(deltaY)
                        scrollBy(scrollX, deltaY)
                    }
                    postInvalidate()
                }

                lastTouchY = y
                lastTouchX = x
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL ->{
                if (scrollState == ScrollState.Drag){
                    // Pixels per second, capped at maxFlingVelocity; positive velocityY means the
                    // finger moves down, toward the top edge.
                    mVelocityTracker?.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                    val velocityY = (mVelocityTracker?.yVelocity ?: 0).toInt()
                    // Released above the top while still pulling down: animate straight back to 0.
                    if (scrollY < 0 && velocityY > 0){
                        scroller.startScroll(scrollX, scrollY, 0, 0 - scrollY, animDuration)
                        scrollState = ScrollState.Adjust
                        postInvalidate()
                    }else if (scrollY > scrollRange && velocityY < 0){
                        scroller.startScroll(scrollX, scrollY, 0, scrollRange - scrollY, animDuration)
                        scrollState = ScrollState.Adjust
                        postInvalidate()
                    }else{
                        if (abs(velocityY) > minFlingVelocity){
                            // Y limits are unbounded and over-distances are 0, so the scroller
                            // does not clamp; edges are handled in computeScroll.
                            scroller.fling(scrollX, scrollY, 0, -velocityY, 0, 0, Int.MIN_VALUE, Int.MAX_VALUE, 0, 0)
                            // A fling out of an overscroll that would still end beyond the edge is
                            // dropped in favour of snapping back.
                            if (scroller.finalY < 0 && velocityY < 0){
                                scroller.abortAnimation()
                                snapBack()
                            }else if (scroller.finalY > scrollRange && velocityY > 0){
                                scroller.abortAnimation()
                                snapBack()
                            }else{
                                scrollState = ScrollState.Fling
                                postInvalidate()
                            }
                        }else{
                            // Slow release; snapBack only starts an animation when the content is
                            // out of range.
                            snapBack()
                        }
                    }
                }
                // Runs on every up or cancel, whether or not a drag took place.
                recycleVelocityTracker()
            }

            // The newest finger becomes the active pointer and the reference point, so the next
            // move produces no jump.
            MotionEvent.ACTION_POINTER_DOWN ->{
                val actionIndex = event.actionIndex
                mActivePointerId = event.getPointerId(actionIndex)
                lastTouchY = event.getY(actionIndex)
                lastTouchX = event.getX(actionIndex)
                downX = lastTouchX
                downY = lastTouchY


            }

            MotionEvent.ACTION_POINTER_UP -> {
                val actionIndex = event.actionIndex
                val pointerId = event.getPointerId(actionIndex)
                if (pointerId == mActivePointerId){
                    val newPointerIndex = if (actionIndex == 0) 1 else 0
                    lastTouchY = event.getY(newPointerIndex)
                    lastTouchX = event.getX(newPointerIndex)
                    mActivePointerId = event.getPointerId(newPointerIndex)
                }
            }

        }

        return true
    }

    /**
     * Called during drawing; each postInvalidate asks for another frame, which keeps the animation
     * running until the scroller finishes.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()){
            if (scrollState == ScrollState.Fling){
                // The fling has crossed the top while moving upward, so it is converted into an
                // overscroll of limited depth.
                if (scroller.currY < 0 && scroller.startY > scroller.currY){
                    scroller.abortAnimation()
                    startOverScroll(scroller.currVelocity)
                }else if (scroller.currY > scrollRange && scroller.startY < scroller.currY){
                    scroller.abortAnimation()
                    startOverScroll(-scroller.currVelocity)
                }else{
                    scrollTo(scroller.currX, scroller.currY)
                }
                postInvalidate()
            }else if (scrollState == ScrollState.Adjust){
                scrollTo(scroller.currX, scroller.currY)
                postInvalidate()
            }else if (scrollState == ScrollState.Over){
                scrollTo(scroller.currX, scroller.currY)
                postInvalidate()
            }
        }else{
            // A finished fling or snap-back ends the gesture, while a finished overscroll starts
            // the return to the edge.
            if (scrollState == ScrollState.Fling || scrollState == ScrollState.Adjust){
                scrollState = ScrollState.Idle
            }else if (scrollState == ScrollState.Over){
                snapBack()
            }
        }
    }


    /**
     * Depth is maxOverScrollY scaled by speed over maxFlingVelocity, capped so the total
     * overscroll stays within maxOverScrollY. Example: maxOverScrollY 450, velocity 1500, max 3000
     * give t 0.5 and 225px; at scrollY -10 the cap is 440, so the scroll ends at -235 after 200ms.
     * A zero velocity starts nothing.
     */
    private fun startOverScroll(velocity: Float){
        if (velocity > 0){
            val t = (abs(velocity) / maxFlingVelocity).toFloat()
            val dt = animDuration / 2
            val dy = minOf(maxOverScrollY + scrollY, (maxOverScrollY * t).toInt())
            scroller.startScroll(scrollX, scrollY, 0, -dy, dt)
            scrollState = ScrollState.Over
        }else if (velocity < 0){
            val t = (abs(velocity) / maxFlingVelocity).toFloat()
            val dt = animDuration / 2
            val dy = minOf(maxOverScrollY + scrollRange - scrollY, (maxOverScrollY * t).toInt())
            scroller.startScroll(scrollX, scrollY, 0, dy, dt)
            scrollState = ScrollState.Over
        }
    }

    /**
     * Animates to the nearest edge when out of range, otherwise leaves the state unchanged.
     */
    private fun snapBack(){
        if (scrollY < 0){
            scroller.startScroll(scrollX, scrollY, 0, 0 - scrollY, animDuration)
            scrollState = ScrollState.Adjust
            postInvalidate()
        }else if (scrollY > scrollRange){
            scroller.startScroll(scrollX, scrollY, 0, scrollRange - scrollY, animDuration)
            scrollState = ScrollState.Adjust
            postInvalidate()
        }
    }

    /**
     * Child height plus vertical margins minus the inner height, never below 0; a 2000px child in
     * an 800px view without padding or margins gives 1200.
     */
    private val scrollRange: Int
        get() {
            var scrollRange = 0
            if (childCount > 0) {
                val child = getChildAt(0)
                val lp = child.layoutParams as LayoutParams

                scrollRange =
                    max(0, child.height + lp.topMargin
                            + lp.bottomMargin - (height - paddingTop - paddingBottom))
            }
            return scrollRange
        }

    /**
     * Scales a drag step by a factor that is 1 at the edge and falls to 0 at maxOverScrollY beyond
     * it; steps back toward the content pass unchanged. Example: maxOverScrollY 450, scrollY -225,
     * dy -20 give ratio 0.5, factor 1 - 0.5^4 = 0.9375, and -18.75 truncated to -18. At a depth of
     * 450 the factor is 0, so further dragging has no effect.
     */
    private fun applyEdgeResistance(dy: Int): Int {
        if (maxOverScrollY == 0){
            return dy
        }
        if (scrollY <= 0){
            return if (dy < 0) {
                val t = 1f - max(0f, min(1f, (0 - scrollY).toFloat() / maxOverScrollY.toFloat()))
                val f = interpolator.getInterpolation(t)
                (dy * f).toInt()
            }else{
                dy
            }
        }else if (scrollY >= scrollRange && dy > 0){
            val t = 1f - max(0f, min(1f, (scrollY - scrollRange).toFloat() / maxOverScrollY.toFloat()))
            val f = interpolator.getInterpolation(t)
            return (dy * f).toInt()
        }
        return dy
    }

    private fun stopAnimation(){
        if (!scroller.isFinished){
            scroller.abortAnimation()
        }
    }

    /**
     * Clears the movement history when the tracker already exists instead of creating a new one.
     */
    private fun resetVelocityTracker(){
        if (mVelocityTracker == null){
            mVelocityTracker = VelocityTracker.obtain()
        }else{
            mVelocityTracker?.clear()
        }
    }

    private fun obtainVelocityTracker(){
        if (mVelocityTracker == null){
            mVelocityTracker = VelocityTracker.obtain()
        }
    }

    private fun recycleVelocityTracker(){
        mVelocityTracker?.recycle()
        mVelocityTracker = null
    }

    /**
     * Can return null if the resource cannot be decoded; dispatchDraw then skips the shadow.
     */
    private fun loadShadowBitmap(): Bitmap?{
        return BitmapFactory.decodeResource(context.resources, R.drawable.abc_title_shadow_d)
    }

    /**
     * Drawn after the children in scrolled coordinates, so a rect starting at scrollY lies at the
     * top of the visible area; the bitmap is stretched to the full width and shadowHeight.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (showDownShadow) {
            if (scrollY > 0) {
                val downShadowBitmap = shadowBitmap ?: loadShadowBitmap()?.also { shadowBitmap = it }
                if (downShadowBitmap != null){
                    shadowRect.set(0, scrollY, width, scrollY + shadowHeight)
                    canvas.drawBitmap(downShadowBitmap, null, shadowRect, null)
                }
            }
        }else{
            shadowBitmap?.recycle()
            shadowBitmap = null
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Forwards only the new vertical offset.
        scrollCallback?.invoke(t)
    }
}
