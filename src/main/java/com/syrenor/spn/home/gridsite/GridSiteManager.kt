/*
 * Keeps a grid of frequently visited sites in the DAO's frequent-visit table in step with a
 * favourites JSON file in the app's files directory, and maps site URLs and hosts to logo URLs.
 * getFavoriteListFlow reads that file and fills the two tag maps and cachedFavorites.
 * fetchFavoritesFlow filters and sorts the file's list only while the default-loaded preference is
 * unset, and buildFavoriteSyncFlow inserts the sites not yet stored and then sets that preference.
 * syncFavorites wraps that sync in a stage that stops the flow and later resumes it, and ends with
 * the ordered table contents. addFavoriteFlow and normalizePositionsFlow append or renumber rows,
 * using AppContextHolder.positionStep() as the gap between positions, while lookupTag and
 * getTagForUrl only find tags once a load has filled the maps.
 */
package com.syrenor.spn.home.gridsite

import com.syrenor.dao.gen.DaoSession
import com.syrenor.dao.gen.FrequentVisitDao.FrequentVisitProperties
import com.syrenor.dao.gen.GridSiteItem
import com.syrenor.dao.gen.ItemType
import com.syrenor.process.AppContextHolder
import com.syrenor.spn.event.AppPreferences
import com.sysatro.bitmap.JsonCallback
import com.sysatro.bitmap.configure
import com.sysatro.busy.ScheduledTask
import com.sysatro.cache.BoxRequest
import com.sysatro.cache.ImageLoader
import com.sysatro.cache.LoadRequest.Scheme
import com.sysatro.chain.Chain
import com.sysatro.chain.ChainHandle
import com.sysatro.chain.SkipChain
import us.zaltemex.common.a.BaseApplication
import com.google.gson.reflect.TypeToken
import java.util.Collections
import java.util.Random

object GridSiteManager {

    /**
     * Exposes the object as a static field for Java callers.
     */
    @JvmField
    val instance: GridSiteManager = this

    /**
     * One id, taken when the object is initialised, set as the message code on both the sync stage
     * of syncFavorites and the file load of getFavoriteListFlow, each also limited to one
     * concurrent run.
     */
    private val sizeLimit = ScheduledTask.COMPANION.nextId()

    /**
     * Keyed by full site URL, valued by logo URL; filled from the favourites file and by the sync
     * flow.
     */
    private val urlTagMap = HashMap<String, String>()
    private val hostTagMap = HashMap<String, String>()

    private val colors = arrayOf("#666666", "#1e88e5", "#d22f30", "#5b6bc0", "#1e88e5")

    /**
     * Picks uniformly among the five entries, so "#1e88e5", listed twice, comes back two times in
     * five.
     */
    fun randomColor() = colors[Random().nextInt(colors.size)]

    // Returns the host without its first label, or the whole host for google hosts
    private fun parseHost(url: String): String? {
        val start = when {
            // The https prefix is matched ignoring case and the http prefix exactly; any other
            // start returns null.
            url.startsWith("https://", true) -> 8
            url.startsWith("http://") -> 7
            else -> -1
        }
        if (start == -1) return null
        val head = url.substring(start)
        // Cuts at the first slash, so a URL with no path keeps the whole remainder as its host.
        val headIndex = head.indexOf('/')
        val host = head.run {
            if (headIndex != -1) substring(0, headIndex) else this
        }
        val dotIndex = host.indexOf('.')
        var domain = if (dotIndex == -1) "" else host.substring(dotIndex + 1)
        if (domain.startsWith("google", true)) domain = host
        return domain
    }

    fun getTagForUrl(url: String): String? = urlTagMap[url]

    fun lookupTag(url: String, strict: Boolean = false): String? {
        val host = parseHost(url) ?: return ""
        var tag = hostTagMap[host]
        if (tag.isNullOrEmpty()) {
            if (host.contains("google.com")) {
                tag = hostTagMap["www.google.com"]
            } else {
                // HashMap iteration order is unspecified, so when several keys match the host,
                // which tag is chosen is not fixed.
                for (loop in hostTagMap.keys) {
                    val flag = host.startsWith(loop) || host.endsWith(loop) || host.contains(loop, true)
                    if (flag) {
                        tag = hostTagMap[loop]
                        break
                    }
                }
            }
        }
        return tag
    }

    /**
     * Emits true when at least one row has exactly the input URL, whatever its operation; the
     * count query is queued on the flow with then.
     */
    private fun buildUrlCheckFlow(session: DaoSession): Chain<String, Boolean> {
        return Chain { flow, url ->
            flow.then(session.frequentVisitDao.queryBuilder()
                    .where(FrequentVisitProperties.properties.urlProperty.eq(url))
                    .rxCount()
                    .map { it > 0 })
            false
        }
    }

    /**
     * Same count check as buildUrlCheckFlow, but rows whose operation equals the FirstType id are
     * not counted, so a URL stored only in such rows reads as absent.
     */
    fun createTypedUrlCheckFlow(session: DaoSession): Chain<String, Boolean> {
        return Chain { flow, url ->
            flow.then(session.frequentVisitDao.queryBuilder()
                    .where(FrequentVisitProperties.properties.urlProperty.eq(url),
                            FrequentVisitProperties.properties.operationProperty.notEq(ItemType.FirstType.INSTANCE.id))
                    .rxCount()
                    .map { it > 0 })
            false
        }
    }

    /**
     * Runs the favourites sync on the main thread, at most one at a time, then reads the table
     * ordered by position and then creation date. With filterDefaultType set, rows whose operation
     * is the FirstType id are left out of the result.
     */
    fun syncFavorites(session: DaoSession, filterDefaultType: Boolean = true): Chain<Any?, MutableList<GridSiteItem>> {
        // Shared by the first and last stage of this one chain, so the flow is resumed only when
        // this call was the one that stopped it.
        var isLockTask = false
        val ignore = Chain.create<Any?, Unit> { flow, _ ->
            isLockTask = flow.isStopped()
            flow.stop()
        }.onMain().configure {
            it.setMaxConcurrency(1)
            .setMsgCode(sizeLimit)
        }.link(buildFavoriteSyncFlow(session))
        val dbQueryParam = session.frequentVisitDao.queryBuilder().run {
            if (filterDefaultType) where(FrequentVisitProperties.properties.operationProperty.notEq(ItemType.FirstType.INSTANCE.id))
            orderAsc(FrequentVisitProperties.properties.positionProperty)
                    .orderAsc(FrequentVisitProperties.properties.createdDateProperty)
                    .rxList()
        }
        return ignore.link(dbQueryParam).chainTo { flow, list ->
            // Only resume when the flow was not already stopped before this task
            if (!isLockTask) {
                flow.resume()
            }
            list as MutableList<GridSiteItem>
        }
    }

    /**
     * Renumbers the list so the item at index i sits at i × positionStep(). Items whose position
     * changes also get the current time as endTime and the SecondType operation, and the chain
     * then yields true after saving.
     */
    fun normalizePositionsFlow(session: DaoSession): Chain<MutableList<GridSiteItem>, Boolean> {
        return Chain<MutableList<GridSiteItem>, MutableList<GridSiteItem>> { _, list ->
            val time = System.currentTimeMillis()
            list.forEachIndexed { index, item ->
                val positionInDB = item.position
                // Example: the item at index 3 belongs at 3 × positionStep(); if its stored
                // position differs it is rewritten, otherwise it is left untouched.
                val positionNormal = index * AppContextHolder.positionStep()
                if (positionInDB != positionNormal) {
                    item.position = positionNormal
                    item.endTime = time
                    item.operation = ItemType.SecondType.INSTANCE
                }
            }
            // The whole list, changed or not, is handed on to rxSaveAll.
            list
        }.link(session.frequentVisitDao.rxSaveAll()).map { true }
    }

    /**
     * For each site from fetchFavoritesFlow whose URL is not yet in the table, builds a row placed
     * after the current highest position, inserts them all at once, then marks the defaults as
     * loaded. For sites already stored, a row whose isHot differs from the file gets spanY set
     * from the file's isHot. effectiveInsertList is the one list shared by every stage and is also
     * the chain's value, empty when nothing was added.
     */
    private fun buildFavoriteSyncFlow(session: DaoSession): Chain<Any?, MutableList<GridSiteItem>> {
        val favoriteList = fetchFavoritesFlow(session)
        return favoriteList.chainTo { flow: ChainHandle<MutableList<GridSiteItem>>, list ->
            val effectiveInsertList = ArrayList<GridSiteItem>()
            if (!list.isNullOrEmpty()) {
                // Stays 0 on an empty table; otherwise it is one step past the highest stored
                // position.
                var startPosition = 0
                flow.then(session.frequentVisitDao.queryBuilder()
                    .orderDesc(FrequentVisitProperties.properties.positionProperty)
                    .limit(1)
                    .rxList()
                    .map { if (it.isNotEmpty()) startPosition = it[0].position + AppContextHolder.positionStep() }
                    .map { effectiveInsertList }
                    .map {
                        val currentTime = System.currentTimeMillis()
                        list.forEachIndexed { index, info ->
                            flow.then(Chain.createRoot<String> { info.url }
                                    .link(buildUrlCheckFlow(session))
                                    .map {
                                        if (!it) {
                                            val entry = GridSiteItem().also { item ->
                                                item.title = info.title
                                                item.url = info.url
                                                item.spanX = Integer.valueOf(info.isSq)
                                                item.type = info.type
                                                item.order = Integer.valueOf(info.orderIn)
                                                // Positions use the site's index in the whole list,
                                                // so skipped existing sites leave gaps: with
                                                // startPosition S, sites at index 0 and 2 get S and
                                                // S + 2 × step.
                                                item.position = startPosition + index * AppContextHolder.positionStep()
                                                // Subtracting the index gives each new row a
                                                // distinct time: index 0 gets the current time and
                                                // index 2 two milliseconds less.
                                                item.beginTime = currentTime - index
                                                item.endTime = currentTime - index
                                                item.operation = ItemType.SecondType.INSTANCE
                                                item.spanY = Integer.valueOf(info.isHot)
                                            }
                                            effectiveInsertList.add(entry)
                                        } else {
                                            // Only a row whose isHot differs from the file's value
                                            // is picked, so a row already in step is not
                                            // rewritten; among matches, the one with the highest
                                            // position is updated.
                                            val dbSiteItem = session.frequentVisitDao.queryBuilder()
                                                .where(FrequentVisitProperties.properties.urlProperty.eq(info.url),
                                                        FrequentVisitProperties.properties.isHotProperty.notEq(info.isHot))
                                                .orderDesc(FrequentVisitProperties.properties.positionProperty).limit(1).unique()
                                            dbSiteItem?.spanY = Integer.valueOf(info.isHot)
                                            dbSiteItem?.let {
                                                session.frequentVisitDao.update(it)
                                            }
                                            session.frequentVisitDao.queryBuilder()
                                                    .where(FrequentVisitProperties.properties.urlProperty.eq(info.url))
                                                    .limit(1).rxUnique()
                                                    .map { item ->
                                                        item?.let { site ->
                                                            urlTagMap[site.url] = info.logoUrl

                                                            site.url.takeIf(String::isNotEmpty)?.let { fullUrl ->
                                                                parseHost(fullUrl)?.let { host ->
                                                                    hostTagMap[host] = info.logoUrl
                                                                }
                                                            }
                                                        }
                                                    }
                                        }
                                        effectiveInsertList
                                    })
                        }
                        effectiveInsertList
                    }
                    .link(session.frequentVisitDao.rxInsertAll())
                    .map {
                        // Set only after the insert stage; until then, fetchFavoritesFlow keeps
                        // offering the file's defaults.
                        AppPreferences.setGridSiteDefaultLoaded(true)
                        effectiveInsertList
                    })
            }
            effectiveInsertList
        }
    }

    /**
     * Inserts a copy of the given item one step past the highest stored position. If its URL is
     * already stored with an operation other than the FirstType id, the chain is skipped with
     * ExistsResult instead. The input is held in a captured variable so the later copy stage can
     * reach it, and an insert result above zero maps to SuccessResult, anything else to
     * ErrorResult.
     */
    fun addFavoriteFlow(session: DaoSession): Chain<GridSiteItem, SaveResult> {
        var item: GridSiteItem? = null
        return Chain<GridSiteItem, String> { _, site ->
            item = site
            site.url
        }.link(createTypedUrlCheckFlow(session))
            .attachAction { flow: SkipChain.SkipFlow<SaveResult>, exists ->
                if (exists) {
                    flow.markSkipped()
                    SaveResult.ExistsResult
                } else {
                    SaveResult.ErrorResult
                }
            }.then(session.frequentVisitDao.queryBuilder()
                .orderDesc(FrequentVisitProperties.properties.positionProperty)
                .limit(1)
                .rxList())
            .thenWith<GridSiteItem> { _, list ->
                item!!.copy().let {
                    // On an empty table the copy keeps the position it came with.
                    if (list.isNotEmpty()) it.position = list[0].position + AppContextHolder.positionStep()
                    it.beginTime = System.currentTimeMillis()
                    it.endTime = System.currentTimeMillis()
                    it.operation = ItemType.SecondType.INSTANCE
                    it
                }
            }.then(session.frequentVisitDao.rxInsert())
            .finishWith { if (it > 0) SaveResult.SuccessResult else SaveResult.ErrorResult }
    }

    /**
     * Yields null once the default-loaded preference is set, so later syncs add nothing. Before
     * that, it loads the file and keeps only sites whose defAdded equals "1", sorted by order,
     * skipping the rest of the chain when the file is empty or no site is kept.
     */
    private fun fetchFavoritesFlow(session: DaoSession): Chain<Any?, List<SiteInfo>?> {
        return Chain.createRoot<List<SiteInfo>?> { all ->
            if (!AppPreferences.getGridSiteDefaultLoaded()) {
                all.then(getFavoriteListFlow()
                    .attachAction { flow: SkipChain.SkipFlow<List<SiteInfo>?>, list ->
                        if (list.isNullOrEmpty()) {
                            flow.markSkipped()
                            list
                        } else {
                            val filter = list.filterTo(ArrayList()) { it.defAdded == "1" }
                            val sortFilter = sortByOrder(filter)
                            if (sortFilter.isEmpty()) flow.markSkipped()
                            sortFilter
                        }
                    }
                    .thenWith<List<SiteInfo>?> { flow, list ->
                        list!!
                        // Whatever the count, this stage hands on the sorted list itself as its
                        // value.
                        flow.then(session.frequentVisitDao.rxCount()
                            .chainTo { flowFilter, count ->
                                if (count != 0L) {
                                    val filter = ArrayList<SiteInfo>()
                                    list.forEach { site ->
                                        flowFilter.then(Chain.createRoot<String> { site.url }
                                            .link(createTypedUrlCheckFlow(session))
                                            .map {
                                                filter.add(site)
                                                filter
                                            })
                                    }
                                }
                                list
                            })
                        list
                    }.finishWith { it })
            }
            null
        }
    }

    /**
     * Reads the JSON file through ImageLoader as a file-scheme request and decodes it into a list
     * of SiteInfo. A non-null result is copied into cachedFavorites, and each site's logoUrl is
     * stored by URL and, for URLs that parse, by host. A null result leaves cachedFavorites empty
     * and the tag maps as they were.
     */
    fun getFavoriteListFlow(): Chain<Any?, List<SiteInfo>?> {
        return Chain.createRoot<BoxRequest> {
            BoxRequest.DownloadRequestBuilder().run {
                url = Scheme.FILE.buildUri(getFavoriteFilePath())
                // The anonymous TypeToken subclass keeps the generic List<SiteInfo> type available
                // to Gson at run time.
                setCallback(JsonCallback<List<SiteInfo>>(object : TypeToken<List<SiteInfo>>() {}.type) { })
                build()
            }
        }.link(ImageLoader.withData<JsonCallback.JsonResult<List<SiteInfo>>>())
            .map { result ->
                val list = result?.json
                if (list != null) {
                    cachedFavorites = ArrayList<SiteInfo>().apply { addAll(list) }
                    list.forEach { site ->
                        urlTagMap[site.url] = site.logoUrl
                        site.url.takeIf(String::isNotEmpty)?.let { fullUrl ->
                            parseHost(fullUrl)?.let { host ->
                                hostTagMap[host] = site.logoUrl
                            }
                        }
                    }
                } else {
                    cachedFavorites = ArrayList()
                }
                list
            }
            .configure {
                it.setMsgCode(sizeLimit)
                .setMaxConcurrency(1)
            }
    }

    fun getFavoriteFilePath(): String {
        // Lives in the app's private files directory, so the file goes away when the app's data is
        // cleared.
        return BaseApplication.getContext().filesDir.path + "/grid_site_favorite.json"
    }

    /**
     * Compares the order strings as integers, so "2" sorts before "10". A null element or a
     * non-numeric order is logged and treated as equal.
     */
    private object OrderComparator : Comparator<SiteInfo?> {
        override fun compare(f1: SiteInfo?, f2: SiteInfo?): Int {
            try {
                return Integer.valueOf(f1!!.order) - Integer.valueOf(f2!!.order)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return 0
        }
    }

    /**
     * Written by getFavoriteListFlow with a fresh copy of each loaded list, or an empty list when
     * nothing was decoded.
     */
    private var cachedFavorites: MutableList<SiteInfo>? = null

    /**
     * Sorts in place and returns the same list. Collections.sort is stable, so sites whose order
     * compares equal keep their file order.
     */
    fun sortByOrder(listBean: ArrayList<SiteInfo>): ArrayList<SiteInfo> {
        if (listBean.size == 0) return listBean
        Collections.sort(listBean, OrderComparator)
        return listBean
    }

    /**
     * Outcome of addFavoriteFlow, each carrying a short message for exists, success or error.
     */
    sealed class SaveResult(private val msg: String) {
        object ExistsResult : SaveResult("已存在")
        object SuccessResult : SaveResult("成功")
        object ErrorResult : SaveResult("错误")
    }
}
