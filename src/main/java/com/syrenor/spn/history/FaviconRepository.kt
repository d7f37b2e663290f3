package com.syrenor.spn.history

import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import com.syrenor.dao.DaoProvider
import com.syrenor.dao.gen.HistoryDao.HistoryDaoProperties
import com.syrenor.dao.gen.HistoryEntity
import com.syrenor.process.BrowserNavigator
import com.syrenor.spn.mode.PrivateModeSwitch
import com.syrenor.base.AppLog
import com.syrenor.util.BitmapUtils
import com.sysatro.busy.BusyManager
import com.sysatro.busy.ScheduledTask
import java.io.ByteArrayOutputStream
import java.io.IOException

object FaviconRepository {

    /**
     * Group id shared by every icon-save task this object builds, set on each through setMsgCode.
     */
    private val iconTaskGroup = ScheduledTask.COMPANION.nextId()

    fun recordVisit(url: String?, title: String?, bitmap: Bitmap?) {
        if (url != null && !TextUtils.isEmpty(url) && !url.contains("file:///")) {
            if (!BrowserNavigator.SpecialUrlChecker.isNewTabUrl(url)) {
                if (!PrivateModeSwitch.getInstance().isEnabled()) {
                    val model = HistoryEntity()
                    // A title equal to the URL is stored as empty, and a null title also becomes
                    // empty.
                    model.title = if (TextUtils.equals(url, title)) "" else title ?: ""
                    model.url = url

                    enqueueIconSave(model, bitmap)
                }
            }
        }
    }

    private fun enqueueIconSave(
        model: HistoryEntity, bitmap: Bitmap?
    ) {
        // Same URL filters as recordVisit; returning here means no task is queued.
        if (TextUtils.isEmpty(model.url) || model.url.contains("file:///")
            || BrowserNavigator.SpecialUrlChecker.isNewTabUrl(model.url)
        ) {
            return
        }

        // Everything in this lambda runs when BusyManager executes the task, so encoding and
        // database writes do not happen inside the caller's call.
        val task = ScheduledTask.Builder().setAction {
            if (bitmap != null) {
                var bitmap2 = bitmap
                var baos: ByteArrayOutputStream? = null
                try {
                    AppLog.d("icon", "receiver icon")
                    // Bitmaps over 409600 bytes are scaled so the longer side becomes 320 px with
                    // the aspect ratio kept; e.g. 1000x2000 gives w = 1000*320/2000 = 160, so
                    // 160x320.
                    if (bitmap.byteCount > 400 * 1024) {
                        if (bitmap.width <= bitmap.height) {
                            val w = bitmap.width * 320 / bitmap.height
                            bitmap2 = BitmapUtils.scaleBitmap(bitmap, w, 320)
                        } else {
                            val h = bitmap.height * 320 / bitmap.width
                            bitmap2 = BitmapUtils.scaleBitmap(bitmap, 320, h)
                        }
                    }
                    baos = ByteArrayOutputStream()
                    // Encoded as PNG at quality 100; if scaling or compression throws, the
                    // exception is only printed and the task goes on.
                    bitmap2!!.compress(Bitmap.CompressFormat.PNG, 100, baos)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    try {
                        baos?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                // baos is non-null whenever the stream was created, even if compress then threw,
                // so logoBytes takes whatever the stream holds.
                if (baos != null) {
                    model.logoBytes = baos.toByteArray()
                }
            } else {// point the logo at the site's favicon
                val uri = Uri.parse(model.url)
                val host = uri.host
                if (host != null && !host.isEmpty()) {
                    val index = model.url.indexOf(host)
                        .plus(host.length)
                    if (index >= 0 && index < model.url.length) {
                        val icon = model.url.substring(0, index)
                        val logoUrl = (if (icon.startsWith("http")) icon else "http://" + icon) +  "/"+ "favicon.ico"
                        model.logoUrl = logoUrl
                    }
                }
            }
            if (TextUtils.equals(model.url, model.title)) {
                model.title = ""
            }
            // null means the query threw and the matching rows were deleted, which leads to an
            // insert below.
            val list = queryByUrl(model.url)
            model.updateDate = System.currentTimeMillis()
            // The first match keeps its id and createdDate, and keeps its old icon bytes when this
            // visit produced none.
            if (list != null && list.size > 0) {
                model.id = list[0].id
                model.createdDate = list[0].createdDate
                if (model.logoBytes == null) {
                    model.logoBytes = list[0].logoBytes
                }
                DaoProvider.instance.daoSession.historyDao.update(model)
                // The first match was reused for the update; any other matches are duplicates of
                // the same page and are deleted.
                list.removeAt(0)
                if (list.size > 0) {// remove the remaining duplicates
                    DaoProvider.instance.daoSession.historyDao.deleteEntities(list)
                }
            } else {
                // Trimming runs before the insert, so at 250 or more rows five are removed before
                // the new row is added.
                trimOldEntries()
                model.createdDate = System.currentTimeMillis()
                DaoProvider.instance.daoSession.historyDao.insert(model)
            }

        }.setMsgCode(iconTaskGroup).setMsgType(ScheduledTask.ExecutionMode.ALONE_EXECUTE).build()
        BusyManager.enqueue(task)
    }

    private fun queryByUrl(url: String): MutableList<HistoryEntity>? {
        var search = url
        if (search.startsWith("http://")) {
            search = url.substring(7)
        } else if (search.startsWith("https://")) {
            search = url.substring(8)
        }
        if (search.startsWith("www.")) {
            search = search.substring(4)
        }
        try {
            val list1 = DaoProvider.instance.daoSession.historyDao.queryBuilder().where(
                HistoryDaoProperties.properties.urlProperty.like("%" + search)
            ).list().filter { stripScheme(it.url) == search }
            return list1.toMutableList()
        } catch (e: RuntimeException) {
            // If the query or filter throws, every row matching the LIKE pattern is deleted and
            // null is returned.
            DaoProvider.instance.daoSession.historyDao.deleteEntities(DaoProvider.instance.daoSession.historyDao.queryBuilder().where(
                HistoryDaoProperties.properties.urlProperty.like("%" + search)
            ).list())
            return null
        }

    }

    /**
     * Applies the same prefix stripping as queryByUrl so stored URLs compare in one form; null
     * stays null.
     */
    private fun stripScheme(url: String?): String? {
        var s = url ?: return null
        if (s.startsWith("http://")) s = s.substring(7) else if (s.startsWith("https://")) s = s.substring(8)
        if (s.startsWith("www.")) s = s.substring(4)
        return s
    }

    /**
     * At 250 or more rows, deletes the five with the oldest updateDate; below that nothing is
     * removed.
     */
    private fun trimOldEntries() {
        val count = DaoProvider.instance.daoSession.historyDao.queryBuilder()
            .count()
        if (count >= 250) {
            val list = DaoProvider.instance.daoSession.historyDao.queryBuilder()
                .orderAsc(HistoryDaoProperties.properties.updateDateProperty)
                .limit(5)
                .list()
            if (list != null && list.size > 0) {
                DaoProvider.instance.daoSession.historyDao.deleteEntities(list)
            }
        }
    }

    /**
     * Returns the first decodable stored icon for the host of queryUrl, or null when no matching
     * row has usable logoBytes.
     */
    fun findFavicon(queryUrl: String, cascade: Boolean): Bitmap? {
        val uri = Uri.parse(queryUrl)
        val queryBuilder = DaoProvider.instance.daoSession.historyDao.queryBuilder()
        val urlProperty = HistoryDaoProperties.properties.urlProperty
        val host = uri.host
        val pattern = if (cascade && host != null && host.startsWith("www.")) {
            "%" + host.substring(4) + "%"
        } else {
            "%://" + uri.host + "%"
        }
        // Only rows with stored bytes qualify, and cascade reads one row while the other case
        // reads up to three.
        val list = queryBuilder.where(
            urlProperty.like(pattern),
            HistoryDaoProperties.properties.logoBytesProperty.isNotNull
        ).limit(if (cascade) 1 else 3).list()
        for (entity in list) {
            val bytes = entity.logoBytes
            // Empty arrays and bytes that fail to decode are skipped so the next row is tried.
            if (bytes == null || bytes.size <= 0) {
                continue
            }
            val decodeByteArray = BitmapUtils.decodeByteArray(bytes, 0, bytes.size)
            if (decodeByteArray != null) {
                return decodeByteArray
            }
        }
        return null
    }
}
