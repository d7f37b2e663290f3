/*
 * Renders a vertical stack of tab snapshot cards and lets the user scroll the stack, swipe a card
 * away, tap a card, or tap its close button. Each TabItem holds a normalized position.
 * layoutTabsFrom anchors one tab and places the rest by stepSize, and setFullViewPort or
 * setHalfViewPort turn positions into on-screen viewports and bitmap source rectangles through an
 * accelerating curve. onTouchEvent feeds drags straight into that layout, hands vertical flings to
 * an OverScroller that onDraw polls each frame, and starts ValueAnimators for swipes, removals and
 * full-screen transitions, all guarded by the shared isAnimating flag. Layout does nothing until
 * onSizeChanged has set headerHeight, and every tab needs a bitmap before it is laid out or drawn.
 */
package com.syrenor.spn.tab

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.OverScroller
import com.syrenor.util.DisplayUtils
import free.speedvpn.video.downloader.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * tabs is created in init and not reassigned anywhere in this class, which the many !! accesses on
 * it depend on.
 */
class TabSwitcherView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {
    private var accelDecelInterpolator: AccelerateDecelerateInterpolator? = null
    private var accelInterpolator: AccelerateInterpolator? = null
    /**
     * Index of the tab being swiped or closed; -1 when no such gesture is active, and reset to -1
     * whenever the pointer lifts.
     */
    private var activeTabIndex = -1
    private var bottomMenuHeight = 0
    private var closeIcon: Drawable? = null
    /**
     * Pixel y of the first tab's top beyond which a downward drag meets resistance. With several
     * tabs it is 2.5 header heights; with one tab it is the y of position 0.32.
     */
    private var collapseThreshold = 0f
    private var contentWidth = 0
    private var cornerRadius = 0
    private var decelerateInterpolator: DecelerateInterpolator? = null
    private var defaultIcon: Drawable? = null
    private var downX = 0f
    private var downY = 0f
    private var dragDirection: DragDirection? = null
    private lateinit var drawViewport: RectF
    private var easeInterpolator: AccelerateInterpolator? = null
    /**
     * Pixel y of the last tab's top above which an upward drag meets resistance.
     */
    private var expandThreshold = 0f
    /**
     * Overscroll allowance in position units handed to fling. flingFactorUp is used when the y
     * velocity is positive (finger moving down), flingFactorDown otherwise.
     */
    private var flingFactorDown = 0f
    private var flingFactorUp = 0f
    private var flingInterpolator: AccelerateInterpolator? = null
    /**
     * Pixel distances over which drag resistance grows from none to a full stop: above the first
     * tab's threshold (Top) and below the last tab's threshold (Bottom).
     */
    private var flingRangeBottom = 0f
    private var flingRangeTop = 0f
    /**
     * Converts a position fraction into OverScroller integer units. init replaces it with 1500
     * times the display density, so position 0.5 on a density-3 screen is 2250 units.
     */
    private var flingScale = 5000f
    private var headerHeight = 0
    private var horizontalPadding = 0
    /**
     * Exponent factor of easeInterpolator; accelInterpolator uses 0.25 divided by it so that the
     * two curves invert each other (see init).
     */
    private var interpolatorFactor = 0f
    /**
     * Set in animator start callbacks and cleared at their end. While true, touches are declined
     * and new animations, adds and clears are refused.
     */
    private var isAnimating = false
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * lowerBound and upperBound are the allowed range of the first tab's position, used as fling
     * limits and by scrollDirection.
     */
    private var lowerBound = 0f
    /**
     * Pointer id whose coordinates drive the drag; -1 before the first touch.
     */
    private var mActivePointerId = -1
    /**
     * mRect, mRectF and mSnapshotRectF are scratch rectangles reused by drawing and hit testing,
     * so their contents do not survive across those calls.
     */
    private lateinit var mRect: Rect
    private lateinit var mRectF: RectF
    private lateinit var mSnapshotRectF: RectF
    private var mTouchSlop = 0
    private var mVelocityTracker: VelocityTracker? = null
    private var maxFlingVelocity = 3000
    private var minFlingVelocity = 3000
    /**
     * View width divided by (height minus bottom menu bar); a snapshot's visible height is capped
     * at its bitmap width divided by this.
     */
    private var scaleRatio = 0f
    private var scroller: OverScroller? = null
    private var shadowDrawable: Drawable? = null
    /**
     * Horizontal inset of the snapshot, scaled by the tab's alpha, and extra downward reach of the
     * shadow.
     */
    private var shadowInset = 0
    private var shadowPaddingH = 0
    private var shadowPaddingV = 0
    private var tabActionListener: TabActionListener? = null
    private var tabAreaHeight = 0
    /**
     * Header strip background with only the top corners rounded, shared by all tabs.
     */
    private var tabBackground: GradientDrawable? = null
    private var tabPath: Path? = null
    /**
     * List order is stacking order: later tabs sit further down and are drawn over earlier ones.
     */
    private var tabs: MutableList<TabItem>? = null
    /**
     * Default stepSize between consecutive tabs, in position units.
     */
    private var tabSpacing = 0f
    private var textPaint = Paint()
    private var titleLeftInset = 0
    private var titleRightInset = 0
    /**
     * Last tab drawn in the latest onDraw pass whose position was in (0, 0.5]; vertical drags move
     * the stack relative to it. It keeps its old value when no tab qualifies.
     */
    private var topTab: TabItem? = null
    /**
     * Upper limit of the first tab's position; see lowerBound.
     */
    private var upperBound = 0f
    private var urlBarHeight = 0
    private var viewHeight = 0
    private var viewWidth = 0

    /**
     * Host callbacks. onTransitionStart, onTransitionProgress and onTabBitmapRequested are called
     * directly from animator or draw code, while onTransitionEnd, onTabRemoved, onTabClicked and
     * onAllTabsClosed are posted to the view's message queue.
     */
    interface TabActionListener {
        fun onTransitionProgress(progress: Float)
        fun onTransitionStart(state: Boolean)
        fun onTransitionEnd(state: Boolean)
        fun onTabRemoved(position: Int)
        fun onTabClicked(position: Int)
        fun onAllTabsClosed()
        fun onTabBitmapRequested(key: String?, position: Int)
    }

    /**
     * Per-card state. position is a fraction of the tab area mapped to a top y by easeFraction;
     * stepSize is the distance in position units to the next tab; swipeOffset is a horizontal
     * pixel shift; alpha (0 to 1) fades the header and scales the snapshot inset.
     */
    class TabItem {
        var alpha = 0f
        /**
         * animDelta and anchorPosition hold the target shift and the start position used by
         * settleTabPositions.
         */
        var animDelta = 0f
        var anchorPosition = 0f
        var bitmap: Bitmap? = null
        /**
         * Region of bitmap that holds the page; source rectangles start at its top.
         */
        val bitmapRange = Rect()
        /**
         * cached and requested together make onDraw ask the listener for a snapshot once after
         * each setLoadedBitmap.
         */
        var cached = false
            private set
        var darkTitle = false
        var key: String = ""
        var overlayBitmap: Bitmap? = null
        /**
         * Placeholder tabs share the bitmap from setPlaceholderBitmap and request snapshots with
         * TabSwitchLayout.getTabKey instead of their own key.
         */
        var placeholder = true
        var position = 0f
        var requested = false
        /**
         * Bitmap region drawn into viewport; both are recomputed by the viewport methods and by
         * animateTab.
         */
        var sourceRect = Rect()
            private set
        var stepSize = 0f
        var swipeOffset = 0f
        var title: String = ""
        var viewport = RectF()
            private set

        /**
         * Marks the bitmap as loaded and re-arms the one-time snapshot request in onDraw.
         */
        fun setLoadedBitmap(newBitmap: Bitmap) {
            bitmap = newBitmap
            cached = true
            requested = false
        }

        fun setBitmapRange(rect: Rect) {
            bitmapRange.set(rect)
        }
    }

    private enum class DragDirection {
        horizontal, vertical
    }

    init {
        init()
    }

    fun setTabActionListener(tabAction: TabActionListener) {
        tabActionListener = tabAction
    }

    /**
     * Outline color for the snapshot border, a fixed translucent ARGB value.
     */
    private fun getLineBgColor(): Int {
        val color = Color.parseColor("#1a000000")
        return color
    }

    /**
     * Must run before any layout or draw, since the lateinit rectangles and the !! interpolators
     * are created here. easeInterpolator with factor 1.6 computes t^3.2 and accelInterpolator with
     * 0.25 / 1.6 computes t^0.3125; because 3.2 × 0.3125 = 1, the second undoes the first, mapping
     * a pixel offset back to a position.
     */
    private fun init() {
        setClickable(true)
        setLongClickable(true)
        scroller = OverScroller(context)
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop()
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity()
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity()
        tabPath = Path()
        urlBarHeight = getResources().getDimensionPixelSize(R.dimen.url_bar_height)
        defaultIcon = getResources().getDrawable(R.drawable.abc_lable_default_d)
        closeIcon = getResources().getDrawable(R.drawable.abc_lable_close_d)
        shadowDrawable = getResources().getDrawable(R.drawable.abc_label_shadow_d)
        tabBackground = GradientDrawable()
        shadowInset = DisplayUtils.dpToPx(context, 4f)
        cornerRadius = DisplayUtils.dpToPx(context, 4f)
        // Radii as x/y pairs: top-left and top-right rounded, bottom corners square.
        val radii = floatArrayOf(
            cornerRadius.toFloat(), cornerRadius.toFloat(),
            cornerRadius.toFloat(), cornerRadius.toFloat(),
            0f, 0f, 0f, 0f
        )
        tabBackground!!.setCornerRadii(radii)
        shadowPaddingV = DisplayUtils.dpToPx(context, 10f)
        shadowPaddingH = DisplayUtils.dpToPx(context, 10f)
        titleLeftInset = DisplayUtils.dpToPx(context, 43f)
        titleRightInset = DisplayUtils.dpToPx(context, 44f)
        bottomMenuHeight = getResources().getDimensionPixelSize(R.dimen.bottom_menu_bar_height)
        flingScale = 1500 * DisplayUtils.getDensity(context)
        drawViewport = RectF()
        mRectF = RectF()
        mRect = Rect()
        mSnapshotRectF = RectF()
        textPaint.setAntiAlias(true)
        textPaint.setTextSize(DisplayUtils.dpToPx(context, 15f).toFloat())
        textPaint.setTextAlign(Paint.Align.LEFT)
        tabSpacing = 0.26f
        interpolatorFactor = 1.6f
        easeInterpolator = AccelerateInterpolator(interpolatorFactor)
        accelInterpolator = AccelerateInterpolator(0.25f / interpolatorFactor)
        accelDecelInterpolator = AccelerateDecelerateInterpolator()
        decelerateInterpolator = DecelerateInterpolator()
        flingInterpolator = AccelerateInterpolator()
        tabs = ArrayList<TabItem>()
        setBackgroundColor(getResources().getColor(R.color.transparent))
        tabBackground!!.setColor(Color.parseColor("#ffffff"))
    }

    /**
     * Derives fling and resistance limits from header height and tab count. Returns early until
     * onSizeChanged has run or while the list is empty, leaving earlier values in place.
     */
    private fun computeTabLayout() {
        if (headerHeight == 0 || tabs!!.size == 0) return
        // One tab: both bounds are 0.32, so any first-tab position other than 0.32 counts as
        // outside the range.
        if (tabs!!.size == 1) {
            flingRangeTop = headerHeight * 0.25f
            flingRangeBottom = headerHeight * 0.25f
            upperBound = 0.32f
            lowerBound = 0.32f
            collapseThreshold = headerHeight + tabAreaHeight * easeFraction(0.32f)
            expandThreshold = collapseThreshold
            flingFactorUp = 0.14f
            flingFactorDown = 0.14f
        } else {
            // Several tabs, example with height 1600 (header 100, area 1500): upperBound is the
            // position whose top is at 250 px, (250 − 100) / 1500 = 0.1 and 0.1^0.3125 ≈ 0.487.
            // lowerBound starts at 40 / 1500 → ≈ 0.322 and subtracts tabSpacing per extra tab, so
            // with three tabs it is ≈ −0.198, letting the last tab rise to about 0.322.
            flingRangeTop = headerHeight * 1.5f
            flingRangeBottom = headerHeight * 0.25f
            collapseThreshold = headerHeight * 2.5f
            expandThreshold = headerHeight * 1.4f
            upperBound = accelInterpolator!!.getInterpolation(clampFraction((collapseThreshold - headerHeight) / tabAreaHeight))
            lowerBound = accelInterpolator!!.getInterpolation(clampFraction((expandThreshold - headerHeight) / tabAreaHeight)) - tabSpacing * (tabs!!.size - 1)
            flingFactorUp = 0.25f
            flingFactorDown = 0.14f
        }
    }

    /**
     * Draws each visible tab as shadow, snapshot, outline and header in list order, then advances
     * any running fling.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (i in 0..<tabs!!.size) {
            val tab = tabs!![i]
            // Skips cards with zero height and cards whose top is at or below the view bottom.
            if (tab.viewport.height() == 0f || tab.viewport.top >= viewHeight) continue
            // When several tabs qualify, the last one drawn becomes topTab.
            if (tab.position > 0f && tab.position <= 0.5f) {
                topTab = tab
            }
            // The swipe shift applies only to drawing; the stored viewport stays unshifted, and
            // hit tests use that.
            mRectF.set(tab.viewport)
            mRectF.left += tab.swipeOffset
            mRectF.right += tab.swipeOffset
            drawTabShadow(canvas, mRectF)
            // drawTabShadow overwrites mRect, so the source rectangle is copied into it only after
            // the shadow is drawn.
            mSnapshotRectF.set(mRectF)
            mRect.set(tab.sourceRect)
            // Opaque cards are inset by shadowInset on each side; during a full-view transition
            // the inset shrinks with alpha.
            mSnapshotRectF.left = mSnapshotRectF.left + shadowInset * tab.alpha
            mSnapshotRectF.right = mSnapshotRectF.right - shadowInset * tab.alpha
            // Ask the listener only once per tab for a new snapshot
            if (tab.cached && !tab.requested && tabActionListener != null) {
                tab.requested = true
                // Placeholder tabs ask with the shared key, others with their own key; i is the
                // current list index.
                tabActionListener!!.onTabBitmapRequested(
                    if (tab.placeholder) TabSwitchLayout.getTabKey() else tab.key, i
                )
            }
            // Requires a non-null bitmap on every drawn tab.
            canvas.drawBitmap(tab.bitmap!!, mRect, mSnapshotRectF, null)
            // Once the header is opaque, the outline starts below it. Header height is
            // urlBarHeight scaled by card width over view width, and the top is clamped so it
            // cannot pass the bottom.
            if (tab.alpha == 1.0f) {
                mSnapshotRectF.top += mRectF.width() / viewWidth * urlBarHeight
                mSnapshotRectF.top = min(mSnapshotRectF.bottom, mSnapshotRectF.top)
            }
            // textPaint is shared with title drawing, which switches it back to FILL.
            textPaint.setColor(getLineBgColor())
            textPaint.setStyle(Paint.Style.STROKE)
            textPaint.setStrokeWidth(1f)
            canvas.drawRect(mSnapshotRectF, textPaint)
            drawViewport.set(mRectF)
            drawTab(canvas, drawViewport, tab)
        }
        // While a fling runs, its current value divided by flingScale becomes the first tab's
        // position, and postInvalidate schedules the next frame, so the fling only advances while
        // the view keeps drawing.
        if (scroller!!.computeScrollOffset()) {
            layoutTabsFrom(0, scroller!!.getCurrY() / flingScale)
            postInvalidate()
        }
    }

    /**
     * Stretches the shadow 10dp beyond the card on every side plus shadowInset further at the
     * bottom; overwrites mRect.
     */
    private fun drawTabShadow(canvas: Canvas, viewport: RectF) {
        val horizontalPadding = shadowPaddingH.toFloat()
        val verticalPadding = shadowPaddingV.toFloat()
        mRect.set(
            (viewport.left - horizontalPadding).roundToInt(),
            (viewport.top - verticalPadding).roundToInt(),
            (viewport.right + horizontalPadding).roundToInt(),
            (viewport.bottom + verticalPadding + shadowInset).roundToInt()
        )
        shadowDrawable!!.setBounds(mRect)
        shadowDrawable!!.draw(canvas)
    }

    /**
     * Draws the header strip at the card top: background, favicon, close icon and title, all faded
     * by tab.alpha. Drawing happens in unscaled url bar coordinates (viewWidth by urlBarHeight)
     * under a canvas scale, so the header shrinks with the card. Example: viewWidth 1080 and a 990
     * px card give a scale of about 0.917, so a 150 px url bar becomes about 137.5 px tall.
     */
    private fun drawTab(canvas: Canvas, viewport: RectF, tab: TabItem) {
        // defaultIcon must be a BitmapDrawable; a recycled overlay falls back to it.
        var favicon = (defaultIcon as BitmapDrawable).bitmap
        var customFavicon = tab.overlayBitmap
        if (customFavicon != null && customFavicon.isRecycled) customFavicon = null
        if (customFavicon != null) favicon = customFavicon
        // mSnapshotRectF becomes the scaled header rectangle and mRectF the unscaled one; both
        // scratch rectangles are overwritten here.
        mSnapshotRectF.set(viewport)
        mSnapshotRectF.bottom = mSnapshotRectF.top + (viewport.width() / viewWidth) * urlBarHeight
        mRectF.set(0f, 0f, viewWidth.toFloat(), urlBarHeight.toFloat())
        canvas.save()
        canvas.translate(viewport.left, viewport.top)
        // Draw the header in url bar coordinates, scaled down to the tab card
        canvas.scale(
            mSnapshotRectF.width() / mRectF.width(),
            mSnapshotRectF.height() / mRectF.height()
        )
        mRect.left = Math.round(mRectF.left)
        mRect.top = Math.round(mRectF.top)
        mRect.right = Math.round(mRectF.right)
        mRect.bottom = Math.round(mRectF.bottom)
        tabBackground!!.setBounds(mRect)
        // Alpha is set on every draw because this drawable is shared by all tabs.
        tabBackground!!.setAlpha(Math.round(255 * tab.alpha))
        tabBackground!!.draw(canvas)
        // Favicon: 17dp square, 13dp from the left edge, centered vertically in the header.
        val iconSize = DisplayUtils.dpToPx(context, 17f)
        val emptySpace: Int = DisplayUtils.dpToPx(context, 13f)
        mRect.left = Math.round(mRectF.left + emptySpace)
        mRect.top = Math.round(mRectF.top + (mRectF.height() - iconSize) / 2.0f)
        mRect.right = mRect.left + iconSize
        mRect.bottom = mRect.top + iconSize
        val paint = Paint()
        paint.setAlpha(Math.round(255 * tab.alpha))
        canvas.drawBitmap(favicon, null, mRect, paint)
        // Close icon: 26dp square, 8dp from the right edge; isCloseHit tests a larger square.
        val closeSize = DisplayUtils.dpToPx(context, 26f)
        val closeTop = (mRectF.height() - closeSize) / 2.0f
        mRect.top = (mRectF.top + closeTop).roundToInt()
        mRect.right = (mRectF.right - DisplayUtils.dpToPx(context, 8f)).roundToInt()
        mRect.left = mRect.right - closeSize
        mRect.bottom = mRect.top + closeSize
        closeIcon!!.setBounds(mRect)
        closeIcon!!.setAlpha((255 * tab.alpha).roundToInt())
        closeIcon!!.draw(canvas)
        // The close drawable is shared, so its alpha is restored to opaque after each use.
        closeIcon!!.setAlpha(255)
        textPaint.setColor(getTitleColor(tab.darkTitle))
        textPaint.setAlpha(Math.round(255 * tab.alpha))
        textPaint.setStyle(Paint.Style.FILL)
        tab.title = tab.title
        val textWidth = textPaint.measureText(tab.title)
        // Space between titleLeftInset and titleRightInset, in unscaled header coordinates.
        val availableWidth = mRectF.width() - titleLeftInset - titleRightInset
        // Ellipsize titles that do not fit between the icon and the close button
        if (textWidth > availableWidth) {
            // breakText counts characters that fit; three are dropped to make room for the
            // ellipsis. The shortened title is written back to tab.title, so it stays shortened on
            // later draws. If three or fewer characters fit, the full title is drawn.
            val breakIndex = textPaint.breakText(tab.title, 0, tab.title.length, true, availableWidth, null)
            if (breakIndex > 3) {
                tab.title = tab.title.substring(0, breakIndex - 3) + "..."
            }
        }
        val fontMetrics = textPaint.getFontMetrics()
        // Adding half of −(top + bottom) to centerY puts the middle of the text's extent on the
        // header's middle line.
        val textOffset = -(fontMetrics.top + fontMetrics.bottom) / 2.0f
        val title = tab.title
        canvas.drawText(title, titleLeftInset + mRectF.left, mRectF.centerY() + textOffset, textPaint)
        canvas.restore()
    }

    /**
     * Declines events while any animation runs or when there are no tabs. Otherwise each event is
     * added to the velocity tracker and the masked action decides: DOWN records the start and
     * stops a fling, MOVE locks a direction and drags, UP or CANCEL flings, swipes, closes or
     * opens, and pointer events switch the tracked pointer.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isAnimating) {
            return false
        }
        if (tabs!!.size == 0) {
            return false
        }
        ensureVelocityTracker()
        mVelocityTracker!!.addMovement(event)
        when (event.getActionMasked()) {
            MotionEvent.ACTION_DOWN -> {
                resetVelocityTracker()
                mActivePointerId = event.getPointerId(event.getActionIndex())
                lastTouchY = event.getY(event.getActionIndex())
                downX = event.getX(event.getActionIndex())
                lastTouchX = downX
                downY = lastTouchY
                // A fling in progress stops so the finger takes over the stack.
                abortScroll()
            }

            MotionEvent.ACTION_MOVE -> {
                // Falls back to the first pointer when the tracked id is absent from this event.
                val y = if (event.findPointerIndex(mActivePointerId) < 0) event.getY() else event.getY(
                    event.findPointerIndex(
                        mActivePointerId
                    )
                )
                val x = if (event.findPointerIndex(mActivePointerId) < 0) event.getX() else event.getX(
                    event.findPointerIndex(
                        mActivePointerId
                    )
                )
                // Direction is decided once per gesture; vertical wins when both axes pass the
                // slop in the same event.
                if (dragDirection == null) {
                    val dy = (downY - y).toInt()
                    val dx = (downX - x).toInt()
                    if (abs(dy) > mTouchSlop) {
                        dragDirection = DragDirection.vertical
                    } else if (abs(dx) > mTouchSlop && scrollDirection == 0) {
                        activeTabIndex = this.findTabAt(x, y)
                        if (activeTabIndex >= 0) {
                            dragDirection = DragDirection.horizontal
                            var tab = tabs!!.get(activeTabIndex)
                            if (tab != null) {
                                // The swiped card and the one above it get full viewports, so
                                // moving the card sideways uncovers the previous card's whole
                                // snapshot.
                                setFullViewPort(tab)
                                tab.swipeOffset = 0f
                            }
                            if (activeTabIndex > 0) {
                                tab = tabs!!.get(activeTabIndex - 1)
                                if (tab != null) {
                                    setFullViewPort(tab)
                                }
                            }
                        }
                    }
                }
                // Deltas are since the previous event in whole pixels; positive deltaY means the
                // finger moved up.
                var deltaY = (lastTouchY - y).toInt()
                val deltaX = (lastTouchX - x).toInt()
                if (dragDirection == DragDirection.vertical) {
                    val tab = topTab
                    if (tab != null) {
                        // Resist dragging past the first and last tab
                        if (tabs!!.indexOf(tab) == 0 && tab.viewport.top > collapseThreshold && deltaY < 0) {
                            // Scales the move by the remaining share of flingRangeTop. Example:
                            // header 100 gives flingRangeTop 150 and collapseThreshold 250; with
                            // the top at 325 the overshoot is 75, so a 10 px pull moves 5 px, and
                            // at 150 px overshoot it stops.
                            deltaY = (deltaY * (1 - clampFraction((tab.viewport.top - collapseThreshold) / flingRangeTop))).toInt()
                        }
                        // Same resistance when pushing the last tab above expandThreshold,
                        // measured over flingRangeBottom.
                        if (tabs!!.indexOf(tab) == tabs!!.size - 1 && tab.viewport.top < expandThreshold && deltaY > 0) {
                            deltaY = (deltaY * (1 - clampFraction((expandThreshold - tab.viewport.top) / flingRangeBottom))).toInt()
                        }
                        // The pixel move is scaled by easeFraction(2 × position): a tab at 0.5
                        // follows the finger fully, one at 0.25 moves by 0.5^3.2 ≈ 0.11 of it. The
                        // new top is mapped back to a position with the inverse curve and the
                        // whole stack is re-laid from this tab.
                        val newTop = tab.viewport.top - easeFraction(tab.position * 2.0f) * deltaY
                        val newPosition = accelInterpolator!!.getInterpolation(clampFraction((newTop - headerHeight) / tabAreaHeight))
                        layoutTabsFrom(tabs!!.indexOf(tab), newPosition)
                        invalidate()
                    }
                } else if (dragDirection == DragDirection.horizontal) {
                    val tab = tabs!!.get(activeTabIndex)
                    if (tab != null) {
                        // Subtracting the delta makes the card follow the finger sideways.
                        tab.swipeOffset = tab.swipeOffset - deltaX
                        invalidate()
                    }
                }
                lastTouchY = y
                lastTouchX = x
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Velocities in pixels per second, capped at the system maximum fling velocity.
                mVelocityTracker!!.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                if (dragDirection == DragDirection.vertical) {
                    val yVelocity = mVelocityTracker!!.getYVelocity().toInt()
                    // A positive y velocity (finger moving down) uses flingFactorUp.
                    fling(yVelocity, if (yVelocity > 0) flingFactorUp else flingFactorDown)
                } else if (dragDirection == DragDirection.horizontal) {
                    val velocity = mVelocityTracker!!.getXVelocity().toInt()
                    val tab = tabs!!.get(activeTabIndex)
                    // Dismissal depends only on speed: more than three times the minimum fling
                    // velocity with a nonzero offset; anything else springs back.
                    if (tab != null && Math.abs(velocity) > minFlingVelocity * 3 && tab.swipeOffset != 0f) {
                        this.animateSwipe(true)
                    } else {
                        this.animateSwipe(false)
                    }
                } else {
                    // No drag passed the slop, so this is a tap; hit tests use unshifted viewports
                    // and take the lowest matching index.
                    val tapIndex = findTabAt(event.getX(), event.getY())
                    if (tapIndex >= 0) {
                        if (isCloseHit(tapIndex, event.getX(), event.getY())) {
                            activeTabIndex = tapIndex
                            val tab = tabs!!.get(activeTabIndex)
                            if (tab != null) {
                                // Same full viewports as a horizontal swipe, then the card slides
                                // out from offset 0 to the right.
                                setFullViewPort(tab)
                                if (activeTabIndex > 0) {
                                    setFullViewPort(tabs!!.get(activeTabIndex - 1))
                                }
                                animateSwipe(true)
                            }
                        } else {
                            // Posted so the listener runs after touch handling has returned.
                            this.post(object : Runnable {
                                override fun run() {
                                    if (tabActionListener != null) {
                                        tabActionListener!!.onTabClicked(tapIndex)
                                    }
                                }
                            })
                        }
                    }
                }
                recycleVelocityTracker()
                // Safe to reset here: animateSwipe reads activeTabIndex before returning, and its
                // animation keeps its own tab reference.
                dragDirection = null
                activeTabIndex = -1
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // The new pointer takes over and the slop is measured from where it touched.
                mActivePointerId = event.getPointerId(event.getActionIndex())
                lastTouchY = event.getY(event.getActionIndex())
                downX = event.getX(event.getActionIndex())
                lastTouchX = downX
                downY = lastTouchY
            }

            MotionEvent.ACTION_POINTER_UP -> if (event.getPointerId(event.getActionIndex()) == mActivePointerId) {
                // When the tracked pointer lifts, the pointer at index 0, or 1 if index 0 lifted,
                // takes over; downX and downY stay unchanged.
                val newIndex = if (event.getActionIndex() == 0) 1 else 0
                lastTouchY = event.getY(newIndex)
                lastTouchX = event.getX(newIndex)
                mActivePointerId = event.getPointerId(newIndex)
            }
        }
        // init made the view clickable, so the base class also processes each event and normally
        // reports it as handled.
        return super.onTouchEvent(event)
    }

    /**
     * Stops a running fling or snap-back, so onDraw stops moving the stack.
     */
    private fun abortScroll() {
        if (scroller != null) {
            if (!scroller!!.isFinished()) {
                scroller!!.abortAnimation()
            }
        }
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    /**
     * Starts a gesture with an empty tracker, reusing the instance when one exists.
     */
    private fun resetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        } else {
            mVelocityTracker!!.clear()
        }
    }

    private fun ensureVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        }
    }

    /**
     * Returns the tracker to the system pool after each gesture; ensureVelocityTracker obtains a
     * new one on the next event.
     */
    private fun recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker!!.recycle()
            mVelocityTracker = null
        }
    }

    /**
     * Runs the first tab's position through OverScroller in flingScale units between lowerBound
     * and upperBound, allowing an overshoot of factor × decel(|v| / max) positions. Example with
     * flingScale 4500 and factor 0.25: a fling at maximum velocity may overshoot by 1125 units,
     * 0.25 in position. onDraw applies the scroller's values.
     */
    private fun fling(velocityY: Int, factor: Float) {
        val currentY = Math.round(tabs!!.get(0).position * flingScale)
        val minY = Math.round(lowerBound * flingScale)
        val maxY = Math.round(upperBound * flingScale)
        val velocityRatio = abs((velocityY.toFloat() / maxFlingVelocity).toDouble()).toFloat()
        val overY = Math.round(factor * decelerateInterpolator!!.getInterpolation(velocityRatio) * flingScale)
        // The x axis is fixed at 0; only y moves.
        scroller!!.fling(0, currentY, 0, velocityY, 0, 0, minY, maxY, 0, overY)
        // Already beyond a bound: snap back instead of flinging further out
        if (scroller!!.getFinalY() >= Math.round(upperBound * flingScale) && scrollDirection == 1) {
            // startScroll replaces the fling with a straight 350 ms move back to upperBound; the
            // lower case below takes 300 ms.
            val targetEnd = Math.round(upperBound * flingScale)
            val velDistance = targetEnd - Math.round(tabs!!.get(0).position * flingScale)
            scroller!!.startScroll(0, Math.round(tabs!!.get(0).position * flingScale), 0, velDistance, 350)
        } else if (scroller!!.getFinalY() <= Math.round(lowerBound * flingScale) && scrollDirection == -1) {
            val targetEnd = Math.round(lowerBound * flingScale)
            val velDistance = targetEnd - Math.round(tabs!!.get(0).position * flingScale)
            scroller!!.startScroll(0, Math.round(tabs!!.get(0).position * flingScale), 0, velDistance, 300)
        }
        // Starts the onDraw loop that reads the scroller.
        this.postInvalidate()
    }

    /**
     * 1 when the first tab is past upperBound, −1 when below lowerBound, otherwise 0, compared
     * after rounding to scroller units so it agrees with fling. Needs at least one tab.
     */
    private val scrollDirection: Int
        get() {
            if (Math.round(tabs!!.get(0).position * flingScale) > Math.round(upperBound * flingScale)) {
                return 1
            } else if (Math.round(tabs!!.get(0).position * flingScale) < Math.round(lowerBound * flingScale)) {
                return -1
            }
            return 0
        }

    /**
     * Finishes a horizontal gesture on the tab at activeTabIndex: with true the card slides off
     * and is removed, with false it slides back to offset 0. Ignored while another animation runs
     * or when the index is out of range.
     */
    private fun animateSwipe(didSwipeToDismiss: Boolean) {
        if (activeTabIndex < 0 || activeTabIndex >= tabs!!.size) return
        if (isAnimating) return
        abortScroll()
        val tab = tabs!!.get(activeTabIndex)
        if (tab == null) return
        if (didSwipeToDismiss) {
            // Duration scales with the distance left: on a 1080 px view a card already moved 540
            // px has 540 px to go and takes 125 ms; a card at offset 0 takes 250 ms.
            val remainingDistance = max(0.0f, viewWidth - Math.abs(tab.swipeOffset))
            val currentOffset = tab.swipeOffset
            val duration = Math.round((remainingDistance / viewWidth) * 250).toLong()

            val animator = ObjectAnimator.ofFloat(0.0f, 1.0f)
            animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val progress = (animation.getAnimatedValue() as Float)
                    // Keeps moving in the direction already taken; a zero offset goes right.
                    if (currentOffset < 0) {
                        tab.swipeOffset = currentOffset - remainingDistance * progress
                    } else {
                        tab.swipeOffset = currentOffset + remainingDistance * progress
                    }
                    invalidate()
                }
            })
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Read before removal so the listener gets the removed tab's old index.
                    val tabIndex = tabs!!.indexOf(tab)
                    tabs!!.remove(tab)
                    // Bounds depend on the tab count, so they are recomputed before positions are
                    // corrected.
                    computeTabLayout()
                    // Cleared before settleTabPositions, which refuses to start while isAnimating
                    // is set.
                    isAnimating = false
                    if (tabs!!.size > 0) {
                        val scrollDir = this@TabSwitcherView.scrollDirection
                        // The first tab is moved back inside the new bounds if it lies outside
                        // them; otherwise it stays.
                        tabs!!.get(0).animDelta = 0f
                        if (scrollDir == 1) {
                            tabs!!.get(0).animDelta = upperBound - tabs!!.get(0).position
                        } else if (this@TabSwitcherView.scrollDirection == -1) {
                            tabs!!.get(0).animDelta = lowerBound - tabs!!.get(0).position
                        }
                        // Close the gap left by the removed tab
                        for (i in 1..<tabs!!.size) {
                            val currentTab = tabs!!.get(i)
                            // Each tab targets the previous tab's target plus tabSpacing, so the
                            // stack closes up evenly.
                            val previousTabBottom = tabs!!.get(i - 1).position + tabs!!.get(i - 1).animDelta + tabSpacing
                            currentTab.animDelta = previousTabBottom - currentTab.position
                        }
                        this@TabSwitcherView.settleTabPositions()
                    }
                    this@TabSwitcherView.post(object : Runnable {
                        override fun run() {
                            if (tabActionListener != null) {
                                // onAllTabsClosed when the list is now empty, otherwise
                                // onTabRemoved with the old index.
                                if (tabs!!.size == 0) {
                                    tabActionListener!!.onAllTabsClosed()
                                } else {
                                    tabActionListener!!.onTabRemoved(tabIndex)
                                }
                            }
                        }
                    })
                }

                override fun onAnimationStart(animation: Animator) {
                    isAnimating = true
                }
            })
            animator.setDuration(duration)
            animator.start()
        } else {
            val currentOffset = tab.swipeOffset
            val animator = ObjectAnimator.ofFloat(1.0f, 0.0f)
            animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    // Decelerated progress from 1 to 0 scales the offset back to zero over 300 ms.
                    val progress = decelerateInterpolator!!.getInterpolation((animation.getAnimatedValue() as Float))
                    tab.swipeOffset = currentOffset * progress
                    invalidate()
                }
            })
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Re-laying from the first tab restores half viewports on the cards that were
                    // given full ones for the swipe.
                    layoutTabsFrom(0, tabs!!.get(0).position)
                    invalidate()
                    isAnimating = false
                }

                override fun onAnimationStart(animation: Animator) {
                    isAnimating = true
                }
            })
            animator.setDuration(300)
            animator.start()
        }
    }

    /**
     * Animates each tab with a nonzero animDelta from its current position to that position plus
     * animDelta over 300 ms, then re-lays the stack from the first tab. Returns at once while
     * another animation runs, so callers clear isAnimating first.
     */
    private fun settleTabPositions() {
        if (isAnimating) return
        for (tab in tabs!!) {
            tab.anchorPosition = tab.position
        }
        val animator = ObjectAnimator.ofFloat(0.0f, 1.0f)
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val progress = decelerateInterpolator!!.getInterpolation((animation.getAnimatedValue() as Float))
                for (i in tabs!!.indices) {
                    val tab = tabs!!.get(i)
                    if (tab.animDelta != 0.0f) {
                        tab.position = tab.anchorPosition + tab.animDelta * progress
                        // The last tab, or one whose next neighbor is more than tabSpacing below,
                        // shows its full snapshot; others are cut at their step.
                        if (i == tabs!!.size - 1 || tabs!!.get(i + 1).position > tab.position + tabSpacing) {
                            this@TabSwitcherView.setFullViewPort(tab)
                        } else {
                            this@TabSwitcherView.setHalfViewPort(tab)
                        }
                    }
                }
                invalidate()
            }
        })
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (tabs!!.size > 0) {
                    // The final layout places tabs after the first by stepSize, not by animDelta.
                    layoutTabsFrom(0, tabs!!.get(0).position)
                    invalidate()
                }
                isAnimating = false
            }

            override fun onAnimationStart(animation: Animator) {
                isAnimating = true
            }
        })
        animator.setDuration(300)
        animator.start()
    }

    /**
     * Animates one tab between its card bounds and the full view over 350 ms. With direction true
     * the stack is first laid out with this tab at a fixed position and the animation runs from
     * full view down to that card; with false it runs from the current card up to full view. Each
     * frame recomputes the tab's viewport and source rectangle, converts them back to position and
     * stepSize, and re-lays the neighbors around it.
     */
    private fun animateTab(tabIndex: Int, direction: Boolean) {
        if (isAnimating) return
        if (tabIndex < 0 || tabIndex >= tabs!!.size) return
        abortScroll()
        var animator: ValueAnimator
        if (direction) {
            // Anchor position: 0.32 for the first of more than two tabs, else 0.63 clamped into
            // [lowerBound, upperBound].
            if (tabs!!.size > 2 && tabIndex == 0) {
                this.layoutTabsFrom(tabIndex, 0.32f)
            } else {
                this.layoutTabsFrom(tabIndex, min(upperBound, max(lowerBound, 0.63f)))
            }
            animator = ObjectAnimator.ofFloat(0.0f, 1.0f)
        } else {
            animator = ObjectAnimator.ofFloat(1.0f, 0.0f)
        }
        val tab = tabs!!.get(tabIndex)
        // Copied after the layout above; it is the card end of the animation.
        val tabViewport: RectF = RectF(tab.viewport)
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                // Progress 1 is the card and 0 the full view; it also drives the header alpha.
                val progress = decelerateInterpolator!!.getInterpolation(animation.getAnimatedValue() as Float)
                val currentTab = tabs!!.get(tabIndex)
                currentTab.alpha = progress
                // Interpolate between the card bounds and the full view bounds
                currentTab.viewport.left = tabViewport.left * progress
                currentTab.viewport.top = tabViewport.top * progress
                // Right mirrors left, so the card stays horizontally centered.
                currentTab.viewport.right = viewWidth - currentTab.viewport.left
                // Bottom goes from the card bottom at progress 1 to the view bottom at 0.
                currentTab.viewport.bottom =
                    tabViewport.bottom + (viewHeight - tabViewport.bottom) * (1.0f - progress)
                // Source height follows the viewport's aspect; if it would pass the bitmap range,
                // it is clamped and the viewport bottom shortened to match.
                currentTab.sourceRect.bottom = Math.round(currentTab.sourceRect.right * currentTab.viewport.height() / currentTab.viewport.width()) + currentTab.sourceRect.top
                if (currentTab.sourceRect.bottom > currentTab.bitmapRange.bottom) {
                    currentTab.sourceRect.bottom = currentTab.bitmapRange.bottom
                    currentTab.viewport.bottom = currentTab.sourceRect.height().toFloat() / currentTab.sourceRect.width() * currentTab.viewport.width() + currentTab.viewport.top
                }
                // Mapping top and bottom back through the inverse curve keeps the neighbors
                // touching the animated card's edges.
                val topPosition = accelInterpolator!!.getInterpolation(clampFraction((currentTab.viewport.top - headerHeight) / tabAreaHeight))
                val bottomPosition = accelInterpolator!!.getInterpolation(clampFraction((currentTab.viewport.bottom - headerHeight) / tabAreaHeight))
                currentTab.position = topPosition
                currentTab.stepSize = bottomPosition - topPosition
                // Holds at the start of a false-direction run, where progress begins at 1; the
                // previous tab's step is set so it ends where this tab starts.
                if (progress == 1.0f && tabIndex - 1 >= 0 && !direction) {
                    tabs!!.get(tabIndex - 1).stepSize = currentTab.position - tabs!!.get(tabIndex - 1).position
                }
                for (i in tabIndex + 1..<tabs!!.size) {
                    tabs!!.get(i).position = tabs!!.get(i - 1).position + tabs!!.get(i - 1).stepSize
                    applyViewPort(tabs!!.get(i))
                }
                for (i in tabIndex - 1 downTo 0) {
                    tabs!!.get(i).position = tabs!!.get(i + 1).position - tabs!!.get(i).stepSize
                    applyViewPort(tabs!!.get(i))
                }
                invalidate()
                if (tabActionListener != null) {
                    tabActionListener!!.onTransitionProgress(progress)
                }
            }
        })
        // onTransitionStart is called from the animator start; onTransitionEnd is posted after the
        // end.
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                isAnimating = false
                this@TabSwitcherView.post(object : Runnable {
                    override fun run() {
                        if (tabActionListener != null) {
                            tabActionListener!!.onTransitionEnd(direction)
                        }
                    }
                })
            }

            override fun onAnimationStart(animation: Animator) {
                isAnimating = true
                if (tabActionListener != null) {
                    tabActionListener!!.onTransitionStart(direction)
                }
            }
        })
        animator.setDuration(350)
        animator.start()
    }

    /**
     * Looks up the first tab with this key, copies its bitmap range into outRect and returns its
     * bitmap. Returns null for a null rectangle, an empty key or no match; outRect is only written
     * on a match.
     */
    fun getTabBitmap(tabKey: String, outRect: Rect?): Bitmap? {
        if (outRect == null || TextUtils.isEmpty(tabKey)) return null
        for (tab in tabs!!) {
            if (tabKey == tab.key) {
                outRect.set(tab.bitmapRange)
                return tab.bitmap
            }
        }
        return null
    }

    /**
     * Appends a tab at position 1.0, the bottom of the tab area, stretches the previous last tab's
     * step to reach it, then grows the new tab to full view with animateTab(false). Dropped
     * without effect while another animation runs. The new tab needs a bitmap because laying it
     * out reads its size.
     */
    private fun addTabAnimated(newTab: TabItem) {
        if (isAnimating) return
        newTab.stepSize = tabSpacing
        newTab.alpha = 1.0f
        newTab.position = 1.0f
        var prevTab: TabItem? = null
        if (tabs!!.size > 0) {
            prevTab = tabs!!.get(tabs!!.size - 1)
        }
        tabs!!.add(newTab)
        if (prevTab != null) {
            // Example: a previous last tab at 0.6 gets stepSize 0.4, so its half card ends where
            // the new tab starts.
            prevTab.stepSize = newTab.position - prevTab.position
        }
        computeTabLayout()
        layoutTabsFrom(tabs!!.indexOf(newTab), newTab.position)
        animateTab(tabs!!.indexOf(newTab), false)
    }

    /**
     * Derives all pixel geometry from the new size and re-lays tabs unless an animation owns them.
     * Example: 1080 × 1600 gives headerHeight 100, tabAreaHeight 1500 and horizontalPadding 45.
     */
    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w
        viewHeight = h
        headerHeight = Math.round(h / 16.0f)
        tabAreaHeight = h - headerHeight
        horizontalPadding = Math.round(w / 24.0f)
        contentWidth = Math.round(w / 7.5f) - horizontalPadding
        scaleRatio = viewWidth.toFloat() / (h - bottomMenuHeight)
        computeTabLayout()
        if (tabs!!.size > 0 && !isAnimating) {
            layoutTabsFrom(0, tabs!!.get(0).position)
        }
    }

    /**
     * Pins tab tabIndex at startPosition, places later tabs by adding each predecessor's stepSize
     * and earlier tabs by subtracting their own stepSize, and refreshes every viewport.
     * Out-of-range indexes do nothing.
     */
    private fun layoutTabsFrom(tabIndex: Int, startPosition: Float) {
        if (tabIndex >= tabs!!.size || tabIndex < 0) {
            return
        }
        val tab = tabs!![tabIndex]
        tab.position = startPosition
        applyViewPort(tab)
        for (i in tabIndex + 1..<tabs!!.size) {
            tabs!![i].position = tabs!![i - 1].position + tabs!![i - 1].stepSize
            applyViewPort(tabs!![i])
        }
        for (i in tabIndex - 1 downTo 0) {
            tabs!![i].position = tabs!![i + 1].position - tabs!![i].stepSize
            applyViewPort(tabs!![i])
        }
    }

    /**
     * The last tab shows its whole snapshot; every other tab is cut where its step ends.
     */
    private fun applyViewPort(tab: TabItem) {
        if (tabs!!.indexOf(tab) == tabs!!.size - 1) {
            setFullViewPort(tab)
        } else {
            setHalfViewPort(tab)
        }
    }

    /**
     * Source starts at the bitmap range top and spans the full bitmap width; its bottom is the
     * smaller of bitmap height minus range top and range top plus width / scaleRatio. The card top
     * comes from easeFraction(position) and its height keeps the source aspect. Example: a 1080 ×
     * 2000 bitmap with range top 150 and scaleRatio 0.75 gives bottom min(1850, 1590) = 1590, so a
     * 990 px card is 990 × 1440 / 1080 = 1320 px tall.
     */
    private fun setFullViewPort(tab: TabItem) {
        val top = tab.bitmapRange.top
        val right = tab.bitmap!!.getWidth()
        val canvasHeight = Math.round(tab.bitmap!!.getWidth() / scaleRatio + top)
        val bitmapHeight = tab.bitmap!!.getHeight()
        val bottom = min(bitmapHeight - top, canvasHeight)
        tab.sourceRect.set(0, top, right, bottom)
        val left = horizontalPadding.toFloat()
        val startY = headerHeight + tabAreaHeight * easeFraction(tab.position)
        val endX = viewWidth - horizontalPadding.toFloat()
        val aspectRatio = tab.sourceRect.height().toFloat() / tab.sourceRect.width()
        val sourceWidth = endX - left
        val endY = startY + aspectRatio * sourceWidth
        tab.viewport.set(left, startY, endX, endY)
    }

    /**
     * The card runs from its own top to the top of position + stepSize, with zero height at least,
     * and the source height follows the card's aspect. If that exceeds the cap setFullViewPort
     * uses, the source is clamped and the card shortened, so the snapshot keeps its aspect.
     */
    private fun setHalfViewPort(tab: TabItem) {
        val left = horizontalPadding.toFloat()
        val top = headerHeight + tabAreaHeight * easeFraction(tab.position)
        val right = viewWidth - horizontalPadding.toFloat()
        val bottom = max(
            (headerHeight + Math.round(tabAreaHeight * easeFraction(tab.position + tab.stepSize))).toFloat(),
            top
        )
        tab.viewport.set(left, top, right, bottom)
        val sourceTop = tab.bitmapRange.top
        val sourceWidth = tab.bitmap!!.getWidth()
        val sourceBottom = sourceTop + Math.round(((0 + sourceWidth) * tab.viewport.height()) / tab.viewport.width())
        tab.sourceRect.set(0, sourceTop, sourceWidth, sourceBottom)
        val bottomBound = tab.bitmap!!.getHeight() - sourceTop
        val previewBottom = Math.round(tab.bitmap!!.getWidth() / scaleRatio + sourceTop)
        val clampedBottom = min(bottomBound, previewBottom)
        if (tab.sourceRect.bottom > clampedBottom) {
            tab.sourceRect.bottom = clampedBottom
            val previewHeight = tab.sourceRect.height().toFloat()
            val previewWidth = tab.sourceRect.width().toFloat()
            val heightDiff = previewHeight / previewWidth * tab.viewport.width()
            tab.viewport.bottom = tab.viewport.top + heightDiff
        }
    }

    /**
     * Clamps to [0, 1] and applies t^3.2: position 0.5 maps to about 0.109 of the tab area, 163 px
     * below the header on a 1500 px area.
     */
    private fun easeFraction(fraction: Float): Float {
        return easeInterpolator!!.getInterpolation(clampFraction(fraction))
    }

    private fun clampFraction(fraction: Float): Float {
        return min(1.0f, Math.max(0.0f, fraction))
    }

    /**
     * Returns the first index whose unshifted viewport contains the point, or −1.
     */
    private fun findTabAt(x: Float, y: Float): Int {
        for (i in tabs!!.indices) {
            if (tabs!!.get(i).viewport.contains(x, y)) {
                return i
            }
        }
        return -1
    }

    /**
     * The hit area is a square at the card's top-right corner with a side equal to the scaled
     * header height, cut at the card bottom; out-of-range indexes return false. Overwrites mRectF.
     */
    private fun isCloseHit(tabIndex: Int, x: Float, y: Float): Boolean {
        if (tabIndex < 0 || tabIndex >= tabs!!.size) {
            return false
        }
        val closeWidth = tabs!!.get(tabIndex).viewport.width() / viewWidth * urlBarHeight
        mRectF.set(tabs!!.get(tabIndex).viewport)
        mRectF.left = mRectF.right - closeWidth
        mRectF.bottom = mRectF.top + closeWidth
        mRectF.bottom = min(mRectF.bottom, tabs!!.get(tabIndex).viewport.bottom)
        return mRectF.contains(x, y)
    }

    /**
     * Ignored while animating; does not redraw or notify the listener.
     */
    fun clearTabs() {
        if (isAnimating) return
        tabs!!.clear()
    }

    /**
     * Replaces the list unless the new one is empty, in which case the current tabs stay. The list
     * is copied but the TabItem objects are shared with the caller. Steps reset to tabSpacing and
     * headers to opaque; positions and viewports are not recomputed here.
     */
    fun setTabs(newTabs: MutableList<TabItem>) {
        if (newTabs.size == 0) return
        tabs!!.clear()
        tabs!!.addAll(newTabs)
        for (tab in tabs!!) {
            tab.stepSize = tabSpacing
            tab.alpha = 1.0f
        }
        computeTabLayout()
    }

    /**
     * Runs animateTab with true; see there for what that direction animates.
     */
    fun expandTab(tabIndex: Int) {
        animateTab(tabIndex, true)
    }

    fun addTab(newTab: TabItem) {
        newTab.stepSize = tabSpacing
        addTabAnimated(newTab)
    }

    /**
     * Null outside the list range.
     */
    fun getTabAt(index: Int): TabItem? {
        if (index < 0 || index >= tabs!!.size) return null
        return tabs!!.get(index)
    }

    /**
     * Recomputes the viewport of target when it is in the list; the list itself is not changed
     * here.
     */
    fun removeTab(target: TabItem) {
        if (!tabs!!.contains(target)) return
        applyViewPort(target)
    }

    /**
     * Gives the same bitmap and bounds to every placeholder tab. A tab's previous bitmap is
     * recycled only when the tab is not cached, and each placeholder must already hold a bitmap.
     * Null or recycled bitmaps and null bounds are ignored.
     */
    fun setPlaceholderBitmap(bitmap: Bitmap?, bounds: Rect?) {
        if (bitmap == null || bitmap.isRecycled()) return
        if (bounds == null) return
        for (tab in tabs!!) {
            if (tab.placeholder) {
                if (!tab.cached) {
                    tab.bitmap!!.recycle()
                }
                tab.bitmap = bitmap
                tab.setBitmapRange(bounds)
                applyViewPort(tab)
            }
        }
        this.postInvalidate()
    }

    /**
     * Installs a new snapshot, overlay and bounds on the first tab with this key and returns true;
     * returns false for an empty key, a null or recycled bitmap, null bounds or no match.
     */
    fun updateTabBitmap(tabKey: String?, newBitmap: Bitmap?, overlay: Bitmap?, bitmapBounds: Rect?): Boolean {
        if (newBitmap == null || newBitmap.isRecycled()) return false
        if (bitmapBounds == null) return false
        if (TextUtils.isEmpty(tabKey)) return false
        for (tab in tabs!!) {
            if (tabKey == tab.key) {
                // The old bitmap is recycled only when it is not a placeholder's shared bitmap,
                // not cached, not the new bitmap and not already recycled.
                if (!tab.placeholder && !tab.cached && tab.bitmap != newBitmap && !tab.bitmap!!.isRecycled()) {
                    tab.bitmap!!.recycle()
                }
                tab.bitmap = newBitmap
                tab.overlayBitmap = overlay
                tab.setBitmapRange(bitmapBounds)
                applyViewPort(tab)
                postInvalidate()
                return true
            }
        }
        return false
    }

    /**
     * Runs animateTab with false; see there for what that direction animates.
     */
    fun collapseTab(tabIndex: Int) {
        animateTab(tabIndex, false)
    }

    /**
     * Slides every card right by the view width over 250 ms, then empties the list, recomputes
     * limits and posts onAllTabsClosed. Ignored while animating or when there are no tabs.
     */
    fun dismissAllTabs() {
        if (isAnimating) return
        if (tabs!!.size == 0) return
        abortScroll()
        val animator = ObjectAnimator.ofFloat(0.0f, 1.0f)
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val progress = (animation.getAnimatedValue() as Float)
                for (i in tabs!!.indices) {
                    tabs!!.get(i).swipeOffset = viewWidth * progress
                }
                invalidate()
            }
        })
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                tabs!!.clear()
                computeTabLayout()
                isAnimating = false
                this@TabSwitcherView.post(object : Runnable {
                    override fun run() {
                        if (tabActionListener != null) {
                            tabActionListener!!.onAllTabsClosed()
                        }
                    }
                })
            }

            override fun onAnimationStart(animation: Animator) {
                isAnimating = true
            }
        })
        animator.setDuration(250)
        animator.start()
    }

    private fun getTitleColor(darkTitle: Boolean): Int {
        val color = Color.parseColor("#222222")
        return color
    }
}
