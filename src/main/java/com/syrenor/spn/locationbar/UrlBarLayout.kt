/*
 * A horizontal url bar that inflates its child views and switches their look and behavior among
 * five singleton states. setCurShowType stores the new state and calls setType, which replaces the
 * view background and the rounded bar drawable, sets text and hint colors, shifts the inner layout
 * and toggles icons and editing. The rounded drawable's bounds come from applyTransition, reached
 * through refreshBackground whenever the size changes or the drawable is replaced. It interpolates
 * between fromState and toState by animFraction, falling back to curState when either is null.
 * dispatchDraw paints the side drawables and the rounded background beneath the children.
 */
package com.syrenor.spn.locationbar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.syrenor.util.DisplayUtils
import com.syrenor.util.KeyboardUtils
import com.common.unit.ui.DensityUtil
import com.common.unit.ui.DrawableUtil

import free.speedvpn.video.downloader.R

class UrlBarLayout(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    /**
     * Replaced on every setType call, so this resource drawable is only held until init applies
     * the first state.
     */
    private var urlBgDrawable: Drawable =
        context.resources.getDrawable(R.drawable.url_bar_bg_shape)

    /**
     * Kept in 0..255 by setUrlBgShadowAlpha; a value of 0 makes drawSearchBars draw nothing.
     */
    private var urlBgShadowAlpha = 255

    private var searchBarDrawable: Drawable =
        context.resources.getDrawable(R.drawable.searchbar)

    private var searchBarLeftDrawable: Drawable =
        context.resources.getDrawable(R.drawable.searchbar_left)

    private var searchBarRightDrawable: Drawable =
        context.resources.getDrawable(R.drawable.searchbar_right)

    /**
     * The top and bottom values stretch the search bar drawable 3dp above and 5dp below the
     * rounded background.
     */
    private val urlBgInsets: Rect = Rect(
        -DisplayUtils.dpToPx(context, 4f),
        -DisplayUtils.dpToPx(context, 3f),
        DisplayUtils.dpToPx(context, 4f),
        DisplayUtils.dpToPx(context, 5f)
    )

    /**
     * Half of this (20dp) is trimmed from each side of the rounded background to place the search
     * bar drawable.
     */
    private val bgInsetStart: Int = DisplayUtils.dpToPx(context, 40f)
    private val animDuration: Long = 300

    /**
     * Each state has a private constructor and exactly one companion instance, so states are
     * compared with == by identity. A new state needs the same pattern plus a branch in setType,
     * getTextColor and getHintColor, or the color lookups throw NoWhenBranchMatchedException.
     */
    sealed class UrlBarState() {
        //默认状态，网址栏左边有icon，右边没有
        class DefaultState private constructor() : UrlBarState() {
            companion object {
                val DEFAULT = DefaultState()
            }
        }

        class CompactState private constructor() : UrlBarState() {
            companion object {
                val COMPACT = CompactState()
            }
        }

        class SummaryState private constructor() : UrlBarState() {
            companion object {
                val SUMMARY = SummaryState()
            }
        }

        //编辑状态,网址栏左边没有icon，右边有icon
        class EditingState private constructor() : UrlBarState() {
            companion object {
                val EDITING = EditingState()
            }
        }

        //网址栏左边没有图标，右边有图标
        class SearchingState private constructor() : UrlBarState() {
            companion object {
                val SEARCHING = SearchingState()
            }
        }
    }

    /**
     * The views below are looked up in init from the inflated layout and stay public so callers
     * can attach listeners and content.
     */
    val inLayout: LinearLayout

    val inLeftIconLayout: RelativeLayout

    val inLeftIconIv: ImageView

    val inUrlEt: EditText

    val inRightIcon: ImageView

    val outRightIconLayout: RelativeLayout

    val outRightIconPb: ProgressBar

    val outLeftLayout: RelativeLayout

    val outLeftMenuIv: ImageView

    private var curState: UrlBarState = UrlBarState.DefaultState.DEFAULT

    /**
     * When null, refreshBackground uses curState for this end of the transition.
     */
    private var fromState: UrlBarState? = null

    private var toState: UrlBarState? = null

    /**
     * Interpolation weight from 0 (fromState bounds) to 1 (toState bounds).
     */
    private var animFraction = 0f

    /**
     * A non-null animator counts as "in animation" and makes setCurShowType ignore requests.
     */
    private var animator: ValueAnimator? = null

    /**
     * Inflation must come before the findViewById calls, and those before setType, because setType
     * writes to every looked-up view.
     */
    init {
        orientation = HORIZONTAL

        // Inflate and add the url bar content.
        LayoutInflater.from(context).inflate(R.layout.url_bar_layout, this, true)

        // Fixes the bar at full width and 56dp high, replacing any layout params given in XML.
        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DisplayUtils.dpToPx(getContext(), 56f)
        )
        layoutParams = params

        inLayout = findViewById(R.id.url_bar_inside_layout)
        // The default focus highlight only exists from API 26, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            inLayout.setDefaultFocusHighlightEnabled(false)
        }
        inLeftIconLayout = findViewById(R.id.url_bar_left_icon_layout)
        inLeftIconIv = findViewById(R.id.url_bar_left_icon)
        inUrlEt = findViewById(R.id.url_bar_edit_text)
        inRightIcon = findViewById(R.id.url_bar_inside_right_icon)
        outRightIconLayout = findViewById(R.id.url_bar_outside_icon_layout)
        outRightIconPb = findViewById(R.id.url_bar_outside_right_icon_sub)
        outLeftLayout = findViewById(R.id.url_bar_outside_left_icon_layout)
        outLeftMenuIv = findViewById(R.id.iv_menu)

        // Width is still 0 here, so the bounds step returns early and the real bounds are set in
        // onSizeChanged.
        setType(curState)

    }

    /**
     * Recomputes bounds right away because a fresh drawable has none and would otherwise draw
     * nothing until the next size change.
     */
    private fun setUrlBgDrawable(drawable: Drawable) {
        urlBgDrawable = drawable
        refreshBackground()
        invalidate()
    }

    fun getCurShowType(): UrlBarState {
        return curState
    }

    fun getInAnim(): Boolean {
        return animator != null
    }

    /**
     * Repeating the current state is a no-op, so re-selecting EDITING does not clear typed text
     * again.
     */
    fun setCurShowType(state: UrlBarState) {
        if (getInAnim() || (state == curState)) {
            return
        }

        curState = state
        setType(curState)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        refreshBackground()
    }

    /**
     * Side drawables first, then the rounded background, then children, so icons and text stay on
     * top.
     */
    override fun dispatchDraw(canvas: Canvas) {
        drawSearchBars(canvas)
        urlBgDrawable.draw(canvas)
        super.dispatchDraw(canvas)
    }

    private fun drawSearchBars(c: Canvas) {
        val bgBoundsAlpha = urlBgShadowAlpha
        if (bgBoundsAlpha > 0) {
            searchBarDrawable.setAlpha(bgBoundsAlpha)
            searchBarLeftDrawable.setAlpha(urlBgShadowAlpha)
            searchBarRightDrawable.setAlpha(urlBgShadowAlpha)
            searchBarDrawable.draw(c)
            searchBarLeftDrawable.draw(c)
            searchBarRightDrawable.draw(c)
            // Color.alpha(Color.WHITE) is 255, restoring full opacity after drawing with the
            // reduced alpha.
            searchBarDrawable.setAlpha(Color.alpha(Color.WHITE))
            searchBarLeftDrawable.setAlpha(Color.alpha(Color.WHITE))
            searchBarRightDrawable.setAlpha(Color.alpha(Color.WHITE))
        }
    }

    private fun refreshBackground() {
        val from = if (fromState != null) fromState else curState
        val to = if (toState != null) toState else curState
        applyTransition(from!!, to!!, animFraction)
    }

    /**
     * Linearly interpolates each bound between the two states. With fromBounds.left 0,
     * toBounds.left 40 and fraction 0.25, left is round(0 + 40 * 0.25) = 10. Right and bottom are
     * distances in from the view's right and bottom edges, hence width - right and height -
     * bottom.
     */
    private fun applyTransition(
        from: UrlBarState,
        to: UrlBarState,
        fraction: Float
    ) {
        // Zero width means the view is not laid out yet, so there is nothing to size against.
        if (width == 0) return
        val fromBounds: Rect = getStateBounds(from)
        val toBounds: Rect = getStateBounds(to)
        val left = Math.round(fromBounds.left + (toBounds.left - fromBounds.left) * fraction)
        val top = Math.round(fromBounds.top + (toBounds.top - fromBounds.top) * fraction)
        val right = Math.round(fromBounds.right + (toBounds.right - fromBounds.right) * fraction)
        val bottom = Math.round(fromBounds.bottom + (toBounds.bottom - fromBounds.bottom) * fraction)
        urlBgDrawable.setBounds(left, top, width - right, height - bottom)

        //左右两边流线背景
        val bgBounds = urlBgDrawable.bounds
        val halfInset = Math.round(bgInsetStart / 2f)
        searchBarDrawable.setBounds(
            bgBounds.left + halfInset,
            bgBounds.top + urlBgInsets.top,
            bgBounds.right - halfInset,
            bgBounds.bottom + urlBgInsets.bottom
        )
        val barBounds = searchBarDrawable.bounds

        val leftSb = searchBarLeftDrawable
        // Scales the cap by 1.4 times the relative height change. With intrinsic height 40 and bar
        // height 50: (50/40 - 1) * 1.4 + 1 = 1.35. The width becomes intrinsicWidth * 1.35, and
        // round(1.35 * 40) = 54 overhangs the bar by (54 - 50) / 2 = 2px at top and bottom. The
        // cap sits flush against the bar's left edge.
        val leftScale = (barBounds.height().toFloat() / leftSb.intrinsicHeight - 1f) * 1.4f + 1
        val leftDelta = Math.round(leftSb.intrinsicWidth * leftScale)
        val leftDeltaV = Math.round((Math.round(leftScale * leftSb.intrinsicHeight) - barBounds.height()) / 2f)
        leftSb.setBounds(
            barBounds.left - leftDelta,
            barBounds.top - leftDeltaV,
            barBounds.left,
            barBounds.bottom + leftDeltaV
        )

        val rightSb = searchBarRightDrawable
        // Same scaling as the left cap, but placed flush against the bar's right edge.
        val rightScale = 1 + (barBounds.height().toFloat() / rightSb.intrinsicHeight - 1f) * 1.4f
        val rightDelta = Math.round(rightSb.intrinsicWidth * rightScale)
        val rightDeltaV = Math.round((Math.round(rightScale * rightSb.intrinsicHeight) - barBounds.height()) / 2f)
        rightSb.setBounds(
            barBounds.right,
            barBounds.top - rightDeltaV,
            barBounds.right + rightDelta,
            barBounds.bottom + rightDeltaV
        )

        // Interpolated alpha in 0..1, which setUrlBgShadowAlpha converts to 0..255.
        setUrlBgShadowAlpha(
            getShadowAlpha(from) + (getShadowAlpha(to) - getShadowAlpha(from)) * fraction
        )
    }

    /**
     * COMPACT gets a transparent view background; every other state uses the g6_d color resource.
     */
    private fun getBackgroundFor(state: UrlBarState): Drawable? {
        val colorRes =
            if (state == UrlBarState.CompactState.COMPACT) R.color.transparent else R.color.g6_d
        return context.getDrawable(colorRes)
    }

    /**
     * Builds a white pill: the bar is 48dp tall in COMPACT and 40dp otherwise, and the radius is
     * half the height. For example, 40dp gives a 20dp radius once the pixel half-height is
     * converted back to dp.
     */
    private fun createUrlBgDrawable(state: UrlBarState): Drawable {
        val bgColor = "#ffffff"
        val barHeight: Int
        if (state == UrlBarState.CompactState.COMPACT) {
            barHeight = DensityUtil.dpToPx(context, 48f)
        } else if (state == UrlBarState.SummaryState.SUMMARY) {
            barHeight = DensityUtil.dpToPx(context, 40f)
        } else {
            barHeight = DensityUtil.dpToPx(context, 40f)
        }
        val defaultRadius = DensityUtil.pxToDp(context, barHeight / 2.0f) * 1.0f
        return DrawableUtil.createRoundDrawable(context, defaultRadius, bgColor)
    }

    private fun getStateBounds(state: UrlBarState): Rect {
        val height = height
        val halfH = Math.round((height - bgInsetStart) / 2f)
        return Rect(0, 0, 0, 0)
    }

    /**
     * Horizontal shift that lines inLayout up with the state's background left edge, net of its
     * start margin. The cast throws ClassCastException if its params are not MarginLayoutParams.
     */
    private fun getInLayoutOffset(state: UrlBarState): Float {
        var params = inLayout.getLayoutParams()
        val sideSpace = (params as MarginLayoutParams).marginStart
        return (getStateBounds(state).left - sideSpace).toFloat()
    }

    private fun getShadowAlpha(state: UrlBarState): Float {
        return (if (state == UrlBarState.CompactState.COMPACT) {
            0f
        } else 0f)
    }

    /**
     * Scales 0..1 to 0..255 and truncates, so 0.5 becomes 127.
     */
    private fun setUrlBgShadowAlpha(alpha: Float) {
        urlBgShadowAlpha = (255 * alpha).toInt()
    }

    /**
     * Display states use one shared color for text, while EDITING and SEARCHING use black text.
     */
    private fun getTextColor(state: UrlBarState): Int {
        return if (state == UrlBarState.DefaultState.DEFAULT) {
            0xFF999999.toInt()
        } else if (state == UrlBarState.CompactState.COMPACT) {
            0xFF999999.toInt()
        } else if (state == UrlBarState.SummaryState.SUMMARY) {
            0xFF999999.toInt()
        } else if (state == UrlBarState.EditingState.EDITING) {
            0xFF000000.toInt()
        } else if (state == UrlBarState.SearchingState.SEARCHING) {
            0xFF000000.toInt()
        } else {
            throw NoWhenBranchMatchedException()
        }
    }

    /**
     * EDITING's hint color differs from both the display states and SEARCHING.
     */
    private fun getHintColor(state: UrlBarState): Int {
        return if (state == UrlBarState.DefaultState.DEFAULT) {
            0xFF999999.toInt()
        } else if (state == UrlBarState.CompactState.COMPACT) {
            0xFF999999.toInt()
        } else if (state == UrlBarState.SummaryState.SUMMARY) {
            0xFF999999.toInt()
        } else if (state == UrlBarState.EditingState.EDITING) {
            0xFF666666.toInt()
        } else if (state == UrlBarState.SearchingState.SEARCHING) {
            0xFF000000.toInt()
        } else {
            throw NoWhenBranchMatchedException()
        }
    }

    /**
     * On finger-up over an unfocused field, requests focus and shows the keyboard. Returning false
     * lets the EditText still handle the touch, e.g. placing the cursor. v!! throws if the view is
     * null.
     */
    private val urlBarTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_UP -> {
                    if (!v!!.hasFocus()) {
                        v?.requestFocus()
                        v?.requestFocusFromTouch()
                        KeyboardUtils.showKeyboard(context, v)
                    }
                }
            }
            return false
        }
    }

    private fun setType(state: UrlBarState) {
        setBackground(getBackgroundFor(state))
        setUrlBgDrawable(createUrlBgDrawable(state))
        inUrlEt.setHintTextColor(getHintColor(state))
        inUrlEt.setTextColor(getTextColor(state))
        // DefaultState shifts the inner layout 12dp left; the other states use the offset derived
        // from their bounds.
        if (state is UrlBarState.DefaultState) {
            inLayout.translationX=DisplayUtils.dpToPx(getContext(),-12f).toFloat();
        } else {
            inLayout.translationX=getInLayoutOffset(state);
        }
        // DEFAULT, COMPACT and SUMMARY set the same read-only look: left icon shown, field
        // disabled and cleared to the default hint, touch listener removed, right icons hidden.
        if(state == UrlBarState.DefaultState.DEFAULT) {
            inLeftIconLayout.visibility = View.VISIBLE
            inUrlEt.isEnabled = false
            inUrlEt.isClickable = false
            inUrlEt.isLongClickable = false
            inUrlEt.setText("")
            inUrlEt.setHint(R.string.url_bar_default_hint_text)
            inUrlEt.setOnTouchListener(null)

            inRightIcon.visibility = View.GONE
            outRightIconLayout.visibility = View.GONE
        } else if(state == UrlBarState.CompactState.COMPACT) {

            inLeftIconLayout.visibility = View.VISIBLE
            inUrlEt.isEnabled = false
            inUrlEt.isClickable = false
            inUrlEt.isLongClickable = false
            inUrlEt.setText("")
            inUrlEt.setHint(R.string.url_bar_default_hint_text)
            inUrlEt.setOnTouchListener(null)

            inRightIcon.visibility = View.GONE
            outRightIconLayout.visibility = View.GONE
        } else if(state == UrlBarState.SummaryState.SUMMARY) {

            inLeftIconLayout.visibility = View.VISIBLE
            inUrlEt.isEnabled = false
            inUrlEt.isClickable = false
            inUrlEt.isLongClickable = false
            inUrlEt.setText("")
            inUrlEt.setHint(R.string.url_bar_default_hint_text)
            inUrlEt.setOnTouchListener(null)

            inRightIcon.visibility = View.GONE
            outRightIconLayout.visibility = View.GONE
        } else if(state == UrlBarState.EditingState.EDITING) {

            inLeftIconLayout.visibility = View.GONE
            inUrlEt.isEnabled = true
            inUrlEt.isClickable = true
            inUrlEt.isLongClickable = true
            inUrlEt.requestFocus()
            inUrlEt.requestFocusFromTouch()
            inUrlEt.setText("")
            inUrlEt.setHint(R.string.url_bar_default_hint_text)
            inUrlEt.setOnTouchListener(urlBarTouchListener)

            inRightIcon.visibility = View.VISIBLE
            outRightIconLayout.visibility = View.GONE
        } else if(state == UrlBarState.SearchingState.SEARCHING) {

            inLeftIconLayout.visibility = View.GONE
            inUrlEt.setEnabled(false)
            inUrlEt.isClickable = false
            inUrlEt.isLongClickable = false
            inUrlEt.setText("")
            inUrlEt.setHint(R.string.url_bar_default_hint_text)
            inUrlEt.setOnTouchListener(null)

            inRightIcon.visibility = View.VISIBLE
            outRightIconLayout.visibility = View.GONE
        }

    }
}
