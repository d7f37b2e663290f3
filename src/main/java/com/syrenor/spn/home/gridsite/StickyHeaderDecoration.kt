/*
 * Draws section headers for a RecyclerView from a label provider that maps an item position to a
 * group label or null. getItemOffsets reserves headerHeight above the first item of each group.
 * onDraw writes the group label into that gap as the items scroll, and onDrawOver paints a pinned,
 * white-backed header for the first visible item's group. The pinned header is pushed up as the
 * next group arrives. All three methods use the same rule: an item starts a group when it has a
 * label and the position before it has none or a different one.
 */
package com.syrenor.spn.home.gridsite

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrenor.util.DisplayUtils

class StickyHeaderDecoration(context: Context) : RecyclerView.ItemDecoration() {

    // 配置
    private var labelProvider: ((Int) -> String?)? = null
    /**
     * Turns off only the pinned header in onDrawOver. Reserved gaps and in-list labels are still
     * drawn.
     */
    private var stickyEnabled = true

    // 悬停 Header 的视觉参数
    private val paddingStart = DisplayUtils.dpToPx(context, 16f)
    private val backgroundColor = Color.WHITE
    /**
     * Used both as the gap reserved above each group and as the height of the pinned header, so
     * the two line up.
     */
    private val headerHeight = DisplayUtils.dpToPx(context, 40f)
    private val textSize = DisplayUtils.dpToPx(context, 13f)
    private val textColor = Color.BLACK

    // 画笔
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused on each draw call to measure label height without allocating.
     */
    private val textBounds = Rect()

    init {
        backgroundPaint.color = backgroundColor
        textPaint.textSize = textSize.toFloat()
        textPaint.color = textColor
    }

    /**
     * The provider is also called with position - 1, which is -1 for the first item. It must
     * handle that, and returning null there gives the first item a header.
     */
    fun setLabelProvider(labelProvider: ((Int) -> String?)?) {
        this.labelProvider = labelProvider
    }

    fun setStickyEnabled(stickyEnabled: Boolean) {
        this.stickyEnabled = stickyEnabled
    }

    // 1. 绘制：绘制途中出现的静态 Header
    override fun onDraw(
        c: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.onDraw(c, parent, state)

        // left and right are passed to drawHeaderText, but the label is placed only by
        // paddingStart.
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // Uses the layout position to match the position that getItemOffsets used for the same
            // child.
            val position = params.viewLayoutPosition

            labelProvider?.let { provider ->
                val currentLabel: String? = provider.invoke(position)

                if (currentLabel != null) {
                    // This call is the same group-start test as in getItemOffsets, so text is
                    // drawn only where a gap was reserved.
                    val previousLabel = provider.invoke(position - 1)

                    // 逻辑：如果上一个位置没有 label，或者 label 与当前不同 -> 绘制当前分组的 Header
                    if (previousLabel == null) {
                        drawHeaderText(c,left,right, child, params, currentLabel)
                    } else if (previousLabel != currentLabel) {
                        drawHeaderText(c,left,right, child, params, currentLabel)
                    }
                }
            }
        }
    }

    private fun drawHeaderText(
        canvas: Canvas,
        left:Int,
        right: Int,
        child: View,
        params: RecyclerView.LayoutParams,
        label: String
    ) {
        textPaint.getTextBounds(label, 0, label.length, textBounds)
        // Centres the text vertically in the gap above the child. With headerHeight 120px and text
        // 30px tall, the baseline sits 45px above the child's top, so the text spans top-75 to
        // top-45 around the gap's middle at top-60.
        canvas.drawText(
            label,
            paddingStart.toFloat(),
            (child.top - params.topMargin - (headerHeight / 2 - textBounds.height() / 2)).toFloat(),
            textPaint
        )
    }

    // 2. 绘制：顶部悬停的 Header
    override fun onDrawOver(
        c: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // The cast needs a LinearLayoutManager or a subclass; any other layout manager throws
        // here.
        val layoutManager = parent.layoutManager as LinearLayoutManager
        val topPosition = layoutManager.findFirstVisibleItemPosition()

        // findFirstVisibleItemPosition returns a negative value when nothing is laid out, so
        // nothing is pinned then.
        if (!stickyEnabled || topPosition < 0) return

        labelProvider?.let { provider ->
            val topLabel: String? = provider.invoke(topPosition)
            if (topLabel != null) {
                val topChild: View? = parent.findViewHolderForAdapterPosition(topPosition)?.itemView
                // A missing view holder counts as height 0 and top 0. The bottom is then below
                // headerHeight, so the header is pushed fully off-screen if the next label
                // differs.
                val topChildHeight = topChild?.height ?: 0
                val topChildTop = topChild?.top ?: 0

                // 检查下一个 View 是否属于新分组，实现“推走”效果
                var nextLabelIsDifferent = false
                val nextLabel: String? = provider.invoke(topPosition + 1)
                if (nextLabel != null && nextLabel != topLabel) {
                    // 计算偏移量：如果下一个Header进入了视口，当前Header 需要向上移动
                    if (topChildHeight + topChildTop < headerHeight) {
                        nextLabelIsDifferent = true
                    }
                }

                if (nextLabelIsDifferent) {
                    c.save()
                    // Shifts the header by the amount the top item's bottom is above headerHeight.
                    // With height 100, top -70 and headerHeight 120, the bottom is at 30 and the
                    // header moves up 90px.
                    c.translate(0f, (topChildHeight + topChildTop - headerHeight).toFloat())
                }

                // 绘制背景
                c.drawRect(
                    parent.paddingLeft.toFloat(),
                    parent.paddingTop.toFloat(),
                    (parent.width - parent.paddingRight).toFloat(),
                    (parent.paddingTop + headerHeight).toFloat(),
                    backgroundPaint
                )

                // 绘制文字
                textPaint.getTextBounds(topLabel, 0, topLabel.length, textBounds)
                // Same centring as drawHeaderText, measured from paddingTop: with 120px height and
                // 30px text, the baseline is at paddingTop+75.
                c.drawText(
                    topLabel,
                    paddingStart.toFloat(),
                    (parent.paddingTop + headerHeight -
                            (headerHeight / 2 - textBounds.height() / 2)).toFloat(),
                    textPaint
                )

                if (nextLabelIsDifferent) {
                    // Balances the save() above so the translation does not carry over to later
                    // drawing on this canvas.
                    c.restore()
                }
            }
        }
    }

    // 3. 为 Header 预留空间
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)

        // Without a provider no space is reserved, and the draw methods then draw nothing either.
        labelProvider?.let { provider ->
            val params = view.layoutParams as RecyclerView.LayoutParams
            val position = params.viewLayoutPosition

            val currentLabel = provider.invoke(position)
            if (currentLabel != null) {
                val previousLabel = provider.invoke(position - 1)

                // 只有新分组的第一个 Item，或者第一个 Item，才需要预留 Header 空间
                if (previousLabel == null) {
                    // Only the top offset is set. Items that do not start a group keep their
                    // default zero offsets.
                    outRect.set(0, headerHeight, 0, 0)
                } else if (currentLabel != previousLabel) {
                    outRect.set(0, headerHeight, 0, 0)
                }
            }
        }
    }
}
