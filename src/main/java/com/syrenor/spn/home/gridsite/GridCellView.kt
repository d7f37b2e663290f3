/*
 * Draws one site cell of a grid (an icon, a one-line title, and optional delete and "hot"
 * overlays) and turns taps on the delete or edit areas into callbacks. bind wraps the data in a
 * CellItem and starts an icon load. It tries the logo URL first, then a favicon looked up by the
 * site URL, then a drawn letter. Each async callback first checks that the cell still holds the
 * same CellItem, then sets its state and invalidates, and onDraw draws according to that state.
 * The delete and edit hit areas are only computed while drawing, so click handling relies on an
 * earlier draw with the delete icon shown.
 */
package com.syrenor.spn.home.gridsite

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import com.syrenor.base.util.scaledToPx
import com.syrenor.dao.gen.GridSiteItem
import com.syrenor.process.appContext
import com.syrenor.spn.history.FaviconRepository
import com.syrenor.spn.ui.RoundedBitmapDrawable
import com.sysatro.bitmap.ErrorRequest
import com.sysatro.bitmap.ImageRequest as SuccessRequest
import com.sysatro.bitmap.asMain
import com.sysatro.busy.BusyManager
import com.sysatro.busy.ScheduledTask
import com.sysatro.cache.ImageLoader
import com.sysatro.cache.ImageRequest
import com.sysatro.cache.LoadRequest.Scheme
import com.sysatro.cache.withData
import free.speedvpn.video.downloader.R
import kotlin.math.sin

/**
 * 单个网站宫格 View
 */
class GridCellView(context: Context) : View(context) {
    companion object {
        /**
         * One id is taken once for the whole class and passed as the message code of every icon
         * request from every cell.
         */
        private val taskPriority = ScheduledTask.COMPANION.nextId()
        /**
         * The dimensions are converted to pixels once, through the application context, when the
         * companion is first used, so every cell shares the same values.
         */
        private val cellHeight = appContext.scaledToPx(95.5f)
        private val defaultColor = -0x1
        private val iconHeight = appContext.scaledToPx(48f)
        private val iconWidth = appContext.scaledToPx(48f)
        private val cornerRadius = appContext.scaledToPx(24f)
        private val iconTopMargin = appContext.scaledToPx(8f)
        private val folderIconHeight = appContext.scaledToPx(12f)
        private val folderIconWidth = appContext.scaledToPx(12f)
        private val lineSpacing = appContext.scaledToPx(22f)
        private val strokeWidth = appContext.scaledToPx(2f)
        private val folderCornerRadius = appContext.scaledToPx(2f)
        private val titleTextSize = appContext.scaledToPx(12f)
        private val titleBottomMargin = appContext.scaledToPx(8f)
        private val titlePadding = appContext.scaledToPx(5f)
        private val deleteTouchOffset = appContext.scaledToPx(22f)
        private val hotBadgeWidth = appContext.scaledToPx(33f)
        private val hotBadgeHeight = appContext.scaledToPx(16f)
        private val deleteIconSize = appContext.scaledToPx(24f)
        private val zeroDimen = appContext.scaledToPx(0f)
        private val badgeMargin = appContext.scaledToPx(6f)
        private val deleteTouchInset = appContext.scaledToPx(5f)
        private val letterTextSize = appContext.scaledToPx(20f)
        private val backgroundColor = -0x1
        private val letterCircleRadius = appContext.scaledToPx(20f)
        private val iconSize = appContext.scaledToPx(24f)
        private val folderLetterTextSize = appContext.scaledToPx(7f)
        private val subtitleTextSize = appContext.scaledToPx(8f)

        /**
         * Falls back to an empty string when the application context has no resources.
         */
        private val editLabel = appContext.resources?.getString(R.string.edit) ?: ""

        fun getCornerRadius(): Int {
            return cornerRadius
        }

        fun getHeight(): Int {
            return cellHeight
        }

        fun getAddIconUrl(): String {
            // Built with the loader's assets scheme, so the add button's icon goes through the
            // same request path as a remote logo.
            return Scheme.ASSETS.buildUri("gridsite/website_icon_add.webp")
        }
    }

    var folder = false
    var addButton = false

    var supportEdit = true
        set(value) { field = value }

    var canDelete = true
        set(value) { field = value }

    var inFolderCell = false
        set(value) { field = value }

    var onDeleteClick: ((View) -> Unit)? = null
        set(value) { field = value }

    var onEditClick: ((View) -> Unit)? = null
        set(value) { field = value }

    /**
     * These colours and the drawable are read from the view's own context when the cell is
     * constructed.
     */
    private var textColor: Int = context.getResources().getColor(R.color.g2_d)
    private var secondaryColor: Int = context.getResources().getColor(R.color.g7_d)
    private var deleteIcon = context.getResources().getDrawable(R.drawable.abc_grid_del_d)
    private var item: CellItem? = null
    /**
     * Only the down point is used for hit-testing in performClick, so the tap location is where
     * the finger went down.
     */
    private val downPt = Point()
    private val upPt = Point()
    private val contentRect = RectF()
    private val iconBounds = Rect()
    private val hotBadgeBounds = Rect()
    private val deleteBounds = Rect()
    private val deleteTouchArea = Rect()
    private val editTouchArea = RectF()
    private val titlePaint = Paint().apply {
        setAntiAlias(true)
        setTextSize(titleTextSize.toFloat())
        setTextAlign(Paint.Align.CENTER)
    }
    private val letterPaint = Paint().apply {
        setAntiAlias(true)
        setTextSize(letterTextSize.toFloat())
        setTextAlign(Paint.Align.CENTER)
        setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
        setColor(getResources().getColor(R.color.g10_d))
    }
    private val drawablePaint = Paint().apply {
        setAntiAlias(true)
        setStyle(Paint.Style.FILL)
    }
    private val backgroundPaint = Paint().apply {
        setAntiAlias(true)
        setColorFilter(null)
    }
    private val maskPaint = Paint().apply {
        setAntiAlias(true)
        setStyle(Paint.Style.FILL)
        setColor(Color.parseColor("#99000000"))
    }
    private val secondaryTextPaint = Paint().apply {
        setAntiAlias(true)
        setTextSize(subtitleTextSize.toFloat())
        setTextAlign(Paint.Align.LEFT)
        setColor(getResources().getColor(R.color.g10_d))
    }
    /**
     * The setter redraws only on a real change, so setting the same value again costs no
     * invalidation.
     */
    var showDeleteIcon: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                postInvalidate()
            }
        }
    var showHotIcon: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                postInvalidate()
            }
        }

    /**
     * 绑定数据
     */
    fun bind(data: GridSiteItem) {
        // An add button ignores the model's logo and always shows the bundled add icon.
        val url = if (addButton) getAddIconUrl() else data.resolveLogoUrl()
        val next = CellItem(url, data.title, data.url, data)
        val current = item
        // CellItem equality compares logo, title, URL and model, so rebinding identical data keeps
        // the current icon and any load already running.
        if (next == current) {
            return
        }
        if (current != null) {
            // The previous request is cancelled before the item is replaced. The new CellItem
            // starts with a null state, so drawIcon draws nothing until a callback sets one.
            BusyManager.cancel(current.taskId)
        }
        item = next
        loadRemoteIcon()
    }

    private val cellWidth: Int
        get() = if (getWidth() == 0) measuredWidth else getWidth()

    fun isDataChanged(data: GridSiteItem): Boolean {
        val si = item ?: return true
        // Compares the same four values that bind puts into CellItem, so a true result means bind
        // would start a new load.
        return !(data == si.model && data.title == si.title && data.resolveLogoUrl() == si.logoUrl && data.url == si.url)
    }

    private fun loadRemoteIcon() {
        val item = item ?: return
        // With no logo URL, the cell goes straight to the favicon lookup.
        if (item.logoUrl.isEmpty()) {
            loadCachedIcon()
            return
        }
        val builder = ImageRequest.Builder().apply {
            url = item.logoUrl
            // Folder cells ask for the smaller folder icon size, which lets the loader downsample
            // the bitmap.
            setMaxWidth(if (folder) folderIconWidth else iconWidth)
            setMaxHeight(if (folder) folderIconHeight else iconHeight)
            setProgressive(true)
            setCacheDisk(true)
            setIgnoreMemory(true)
            setDiskCacheEnabled(false)
            setDiskCache(SuccessRequest { response ->
                val bitmap = response.getBitmap()
                // The comparison drops results for a cell that has been rebound in the meantime,
                // because bind replaces item with a new CellItem whenever the data differs.
                if (this@GridCellView.item == item && bitmap != null) {
                    item.state = IconState.LoadedState
                    val target = RoundedBitmapDrawable(this@GridCellView.getContext().getResources(), bitmap)
                    target.cornerRadius = getCornerRadius().toFloat()
                    item.icon = target
                    postInvalidate()
                }
            }.asMain())
            // A failed logo load falls through to the favicon lookup, but only if the cell still
            // shows the same item.
            eventListener = ErrorRequest { _ ->
                if (this@GridCellView.item == item) {
                    loadCachedIcon()
                }
            }.asMain()
            cacheSettingsBuilder.apply {
                setMsgCode(taskPriority)
                setMaxConcurrency(2)
            }
        }
        // The returned id is kept so that bind can cancel this request when the cell is rebound.
        item.taskId = ImageLoader.loadBitmap(builder.build2())
    }

    private fun loadCachedIcon() {
        val item = item ?: return
        // A model already marked hidden skips the lookup and shows the letter placeholder
        // directly.
        if (item.model.url.isEmpty() || item.model.isHidden) {
            item.state = IconState.PlaceholderState
            postInvalidate()
            return
        }
        val builder = ImageRequest.Builder().apply {
            // The data key is the site URL, and CacheBitmapLoader resolves it to a bitmap.
            withData(item.model.url, CacheBitmapLoader)
            setMaxWidth(iconSize)
            setMaxHeight(iconSize)
            setProgressive(true)
            setCacheDisk(true)
            setIgnoreMemory(true)
            setDiskCacheEnabled(false)
            cacheSettingsBuilder.apply {
                setMsgCode(taskPriority)
                setMaxConcurrency(2)
            }
            setDiskCache(SuccessRequest { response ->
                val bitmap = response.getBitmap()
                if (this@GridCellView.item == item && bitmap != null) {
                    item.state = IconState.CachedState
                    val target = RoundedBitmapDrawable(this@GridCellView.getContext().getResources(),
                        bitmap)
                    // The favicon uses half the logo corner radius.
                    target.cornerRadius = (getCornerRadius() / 2f)
                    item.icon = target
                    this@GridCellView.postInvalidate()
                }
            }.asMain())
            eventListener = ErrorRequest { _ ->
                if (this@GridCellView.item == item) {
                    // A failure marks the model hidden. Any later load for this model then stops
                    // at the check above and shows the placeholder without trying again.
                    item.model.setHidden(true)
                    item.state = IconState.PlaceholderState
                    this@GridCellView.postInvalidate()
                }
            }.asMain()
        }
        item.taskId = ImageLoader.loadBitmap(builder.build2())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // These are ACTION_DOWN and ACTION_UP. The points are only recorded here, and click
            // detection itself is left to View.
            0 -> downPt.set(event.x.toInt(), event.y.toInt())
            1 -> upPt.set(event.x.toInt(), event.y.toInt())
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        val delete = onDeleteClick
        // The delete area is tested first, so a tap where it overlaps the edit area counts as a
        // delete.
        if (showDeleteIcon && isDeleteTouched(downPt)) {
            delete?.invoke(this)
            return true
        }
        val edit = onEditClick
        // Edit is offered only while the delete overlay is visible, and never for folder cells or
        // when supportEdit is false.
        if (showDeleteIcon && !folder && supportEdit && isEditTouched(downPt)) {
            edit?.invoke(this)
            return true
        }
        return super.performClick()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The drawing order sets the layering, so the delete icon and the badge paint over the
        // icon's corner.
        drawIcon(canvas)
        drawTitle(canvas)
        drawDeleteIcon(canvas)
        drawHotBadge(canvas)
    }

    private fun drawIcon(canvas: Canvas) {
        val item = item ?: return
        // A null state means no load has finished yet, so nothing is drawn in the icon slot.
        val state = item.state ?: return
        val halfWidth = iconWidth / 2f
        val halfHeight = iconHeight / 2f
        val centerX = cellWidth / 2f
        // The icon is centred horizontally in the cell and hangs iconTopMargin below the top. For
        // example, with cellWidth 300 px, iconWidth 144 px and iconTopMargin 24 px, the bounds are
        // 78, 24, 222, 168.
        val centerY = iconTopMargin + halfHeight
        iconBounds.set(
            Math.round(centerX - halfWidth),
            Math.round(centerY - halfHeight),
            Math.round(centerX + halfWidth),
            Math.round(centerY + halfHeight)
        )
        when (state) {
            // A loaded logo already carries rounded corners and fills the whole slot.
            IconState.LoadedState -> {
                val drawable = item.icon
                if (drawable != null) {
                    drawable.setBounds(iconBounds)
                    drawable.draw(canvas)
                } else {
                    drawLetterIcon(canvas, iconBounds, item)
                }
            }

            IconState.CachedState -> {
                val drawable = item.icon
                if (drawable != null) {
                    // A favicon is drawn smaller, on a rounded background, as described in
                    // drawRoundedDrawable.
                    drawRoundedDrawable(canvas, iconBounds, drawable)
                } else {
                    drawLetterIcon(canvas, iconBounds, item)
                }
            }

            IconState.PlaceholderState -> {
                drawLetterIcon(canvas, iconBounds, item)
            }
        }
    }

    private fun drawRoundedDrawable(canvas: Canvas, bounds: Rect, drawable: Drawable) {
        val radius = if (folder) folderCornerRadius else cornerRadius
        contentRect.set(bounds)
        backgroundPaint.setColor(defaultColor)
        canvas.drawRoundRect(contentRect, radius.toFloat(), radius.toFloat(), backgroundPaint)
        // The inset centres an iconSize square inside the slot. A 144 px slot with a 72 px favicon
        // gives 36 px on each side, and a slot smaller than iconSize is clamped to no inset.
        var space = (bounds.width() - iconSize) / 2f
        space = maxOf(space, 0f)
        contentRect.inset(space, space)
        // A new Rect is allocated on every call, unlike the shared contentRect.
        val rect = Rect()
        contentRect.roundOut(rect)
        drawable.setBounds(rect)
        drawable.draw(canvas)
    }

    private fun drawLetterIcon(canvas: Canvas, bounds: Rect, item: CellItem) {
        val radius = if (folder) folderCornerRadius else cornerRadius
        contentRect.set(bounds)
        backgroundPaint.setColor(defaultColor)
        canvas.drawRoundRect(contentRect, radius.toFloat(), radius.toFloat(), backgroundPaint)
        // The background paint is reused for a circle in the model's own colour, drawn over the
        // rounded background.
        backgroundPaint.setColor(item.model.bgColor)
        canvas.drawCircle(contentRect.centerX(), contentRect.centerY(), letterCircleRadius.toFloat(), backgroundPaint)
        if (item.title.isEmpty()) {
            return
        }
        val letter = item.title.substring(0, 1)
        // The text size is reset on each call because folder and normal cells share this paint.
        letterPaint.textSize = (if (folder) folderLetterTextSize else letterTextSize).toFloat()
        letterPaint.setColorFilter(backgroundPaint.colorFilter)
        val metrics = letterPaint.getFontMetrics()
        // Half of the font's top plus bottom, negated, moves the baseline so the glyph sits around
        // the circle's centre instead of above it.
        val baseline = (-(metrics.top + metrics.bottom)) / 2f
        canvas.drawText(letter, contentRect.centerX(), contentRect.centerY() + baseline, letterPaint)
    }

    private fun drawTitle(canvas: Canvas) {
        titlePaint.setColor(textColor)
        var text = item?.displayTitle ?: ""
        val measured = titlePaint.measureText(text)
        val max = (cellWidth - (titlePadding * 2)).toFloat()
        // For example, with max at 90 px, a 120 px title and 10 px for "...", breakText keeps the
        // characters that fit in 80 px, and the dots are added after them.
        if (measured > max) {
            val ellipsisWidth = titlePaint.measureText("...")
            val end = titlePaint.breakText(text, 0, text.length, true, max - ellipsisWidth, null)
            text = text.substring(0, end) + "..."
            // The shortened text is stored back, so later draws measure text that already fits.
            // The full title comes back only when bind creates a new CellItem.
            item?.displayTitle = text
        }
        val metrics = titlePaint.getFontMetrics()
        val offset = (-(metrics.top + metrics.bottom)) / 2f
        // The baseline is placed from the bottom of the view, titleBottomMargin up and then
        // shifted by the same half-extent of the font used for the letter.
        val y = (height - titleBottomMargin) - offset
        canvas.drawText(text, cellWidth / 2f, y, titlePaint)
    }

    private fun drawDeleteIcon(canvas: Canvas) {
        if (!showDeleteIcon) {
            return
        }
        val size = deleteIconSize
        // The icon sits two-thirds inside the logo's right edge and one-third above its top. With
        // size 72, x is right minus 48 and y is top minus 24.
        val x = iconBounds.right - (size * 2) / 3
        val y = iconBounds.top - (size / 3)
        deleteBounds.set(x, y, x + size, y + size)
        deleteTouchArea.set(deleteBounds)
        // A negative inset grows the touch rectangle by deleteTouchInset on every side, so it is
        // larger than the drawn icon.
        deleteTouchArea.inset(-deleteTouchInset, -deleteTouchInset)
        // The edit area is the whole icon slot, refined later by isEditTouched.
        editTouchArea.set(iconBounds)
        deleteIcon.setBounds(deleteBounds)
        deleteIcon.draw(canvas)
    }

    private fun drawHotBadge(canvas: Canvas) {
        if (!showHotIcon) {
            return
        }
        val height = hotBadgeHeight
        val width = hotBadgeWidth
        // The badge is centred on a point 20 px left of the icon's right edge and straddles the
        // icon's top edge.
        val left = iconBounds.right - (width / 2) - 20
        val top = iconBounds.top - (height / 2)
        hotBadgeBounds.set(left, top, left + width, top + height)
        // The paints are created on each draw.
        val backgroundPaint = Paint().apply {
            setStyle(Paint.Style.FILL)
            setColor(Color.parseColor("#FFFF1744"))
        }
        val rectF = RectF(hotBadgeBounds)
        // A corner radius of half the height gives the badge fully rounded ends.
        canvas.drawRoundRect(rectF.left, rectF.top, rectF.right, rectF.bottom, (height / 2).toFloat(),
            (height / 2).toFloat(), backgroundPaint)

        val textPaint = Paint().apply {
            setStyle(Paint.Style.FILL)
            setColor(Color.parseColor("#FFFFFFFF"))
            setStrokeWidth(appContext.scaledToPx(3f).toFloat())
            setTextSize(appContext.scaledToPx(12f).toFloat())
            setTextAlign(Paint.Align.CENTER)
        }
        val metrics = textPaint.getFontMetrics()
        // Half the font height minus its bottom extent centres the text vertically on the badge's
        // middle.
        val offset = ((metrics.bottom - metrics.top) / 2) - metrics.bottom
        val y = rectF.centerY() + offset
        canvas.drawText("hot", rectF.centerX(), y, textPaint)
    }

    private fun isDeleteTouched(point: Point): Boolean {
        // The touch area holds whatever drawDeleteIcon last computed, so this stays false until
        // the icon has been drawn.
        return showDeleteIcon && deleteTouchArea.contains(point.x, point.y)
    }

    private fun isEditTouched(point: Point): Boolean {
        // The bounds are strict on all sides, and the top is pushed down by deleteTouchOffset
        // times one plus sin 16°. A band along the top of the icon therefore never counts as an
        // edit tap.
        return showDeleteIcon && point.x > editTouchArea.left && point.x < editTouchArea.right && point.y < editTouchArea.bottom && point.y > editTouchArea.top + deleteTouchOffset + sin(
            Math.toRadians(16.0)
        ) * deleteTouchOffset
    }

    /**
     * The three states match the three sources tried in order: logo, cached favicon, and drawn
     * letter.
     */
    private sealed class IconState {
        object PlaceholderState : IconState()
        object CachedState : IconState()
        object LoadedState : IconState()
    }

    /**
     * Holds one binding's data together with the mutable load results, which only the callbacks
     * for this binding write.
     */
    private inner class CellItem(
        val logoUrl: String,
        val title: String,
        val url: String,
        val model: GridSiteItem
    ) {
        var displayTitle: String = title
        var icon: RoundedBitmapDrawable? = null
        var state: IconState? = null
        var taskId = 0

        override fun equals(other: Any?): Boolean {
            val next = other as? CellItem ?: return false
            return logoUrl == next.logoUrl && title == next.title && url == next.url && model == next.model
        }

        /**
         * Leaving url out still keeps the contract, because items that are equal also match on the
         * three hashed fields.
         */
        override fun hashCode(): Int {
            return ((logoUrl.hashCode() * 31) + title.hashCode()) * 31 + model.hashCode()
        }
    }

    /**
     * Used as the data loader for favicon requests, turning a site URL into a bitmap or null.
     */
    private object CacheBitmapLoader : (String) -> Bitmap? {
        override fun invoke(url: String): Bitmap? {
            return queryCachedBitmap(url)
        }

        fun queryCachedBitmap(url: String): Bitmap? {
            // A null result leaves the request with no bitmap, so the success callback skips the
            // update.
            return FaviconRepository.findFavicon(url, false)
        }
    }
}
