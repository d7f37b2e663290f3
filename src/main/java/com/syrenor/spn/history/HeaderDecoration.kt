/*
 * Draws section headers for a RecyclerView whose positions get titles from titleProvider. A
 * position starts a section when its title is non-null and the previous position's title is null
 * or different. getItemOffsets reserves headerHeight pixels above each such item, and onDraw
 * paints a divider and the title into that gap. When stickyEnabled is set, onDrawOver paints a
 * pinned header for the first visible item and pushes it up as the next section arrives. The
 * provider is also called with position - 1, including -1 for the first item.
 */
package com.syrenor.spn.history

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrenor.util.DisplayUtils

class HeaderDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * While null, every override returns before drawing or offsetting anything.
     */
    private var titleProvider: ((Int) -> String?)? = null
    /**
     * Read only by onDrawOver; while false no pinned header is drawn.
     */
    private var stickyEnabled: Boolean = false
    private val paddingStart: Int
    private val headerBackgroundColor = 0xFFEDEDED.toInt()
    private val headerHeight: Int
    private val textSize: Int
    private val textColor = 0xFF666666.toInt()

    private val backgroundPaint: Paint
    private val textPaint: TextPaint
    private val dividerPaint: Paint
    /**
     * Reused by onDrawOver for text measurement instead of a new Rect each frame.
     */
    private val textBounds = Rect()

    /**
     * Sizes are converted from dp once here, using the density of the given context.
     */
    init {
        paddingStart = DisplayUtils.dpToPx(context, 16f)
        headerHeight = DisplayUtils.dpToPx(context, 37f)
        textSize = DisplayUtils.dpToPx(context, 12f)
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = headerBackgroundColor
        }
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = this@HeaderDecoration.textSize.toFloat()
            color = textColor
        }
        dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = DisplayUtils.dpToPx(context, 1f).toFloat()
            color = 0x1a000000
        }
    }

    // Supplies the section title for an adapter position, or null for none
    fun setTitleProvider(provider: ((Int) -> String?)?) {
        titleProvider = provider
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val childCount = parent.childCount
        // Walks only the attached child views; each one that starts a section gets its header
        // drawn in the gap getItemOffsets left above it.
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val position = params.viewAdapterPosition
            if (params.isItemRemoved) {
                // Item is being removed: shift it down by its own height
                child.layout(child.left, child.top + child.height, child.right, child.bottom)
            }
            // Checked after the removal shift, so the shift still happens without a provider.
            val provider = this.titleProvider ?: continue
            if (position < 0) {
                continue
            }
            val title = provider(position)
            if (title == null) {
                continue
            }
            // For position 0 this asks for -1, and a null result there makes the first item a
            // section start.
            val prev = provider(position - 1)
            if (prev == null) {
                drawHeader(c, left, right, child, params, title)
            } else {
                if (prev != title) {
                    drawHeader(c, left, right, child, params, title)
                }
            }
        }
    }

    private fun drawHeader(c: Canvas, left: Int, right: Int, child: View, params: RecyclerView.LayoutParams, title: String) {
        // The divider sits at the top of the reserved gap, one stroke width lower, and adds
        // translationY so it moves with animated items.
        val dividerTop = (child.top - params.topMargin - headerHeight).toFloat() + dividerPaint.strokeWidth.toFloat() + child.translationY
        c.drawLine(0f, dividerTop, right.toFloat(), dividerTop, dividerPaint)
        val fm = textPaint.fontMetrics
        // Baseline is the item's top edge shifted by (fm.top + fm.bottom) / 2; e.g. top -30 and
        // bottom 8 put it 11 px above that edge.
        val baseLine = ((child.top - params.topMargin).toFloat() - (-(fm.top + fm.bottom) / 2)) + child.translationY
        c.drawText(title, paddingStart.toFloat(), baseLine, textPaint)
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (!stickyEnabled) {
            return
        }
        // The cast fails for any layout manager that is not a LinearLayoutManager.
        val layoutManager = parent.layoutManager as LinearLayoutManager
        val firstVisiblePos = layoutManager.findFirstVisibleItemPosition()
        if (firstVisiblePos < 0) {
            return
        }
        val provider = this.titleProvider ?: return
        val title = provider(firstVisiblePos)
        if (title == null) {
            return
        }
        var translatedY = false
        val firstView = parent.findViewHolderForAdapterPosition(firstVisiblePos)
        // If the first position has no view holder, its height and top fall back to 0.
        val firstViewHeight = firstView?.itemView?.height ?: 0
        val firstViewTop = firstView?.itemView?.top ?: 0
        val nextTitle = provider(firstVisiblePos + 1)
        if (nextTitle != null && title != nextTitle) {
            // Next header is coming
            val secondViewTop = firstViewHeight + firstViewTop
            // When the next section's top is within headerHeight of the list top, the header is
            // shifted up by the overlap; e.g. headerHeight 111 and secondViewTop 80 translate by
            // -31.
            if (secondViewTop < headerHeight) {
                c.save()
                translatedY = true
                c.translate(0f, (secondViewTop - headerHeight).toFloat())
            }
        }

        // The background spans the padded width at the top and covers the items beneath it.
        c.drawRect(parent.paddingLeft.toFloat(), parent.paddingTop.toFloat(), (parent.width - parent.paddingRight).toFloat(), parent.paddingTop + headerHeight.toFloat(), backgroundPaint)
        textPaint.getTextBounds(title, 0, title.length, textBounds)
        // With integer halves, headerHeight 111 and a text height of 30 give a baseline at
        // paddingTop + 111 - (55 - 15) = paddingTop + 71.
        c.drawText(title, paddingStart.toFloat(), (parent.paddingTop + headerHeight.toFloat() - (headerHeight / 2 - textBounds.height() / 2)), textPaint)
        // Restores only when save was called, so save and restore stay paired.
        if (translatedY) {
            c.restore()
        }
    }

    /**
     * Uses the same section-start rule as onDraw, which paints into exactly this top offset; all
     * other items get no offset.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val provider = this.titleProvider ?: return
        val params = view.layoutParams as RecyclerView.LayoutParams
        val position = params.viewAdapterPosition
        if (position < 0) {
            return
        }
        val title = provider(position)
        if (title == null) {
            return
        }
        val prev = provider(position - 1)
        if (prev == null) {
            outRect.set(0, headerHeight, 0, 0)
            return
        }
        if (title != prev) {
            outRect.set(0, headerHeight, 0, 0)
        }
    }
}
