/*
 * Keeps the download records in downloadItemDao in step with the UI and with the files on disk,
 * and starts, pauses, resumes, renames, moves and deletes downloads through DownloadTaskManager
 * and DownloadHelper. One shared instance owns a PeriodicWorker thread whose looper backs handler,
 * so most database and file work here is posted and runs one task at a time, in post order, on
 * that thread; some results go back to the main thread through MainHandler. Three EntityObserver
 * objects feed the CopyOnWriteArrayList and LiveData pairs for the download, playlist and private
 * lists, and queryByKeyAndOrder and searchByName swap the queries they run. Each DownloadParam
 * passes through fillParameter, which names the file, cleans the name and fills defaults before a
 * download starts. The worker's periodic task refills the download queue and starts merges for
 * group tasks that have stalled.
 */
package com.syrenor.spn.download

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.text.TextUtils
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.syrenor.common.util.StringUtil
import com.syrenor.dao.DaoProvider
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemDataDao
import com.syrenor.process.UrlUtils
import com.syrenor.process.appContext
import com.syrenor.spn.download.merge.MergeServiceClient
import com.syrenor.spn.download.merge.PeriodicWorker
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.WebViewTab
import com.syrenor.spn.ui.ToastHelper
import com.common.unit.ui.NetworkUtil
import com.syrenor.util.StringChecker
import com.calmeto.main.myfile.MediaFileUtils
import com.common.unit.DebugConfig
import com.common.unit.StorageUtils
import com.sysatro.bitmap.asLight
import com.sysatro.bitmap.asMain
import com.sysatro.dao.query.Expression
import com.sysatro.observe.CacheData
import com.sysatro.observe.FlowObserver
import com.sysatro.observe.ObservableValue
import com.tx.webkit.MimeTypeMap
import free.speedvpn.video.downloader.R
import us.zaltemex.common.a.BaseApplication as BaseApp
import us.zaltemex.common.cache.DebugLog
import us.zaltemex.common.cache.MainHandler
import us.zaltemex.common.cache.SystemUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.max

class DownloadFileFacade {

    companion object {

        /**
         * Created on the first call to getSharedInstance. No shown code ever clears it.
         */
        private var instance: DownloadFileFacade? = null

        private fun createInstance(): DownloadFileFacade? {
            if (instance == null) {
                instance = DownloadFileFacade()
            }
            return instance
        }

        @Synchronized
        fun getSharedInstance(): DownloadFileFacade {
            // The !! cannot fail, because createInstance assigns instance before it returns it.
            return createInstance()!!
        }

        /** The name the Java callers use for getSharedInstance. */
        fun getInstance(): DownloadFileFacade = getSharedInstance()

        /** The name AppInitializer uses for getSharedInstance. */
        fun getStore(): DownloadFileFacade = getSharedInstance()
    }

    //downloadsLiveData 用来LiveData表示下载数据列表
    val downloadsLiveData = MutableLiveData<List<DownloadItemData>>()
    //downloadArray 表示下载列表中的视频数据
    var downloadArray = CopyOnWriteArrayList<DownloadItemData>()
        private set
    //itemLiveData 表示当前下载的视频信息
    val itemLiveData = MutableLiveData<DownloadItemData>()

    /**
     * Playlist rows for the UI, backed by playListItems, which the observer built in init fills.
     */
    val playListLiveData = MutableLiveData<List<DownloadItemData>>()
    private var playListItems = CopyOnWriteArrayList<DownloadItemData>()

    /**
     * Private-list rows for the UI, backed by privateItems in the same way as the playlist pair.
     */
    val privateLiveData = MutableLiveData<List<DownloadItemData>>()
    private var privateItems = CopyOnWriteArrayList<DownloadItemData>()

    /**
     * The one background thread for this class. Its looper backs handler, and setTask gives it the
     * periodic queue and merge check.
     */
    private var workerThread = PeriodicWorker("bg_download_working")
    /**
     * Every handler.post and handler.postAtFrontOfQueue in this class runs on workerThread, so
     * those blocks never overlap with each other.
     */
    private var handler: Handler
    /**
     * Shared by startDownload, startDownloadTask and startDownloads to show at most one "download
     * started" toast per second. Volatile because it is read on the worker and can be read from
     * any thread.
     */
    @Volatile
    var lastStartTime = 0L
    /**
     * Feeds downloadArray, downloadsLiveData and itemLiveData. queryByKeyAndOrder(DownloadKey) and
     * searchByName replace its query, and whichever ran last decides the rows it delivers.
     */
    var downloadQuery: DownloadItemDataDao.EntityObserver
        private set
    var playListQuery: DownloadItemDataDao.EntityObserver
        private set
    var privateQuery: DownloadItemDataDao.EntityObserver
        private set

    private var boolObservable: ObservableValue<Boolean>
    private val stringObservable: ObservableValue<String>

    init {
        // Periodic task. It first restarts queued work when something is waiting, then hands
        // stalled group tasks to the merge service.
        workerThread.setTask {
            //#region 因为有多种状态表示等待的情况下
            var maxTask = DownloadTaskManager.countActiveTasks()
            // Set when any in-memory row is pending or paused. The database list pendings covers
            // rows that are not loaded in downloadArray.
            var hasPending = false
            val pendings = DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                    .where(DownloadItemDataDao.Properties.instance.statusProperty.eq(DownloadItemData.DownloadStatus.PendingStatus))
                    .list()
            // Iterating a CopyOnWriteArrayList reads a snapshot, so observer updates from other
            // threads during this loop do not throw.
            for (item in downloadArray) {
                if (item.status == DownloadItemData.DownloadStatus.PendingStatus
                    || item.status == DownloadItemData.DownloadStatus.PausedStatus) {
                    hasPending = true
                    break
                }
            }
            // Example: no active tasks (maxTask 0) and two pending rows in the database triggers
            // refillQueue even when downloadArray is empty. With one active task and nothing
            // pending or paused in memory, nothing happens.
            if (hasPending || (maxTask == 0 && pendings.size > 0)) {
                DownloadTaskManager.refillQueue()
            }
            //#endregion
            try {
                // Only rows whose groupStatus equals RunningMergeStatus.id. The loop then keeps
                // those still running or paused that have no active task and have not yet been
                // handed to a merge.
                val groups = DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                        .where(DownloadItemDataDao.Properties.instance.groupStatusProperty.eq(DownloadItemData.DownloadStatus.RunningMergeStatus.id))
                        .list()
                for (group in groups) {
                    if ((group.status == DownloadItemData.DownloadStatus.RunningStatus
                            || group.status == DownloadItemData.DownloadStatus.PausedStatus)
                        && !DownloadTaskManager.isTaskActive(group) && !group.autoMerge) {
                        // autoMerge is set on the queried object before startMerge, so this object
                        // is not passed a second time in the same loop.
                        group.autoMerge = true
                        MergeServiceClient.startMerge(group)
                    }
                }
            } catch (e: Exception) {
                // A failure in the merge check is only printed, so the task keeps running on later
                // ticks.
                e.printStackTrace()
            }
        }
        // Started before its looper is read for handler two lines below.
        workerThread.start()
        // The period for the task above, in milliseconds.
        workerThread.setIntervalMs(5000L)
        // Android's Handler ties posts to workerThread's looper, so posted work waits its turn
        // behind the periodic task and the other posts.
        handler = Handler(workerThread.looper)
        // Links downloadArray with downloadsLiveData and itemLiveData under the label
        // "Downloading&Download". Its query is set later by queryByKeyAndOrder or searchByName.
        downloadQuery = DownloadObservers.FACTORY.observe(downloadArray, downloadsLiveData,itemLiveData,"Downloading&Download") {
        }
        playListQuery = DownloadObservers.FACTORY.observe(playListItems, playListLiveData, "PlayList")
        privateQuery = DownloadObservers.FACTORY.observe(privateItems, privateLiveData, "Private")

        boolObservable = object : ObservableValue<Boolean>() {
            override fun observe(observer: FlowObserver<Boolean, *>) {
                super.observe(observer)
            }
        }
        // Starts from an empty string, which is the value the sticky stringObserver below first
        // receives.
        stringObservable = object : ObservableValue<String>() {
            override fun createInitialValue(): CacheData<String> {
                return CacheData("")
            }
        }
        val boolObserver = FlowObserver<Boolean,Unit>({ _, _ ->

        })
        boolObserver.isSticky = false
        boolObserver.asMain()
        boolObservable.observe(boolObserver)

        if (stringObservable != null) {
            // Each value from stringObservable reruns the title and URL search with an empty term,
            // which matches every row that has a title or URL.
            val stringObserver = FlowObserver<String,Unit>({ _, _ ->
                searchByName("")
            })
            stringObserver.isSticky = true
            stringObservable.observe(stringObserver.asLight())
        }
        // Triggers the observer above, so a freshly built facade loads downloadQuery through
        // searchByName("").
        stringObservable.notifyObservers("")
    }

    /**
     * Passes data straight to downloadAndCheck on the caller's thread. Unlike startDownloadTask,
     * it skips fillParameter and the worker.
     */
    fun dispatchDownload(data: DownloadParam) {
        val context = BaseApp.getContext()
        DownloadHelper.downloadAndCheck(context, data)
    }

    /**
     * Selects which of the three observers and filters queryByKeyAndOrder uses. toString gives the
     * label.
     */
    sealed class ListKey(private var id: Int, private var label: String) {

        override fun toString(): String {
            return "$label"
        }

        object DownloadKey : ListKey(1, "Download")

        object PlayListKey : ListKey(2, "PlayList")

        object PrivateKey : ListKey(4, "Private")
    }

    /**
     * Sort order for queryByKeyAndOrder. AddTimeOrder sorts by a different column for each list.
     */
    sealed class OrderType(id: Int, private var label: String) {
        var id: Int = id
            private set

        override fun toString(): String {
            return "$label"
        }

        object NameAscOrder : OrderType(1, "NameA2Z")

        object NameDescOrder : OrderType(2, "NameZ2A")

        object AddTimeOrder : OrderType(4, "AddTime")

        companion object {
            /**
             * Any id other than 1 or 2 maps to AddTimeOrder. For example, 4, 0 and 99 all give
             * AddTime.
             */
            fun fromId(id: Int): OrderType {
                return if(id == NameAscOrder.id) NameAscOrder else if(id == NameDescOrder.id) NameDescOrder else AddTimeOrder
            }
        }
    }

    fun queryByKey(key: ListKey) {
        // AddTimeOrder puts newer rows first in each list.
        queryByKeyAndOrder(key, OrderType.AddTimeOrder)
    }

    fun queryByKeyAndOrder(key: ListKey, orderType: OrderType) {
        // Runs on the worker, so the query swap is queued behind earlier posts and never races
        // searchByName.
        handler.post {
            val observer = when (key) {
                ListKey.DownloadKey -> downloadQuery
                ListKey.PlayListKey -> playListQuery
                ListKey.PrivateKey -> privateQuery
            }
            val qb = DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
            // Fragments go after the column. DownloadKey keeps rows without the private bit, with
            // sourceFlag below 0 and with groupType 0. PlayListKey needs the playlist bit and not
            // the private bit. PrivateKey needs only the private bit.
            val exp = when (key) {
                ListKey.DownloadKey -> {
                    (Expression.Comparison(DownloadItemDataDao.Properties.instance.accessFlagProperty, "& ${DownloadItemData.AccessFlag.PrivateFlag.id} = 0")
                        and (Expression.Comparison(DownloadItemDataDao.Properties.instance.sourceFlagProperty, " < 0 ")
                        and Expression.Comparison(DownloadItemDataDao.Properties.instance.groupTypeProperty, " = 0 ")))
                }

                ListKey.PlayListKey -> {
                    (Expression.Comparison(DownloadItemDataDao.Properties.instance.accessFlagProperty, "& ${DownloadItemData.AccessFlag.PlayListFlag.id} > 0")
                        and Expression.Comparison(DownloadItemDataDao.Properties.instance.accessFlagProperty, "& ${DownloadItemData.AccessFlag.PrivateFlag.id} = 0"))
                }

                ListKey.PrivateKey -> {
                    Expression.Comparison(DownloadItemDataDao.Properties.instance.accessFlagProperty, "& ${DownloadItemData.AccessFlag.PrivateFlag.id} > 0")
                }
            }

            // Name orders sort by title. Any other order sorts by id for downloads and by the time
            // each row was added to the playlist or private list, all descending.
            when (orderType) {
                OrderType.NameAscOrder -> {
                    qb.orderAsc(DownloadItemDataDao.Properties.instance.titleProperty)
                }
                OrderType.NameDescOrder -> {
                    qb.orderDesc(DownloadItemDataDao.Properties.instance.titleProperty)
                }
                else -> {
                    when (key) {
                        ListKey.DownloadKey -> qb.orderDesc(DownloadItemDataDao.Properties.instance.idProperty)
                        ListKey.PlayListKey -> qb.orderDesc(DownloadItemDataDao.Properties.instance.addPlaylistTimeProperty)
                        ListKey.PrivateKey -> qb.orderDesc(DownloadItemDataDao.Properties.instance.addPrivateTimeProperty)
                    }
                }
            }
            // The observer is taken off the DAO before its query is replaced and added back after,
            // so it is never registered while the swap happens.
            if(observer != null) {
                DaoProvider.instance.secondaryDaoSession.downloadItemDao.removeEntityObserver(observer)
                observer!!.query = qb.where(exp).build()
                DaoProvider.instance.secondaryDaoSession.downloadItemDao.addEntityObserver(observer)
            }
        }
    }

    /**
     * Runs on the caller's thread, not the worker. It writes the row only when the flag actually
     * changes and stamps addPlaylistTime on each change.
     */
    fun setPlayListFlag(item: DownloadItemData, flag: Boolean) {
        if(item.playListStatus() != flag) {
            item.setPlayListStatus(flag)
            item.addPlaylistTime = System.currentTimeMillis()
            DaoProvider.instance.secondaryDaoSession.downloadItemDao.update(item)
        }
    }
    /**
     * Does nothing when the private status already equals flag. Otherwise all work runs on the
     * worker.
     */
    fun setPrivateFlag(item: DownloadItemData, flag: Boolean) {
        var updated = -100
        if(item.privateStatus() != flag) {
            handler.post {
                if(!flag) {
                    val folder = item.parentFolder!!
                    // Leaving private: a file under a ".private" folder moves up one level. For
                    // example, parentFolder "/storage/Download/.private" becomes
                    // "/storage/Download".
                    if(folder.contains(".private")) {
                        val pathToParent = folder.replace(File.separator + ".private", "")
                        val dest = File(pathToParent, item.title)
                        val source = File(folder, item.title)
                        // parentFolder changes only when the move succeeds. The private flag, the
                        // timestamp and the row update below still happen if it fails.
                        if (source.exists() && source.renameTo(dest)) {
                            item.parentFolder = pathToParent
                            // Receives the new path of the moved file.
                            DownloadTaskManager.deletePathAsync(dest.absolutePath)
                        }
                    }
                }
                item.setPrivateStatus(flag)
                item.addPrivateTime = System.currentTimeMillis()
                updated = DaoProvider.instance.secondaryDaoSession.downloadItemDao.update(item)
            }
        }
    }

    /**
     * Looks the row up by the folder and file name taken from getFileAbsName, not by id. Single
     * quotes are doubled so the values fit inside the quoted literals. Any exception, or no match,
     * returns null.
     */
    fun findByFilePath(item: DownloadItemData): DownloadItemData? {
        val dest = File(item.getFileAbsName())
        val pathToParent = dest.parent
        val title = dest.name
        try {
            DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                .where(Expression.Comparison(DownloadItemDataDao.Properties.instance.parentFolderProperty, " ='" + pathToParent?.replace("'", "''") + "'") and
                        Expression.Comparison(DownloadItemDataDao.Properties.instance.titleProperty, " ='" + title.replace("'", "''") + "'"))
                .unique()?.let {
                    return it
                }
        } catch (e: Exception) {}
        return null
    }

    /**
     * Exact title match in any folder. Returns false when the query throws.
     */
    fun existsByName(name: String):Boolean {
        try {
            val findDatas = DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                .where(Expression.Comparison(DownloadItemDataDao.Properties.instance.titleProperty, " ='" + name.replace("'", "''") + "'"))
                .list()
            return findDatas != null && findDatas.isNotEmpty()
        } catch (e: Exception) {}
        return false
    }

    /**
     * Exact URL match. Returns the list unchanged, and null only when the query throws.
     */
    fun findByUrl(urlString: String): List<DownloadItemData>? {
        try {
            DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                .where(Expression.Comparison(DownloadItemDataDao.Properties.instance.urlProperty, " ='" + urlString.replace("'", "''") + "'"))
                .list()?.let {
                    return it
                }
        } catch (e: Exception) {}
        return null
    }

    /**
     * Rows with sourceFlag 1 (set by addToPlayList and moveToPrivate for rows they create) are
     * found by path, and their row is deleted before the file.
     */
    fun deleteItem(item: DownloadItemData) {
        if(item.sourceFlag == 1) {
            handler.post {
                val dest = File(item.getFileAbsName())
                val pathToParent = dest.parent
                val title = dest.name
                var findItem:DownloadItemData? = null
                try {
                    findItem = DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                        .where(Expression.Comparison(DownloadItemDataDao.Properties.instance.parentFolderProperty, " ='" + pathToParent?.replace("'", "''") + "'") and
                                Expression.Comparison(DownloadItemDataDao.Properties.instance.titleProperty, " ='" + title.replace("'", "''") + "'"))
                        .unique()
                } catch (e: Exception) {}
                // If no row matches the path, only the file is deleted below.
                findItem?.let {
                    try {
                        DaoProvider.instance.secondaryDaoSession.downloadItemDao.delete(it)
                        DownloadTaskManager.removeTasks(mutableListOf(it), true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The task file clean-up runs only when the file was present. A missing file still
                // leaves the row deleted.
                if (dest.exists()) {
                    dest.delete()
                    DownloadTaskManager.deleteTaskFileAsync(item)
                }
            }
        }else {
            // Other rows are located by parentFolder and title. The file is deleted first, then
            // removeTasks runs for the item.
            handler.post {
                val pathToParent = item.parentFolder
                val title = item.title
                val dest = File(pathToParent, title)
                if (dest.exists()) {
                    dest.delete()
                    DownloadTaskManager.deleteTaskFileAsync(item)
                }
                try {
                    DownloadTaskManager.removeTasks(mutableListOf(item), true)
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Reports only failures through callback: 400 when the part of newNameInput before the first
     * "." is empty (for example ".mp4" or ""), and 401, from the worker thread, when a file with
     * the new name already exists. Success never calls it.
     */
    fun renameItem(item: DownloadItemData, newNameInput: String, callback: (code: Int) -> Unit) {
        var rename = newNameInput
        // substringBefore returns the whole string when there is no dot, so a name like "clip"
        // passes this check.
        val suffix = newNameInput.substringBefore(".")
        if(suffix.isNullOrEmpty()) {
            callback(400)
            return
        }
        if (item.sourceFlag == 1) {
            handler.post {
                val pathToParent = item.parentFolder
                val title = item.title
                val dest = File(pathToParent, title)
                val destNext = File(pathToParent, rename)
                if(destNext.exists()) {
                    callback(401)
                    return@post
                }
                // Looks the row up by folder and old title. The database is updated before the
                // file is renamed and whatever the rename result is, so a failed rename leaves the
                // row with the new title.
                val findItem = DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                    .where(Expression.Comparison(DownloadItemDataDao.Properties.instance.parentFolderProperty, " ='" + pathToParent?.replace("'", "''") + "'") and
                            Expression.Comparison(DownloadItemDataDao.Properties.instance.titleProperty, " ='" + title?.replace("'", "''") + "'"))
                    .unique()
                if(findItem != null) {
                    findItem.parentFolder = pathToParent
                    findItem.title = rename
                    DaoProvider.instance.secondaryDaoSession.downloadItemDao.update(findItem)
                }else {
                    item.title = rename
                    item.parentFolder = pathToParent
                    try {
                        DaoProvider.instance.secondaryDaoSession.downloadItemDao.update(item)
                    }catch (e:Exception) {
                        e.printStackTrace()
                    }
                }
                if (dest.exists()) {
                    dest.renameTo(destNext)
                    // Asks the media scanner to index the renamed file.
                    StorageUtils.scanFile(BaseApp.getContext(), destNext.absolutePath)
                }
            }
        }else {
            handler.post {
                val pathToParent = item.parentFolder
                val title = item.title
                val dest = File(pathToParent, title)
                val destNext = File(pathToParent, rename)
                if(destNext.exists()) {
                    callback(401)
                    return@post
                }
                // Here the title is saved only when the old file exists and the rename succeeds.
                if (dest.exists() && dest.renameTo(destNext)) {
                    StorageUtils.scanFile(BaseApp.getContext(), destNext.absolutePath)
                    item.title = rename
                    DaoProvider.instance.secondaryDaoSession.downloadItemDao.update(item)
                }
            }
        }
    }

    /**
     * Runs on the worker. A row already stored at the item's path is flagged for the playlist.
     * Otherwise the item is saved as a new row with sourceFlag 1.
     */
    fun addToPlayList(item: DownloadItemData) {
        handler.post {
            val dest = File(item.getFileAbsName())
            val pathToParent = dest.parent
            val title = dest.name
            val findDownload = DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                .where(Expression.Comparison(DownloadItemDataDao.Properties.instance.parentFolderProperty, " ='" + pathToParent?.replace("'", "''") + "'") and
                        Expression.Comparison(DownloadItemDataDao.Properties.instance.titleProperty, " ='" + title.replace("'", "''") + "'"))
                .unique()
            if(findDownload != null) {
                findDownload.addPlaylistTime = System.currentTimeMillis()
                // Also rewrites parentFolder to the directory part of getFileAbsName, so the row
                // matches the path that was searched.
                findDownload.parentFolder = pathToParent
                findDownload.setPlayListStatus(true)
                DaoProvider.instance.secondaryDaoSession.downloadItemDao.update(findDownload)
            }else {
                item.addPlaylistTime = System.currentTimeMillis()
                item.parentFolder = pathToParent
                item.sourceFlag = 1
                item.setPlayListStatus(true)
                DaoProvider.instance.secondaryDaoSession.downloadItemDao.save(item)
            }
        }
    }

    /**
     * Moves the file into a ".private" subfolder of its current folder and flags the row private,
     * creating a row with sourceFlag 1 if none exists. For example, "/storage/Download/a.mp4"
     * moves to "/storage/Download/.private/a.mp4".
     */
    fun moveToPrivate(item: DownloadItemData) {
        handler.post {
            val dest = File(item.getFileAbsName())
            val pathToParent = dest.parent
            val title = dest.name
            val pathTo = pathToParent + File.separator + ".private"
            var needUpdate = false
            // A file whose folder path already contains ".private" is not moved again, and
            // needUpdate stays false.
            if(!pathToParent.contains(".private")) {
                val destNext = File(pathTo, title)
                val destFolder = File(pathTo)
                if (dest.exists()) {
                    if (!destFolder.exists()) {
                        destFolder.mkdirs()
                    }
                    // needUpdate is true only when the move succeeded, and it decides below
                    // whether parentFolder points into the private folder.
                    needUpdate = dest.renameTo(destNext)
                }
            }
            // The lookup uses the folder from before the move. If the query throws, the post ends
            // after the file may already have been moved, and no row is written.
            val findDownload = try {
                DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                    .where(
                        Expression.Comparison(DownloadItemDataDao.Properties.instance.parentFolderProperty, " ='" + pathToParent.replace("'", "''") + "'") and
                                Expression.Comparison(DownloadItemDataDao.Properties.instance.titleProperty, " ='" + title.replace("'", "''") + "'")
                    )
                    .unique()
            }catch (e:Exception){
                return@post
            }
            if (findDownload != null) {
                findDownload.addPrivateTime = System.currentTimeMillis()
                if (needUpdate) {
                    findDownload.parentFolder = pathTo
                    // Receives the old path of the file that was moved away.
                    DownloadTaskManager.deletePathAsync(dest.absolutePath)
                } else {
                    findDownload.parentFolder = pathToParent
                }
                findDownload.setPrivateStatus(true)
                DaoProvider.instance.secondaryDaoSession.downloadItemDao.update(findDownload)
            } else {
                item.addPrivateTime = System.currentTimeMillis()
                if (needUpdate) {
                    item.parentFolder = pathTo
                    DownloadTaskManager.deletePathAsync(dest.absolutePath)
                } else {
                    item.parentFolder = pathToParent
                }
                item.sourceFlag = 1
                item.setPrivateStatus(true)
                DaoProvider.instance.secondaryDaoSession.downloadItemDao.save(item)
            }
        }
    }

    /**
     * Emoji in the name are replaced with '_' on the caller's thread. Naming, the toast throttle
     * and the download then run on the worker. A non-default index makes fillParameter add a
     * timestamp and index to the name.
     */
    fun startDownload(dp: DownloadParam,index:Int) {
        val repStr = StringUtil.replaceEmoji(dp.fileName,'_')
        dp.setFileName(repStr)
        handler.post {
            DebugConfig.log("201125s-DownloadFileFacade-startDownload-post->")
            fillParameter(dp,index)
            // At most one toast per 1000 ms across the three start methods. Example: two calls 400
            // ms apart show one toast.
            if(System.currentTimeMillis() - lastStartTime > 1000) {
                lastStartTime = System.currentTimeMillis()
                MainHandler.getInstance().post {
                    Toast.makeText(BaseApp.getContext(),BaseApp.getContext().resources.getString(R.string.download_start), Toast.LENGTH_SHORT).show()
                }
            }
            DownloadHelper.downloadSingle(BaseApp.getContext(), dp)
        }
    }

    /**
     * Registers an existing local video as a download record. Path, cover and referer are all the
     * file path, and the source is "insert". A missing file, or a path the retriever cannot open,
     * starts nothing.
     */
    fun addLocalVideo(path:String?) {
        try {
            val file = File(path)
            if (!file.exists()) {
                return
            }
            val dp = DownloadParam()
                .setUrl(path!!)
                .setCover(path)
                .setFileName(file.name)
                .setTrace(true)
                .setSource("insert")
                .setSrcUrl("")
                .setTotalBytes(file.length())
                .setReferer(path)
            val retriever = MediaMetadataRetriever()
            try {
                // On failure the retriever is released before rethrowing, and the outer catch then
                // stops this method.
                retriever.setDataSource(path)
            } catch (e: Exception) {
                retriever.release()
                throw e
            }
            // Each metadata key has its own try, so a missing value (which fails in toLong or
            // toInt) skips only that field.
            try {
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
                dp.setDuration(duration)
            }catch (e:Exception) {
                e.printStackTrace()
            }
            try {
                val w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
                val h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
                // The smaller side is used as the resolution. For example, 1920x1080 or 1080x1920
                // both give "1080p".
                val res = if(w > h) {h}else {w}
                dp.setResolution("${res}p")
            }catch (e:Exception) {
                e.printStackTrace()
            }
            try {
                val mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                dp.setMimeType(mime)
            }catch (e:Exception) {
                e.printStackTrace()
            }
            retriever.release()
            startDownloadTask(dp)
        }catch (e:Exception) {
            e.printStackTrace()
        }
    }

    fun addLocalFile(path:String?) {
        try {
            val file = File(path)
            if (!file.exists()) {
                return
            }
            val dp = DownloadParam()
                .setUrl(path!!)
                .setCover(path)
                .setFileName(file.name)
                .setTrace(true)
                .setSource("insert")
                .setSrcUrl("")
                .setTotalBytes(file.length())
                .setReferer(path)

            val ext = file.extension
            if (ext.isNotEmpty()) {
                dp.setMimeType("$ext/*")
            }
            startDownloadTask(dp)
        }catch (e:Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes defaultIndex, so fillParameter adds no timestamp suffix. It updates lastStartTime
     * without showing a toast, which holds off the other start methods' toasts for the next
     * second.
     */
    fun startDownloadTask(dp: DownloadParam) {
        handler.post {
            fillParameter(dp,defaultIndex)
            if(System.currentTimeMillis() - lastStartTime > 1000) {
                lastStartTime = System.currentTimeMillis()
            }
            DownloadHelper.downloadAndCheck(BaseApp.getContext(), dp)
        }
    }

    /**
     * All on the worker. Items are numbered 1, 2, 3 and onwards in list order, so names made in
     * the same millisecond still differ by their index.
     */
    fun startDownloads(dps: List<DownloadParam>) {
        handler.post {
            var index = 0
            for (dp in dps) {
                val repStr = StringUtil.replaceEmoji(dp.fileName, '_')
                dp.setFileName(repStr)
                index += 1
                fillParameter(dp, index)
            }
            if (System.currentTimeMillis() - lastStartTime > 1000) {
                lastStartTime = System.currentTimeMillis()
                MainHandler.getInstance().post {
                    Toast.makeText(
                        BaseApp.getContext(),
                        BaseApp.getContext().resources.getString(R.string.download_start),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            DownloadHelper.downloadAll(BaseApp.getContext(), dps)
        }
    }

    /**
     * Sentinel index. fillParameter returns before the timestamp suffix when given this value.
     */
    var defaultIndex = -10000
        private set

    private var whatsAppSource = "out_from_whatsapp"

    private var downloadParams: List<DownloadParam> = ArrayList()

    /**
     * Completes dp in place. It takes source URL, user agent, referer and video codec from the
     * current tab if there is one, then derives and cleans the file name, fills defaults, and
     * finally, unless index is defaultIndex, appends a timestamp and index.
     */
    private fun fillParameter(dp: DownloadParam,index:Int) {
        val currentTab = TabController.instance.currentTab
        if (currentTab != null) {
            try {
                val tab = currentTab.currentNode as? WebViewTab
                val webView = tab?.webView
                val ua = if (webView != null && webView.settings != null) {
                    webView.settings.userAgentString
                }else {""}
                val url = currentTab.url
                DebugConfig.log("201125s-DownloadFileFacade-checkAndFillParameter-ua->$ua")
                // srcUrl is set here before the check below, so a dp whose url equals the current
                // tab URL (ignoring case) gets a UUID name with no extension.
                dp.setSrcUrl(url)
                    .setUserAgent(ua)
                    .setReferer(url ?: "")
                    .setVideoCodec(currentTab.lastResponseBody)
            }catch (e:Exception) {
                e.printStackTrace()
            }
        }
        // A blank name becomes a UUID. The extension is then tried in order: "m4a" for audio/mp4,
        // then the URL's extension (not "php"), then the MIME type, then the MIME type without its
        // ";" parameters, and last UrlUtils.guessDownloadFileType.
        var fileName = dp.fileName
        if(fileName.isNullOrBlank()) {
            fileName = SystemUtils.getUUID()
            if(dp.url.equals(dp.srcUrl, true)) {
            }else {
                var type: String? = null
                    if (dp.mimeType == "audio/mp4") {
                        type = "m4a"
                    } else {
                        type = MimeTypeMap.getFileExtensionFromUrl(dp.url)
                        DebugLog.debug("dev-fab", "getFileExtensionFromUrl: $type")
                        if (type.isNullOrEmpty() || type == "php") {
                            //如果是.php,说明不准，继续找
                            type = MimeTypeMap.getSingleton().getExtensionFromMimeType(dp.mimeType)
                            DebugLog.debug("dev-fab", "getExtensionFromMimeType1: $type")
                            if (type.isNullOrEmpty()) {
                                //如mimeType带有;参数，去掉参数部分再查
                                if (dp.mimeType.contains(';')) {
                                    val d1mimeType = dp.mimeType
                                    val indexOfFrist = dp.mimeType.indexOf(';')
                                    // This permanently trims dp's MIME type. For example,
                                    // "video/mp4; codecs=x" becomes "video/mp4" for the download
                                    // too.
                                    dp.setMimeType(d1mimeType.substring(0, indexOfFrist))

                                    type = MimeTypeMap.getSingleton()
                                        .getExtensionFromMimeType(dp.mimeType)
                                    DebugLog.debug("dev-fab", "getExtensionFromMimeType2: $type")
                                }
                                if (type.isNullOrEmpty()) {
                                    type = UrlUtils.guessDownloadFileType(dp.url)
                                    DebugLog.debug("dev-fab", "guessDownloadFileType: $type")
                                }
                            }
                        }
                    }
                    fileName += "." + type
                    DebugLog.debug("dev-fab", "checkAndFillParameter: fileName = $fileName")

            }
        }
        // Names over 74 characters keep their first 70 characters plus MediaFileUtils.getExtensionWithDot of
        // the full name. This happens before character replacement and before the timestamp
        // suffix, so the final name can be longer.
        if(fileName.length > 74) {
            val new = fileName.substring(0,70) + MediaFileUtils.getExtensionWithDot(fileName)
            fileName = new
        }
        //存储层允许的文件名字操作
        val pattern = Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|\'#\\']")
        val matcher = pattern.matcher(fileName)
        val replaceAll = matcher.replaceAll("_")
        dp.setFileName(replaceAll)
        if(dp.userAgent.isNullOrEmpty()) {
            dp.setUserAgent("Mozilla/5.0 (Linux; Android 9; SM-N9500 Build/PPR1.180610.011; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/81.0.4044.145 Mobile Safari/537.36")
        }
        if(dp.mimeType.isNullOrEmpty()) {
            dp.setMimeType("video/*")
        }
        if(dp.parentFolder.isNullOrEmpty()) {
            dp.setParentFolder(AppPreferences.getDefaultDownloadDir())
        }
        if(dp.caller.isNullOrEmpty()) {
            dp.setCaller("webpage")
        }
        if(index == defaultIndex) {
            return
        }
        val file = File(dp.parentFolder,dp.fileName)
        val newNameWithoutExt = file.nameWithoutExtension
        val ext = file.extension
        // The format already starts with "_", and another "_" is added below. So "clip.mp4" with
        // index 3 becomes "clip__" plus the timestamp plus "_03.mp4". %02d pads only to two
        // digits, so index 123 stays "123".
        val now = "_%s_%02d".format(formatTimestamp(), index)
        dp.setFileName("${newNameWithoutExt}_${now}.${ext}")
    }

    fun formatTimestamp(): String {
        // Gives date and time down to milliseconds in the form yyyy-MM-dd_HH_mm_ss_SSS, using the
        // default locale and time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS")
        return dateFormat.format(Date())
    }

    /**
     * Pause toggle. Torrent items are ignored. Running items are paused unless they are group
     * tasks in the merge stage. Pending items are paused. Paused and failed items are left alone.
     */
    fun dispatchByStatus(data: DownloadItemData) {
        if(data.caller == "torrent") {
            return
        }
        if (data.status == DownloadItemData.DownloadStatus.RunningStatus) {
            if (data.isGroupTask && data.groupStatus == DownloadItemData.DownloadStatus.RunningMergeStatus.id) {
            } else {
                DownloadTaskManager.pauseTask(data)
            }
        } else if (data.status == DownloadItemData.DownloadStatus.PausedStatus) {
        } else if (data.status == DownloadItemData.DownloadStatus.PendingStatus) {
            DownloadTaskManager.pauseTask(data)
        } else if(data.status == DownloadItemData.DownloadStatus.FailedStatus) {
        }
    }

    fun dispatchAll(data: List<DownloadItemData>) {
        // Each item has its own try, so one failing item does not stop the rest. The outer catch
        // posts the whole list again.
        handler.post {
            try {
                for (it in data) {
                    try {
                        dispatchByStatus(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }catch (e:Exception) {
                dispatchAll(data)
            }
        }
    }

    /**
     * Resume toggle. Torrent items are ignored and running items are left as they are. Paused and
     * failed items restart only when the network is available; otherwise a network-error toast is
     * shown. A pending item is paused instead.
     */
    fun resumeDownload(data: DownloadItemData) {
        if(data.caller == "torrent") {
            return
        }
        if (data.status == DownloadItemData.DownloadStatus.RunningStatus) {
        } else if (data.status == DownloadItemData.DownloadStatus.PausedStatus
            || data.status == DownloadItemData.DownloadStatus.FailedStatus) {
            if(!NetworkUtil.isNetworkAvailable(appContext)) {
                ToastHelper.showMessage(
                    appContext,
                    appContext.getString(R.string.youtube_analy_net_error)
                )
                return
            }
            DownloadTaskManager.restartTask(data)
        } else if (data.status == DownloadItemData.DownloadStatus.PendingStatus) {
            DownloadTaskManager.pauseTask(data)
        }
    }

    fun scheduleResume(data: List<DownloadItemData>) {
        // Resumes every item that has not succeeded, starting with the most recent
        // lastDownloadTime, one every 500 ms. On any exception the whole list is posted again.
        handler.post {
            try {
                val startList = mutableListOf<DownloadItemData>()
                for (it in data) {
                    if (it.status != DownloadItemData.DownloadStatus.SucceededStatus) {
                        startList.add(it)
                    }
                }
                if (startList.size > 1) {
                    startList.sortWith(Comparator { o1, o2 ->
                        compareValues(o2.lastDownloadTime, o1.lastDownloadTime)
                    })
                }
                // RxJava's interval emits 0, 1, 2 and so on, the first after 500 ms, on its
                // default computation scheduler. So resumeDownload runs there, not on the worker.
                // With three items the resumes happen at about 500, 1000 and 1500 ms. An empty
                // list completes at once.
                io.reactivex.Observable.interval(500, TimeUnit.MILLISECONDS).take(startList.size.toLong())
                    .map(io.reactivex.functions.Function<Long, DownloadItemData> {
                            it -> startList[it.toInt()]
                    })
                    .subscribe(io.reactivex.functions.Consumer<DownloadItemData>{
                            resumeDownload(it)
                    })
            }catch (e:Exception) {
                scheduleResume(data)
            }
        }
    }

    /**
     * Posted at the front of the queue, so it runs before work already waiting on the worker. The
     * callback runs on the main thread with the stored row for the item's path, or with the item
     * itself if there is none. If the query throws, the callback is never called.
     */
    fun fetchLatest(item: DownloadItemData, newDataCallback: (DownloadItemData) -> Unit) {
        handler.postAtFrontOfQueue {
            try {
                val dest = File(item.getFileAbsName())
                val pathToParent = dest.parent
                val title = dest.name
                val tempItem = DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                    .where(Expression.Comparison(DownloadItemDataDao.Properties.instance.parentFolderProperty, " ='" + pathToParent?.replace("'", "''") + "'") and
                            Expression.Comparison(DownloadItemDataDao.Properties.instance.titleProperty, " ='" + title.replace("'", "''") + "'"))
                    .unique()
                MainHandler.getInstance().post {
                    if(tempItem != null) {
                        newDataCallback.invoke(tempItem)
                    }else {
                        newDataCallback.invoke(item)
                    }
                }
            }catch (e:Exception) {}
        }
    }

    /**
     * Calls callback on the worker thread with a content type when the URL looks downloadable, or
     * with "" otherwise. It gives "" for non-http URLs, for redirects other than 302 and for other
     * non-200 responses, for a missing content type, and for any exception.
     */
    fun checkUrlSupported(strUrl:String,callback: (String) -> Unit) {
        handler.post {
            if(!strUrl.startsWith("http")) {
                callback.invoke("")
                DebugLog.debug("dev-fab", "checkDownloadUrlSupported: null4")
                return@post
            }
            try {
                // Opens a second connection to the URL found by followRedirect. Reading
                // contentType is what makes it connect.
                val connection = followRedirect(strUrl)?.openConnection()?:run {
                    callback.invoke("")
                    DebugLog.debug("dev-fab", "checkDownloadUrlSupported: url-null")
                    return@post
                }
                connection.connectTimeout = 10000
                val contentType = connection.contentType
                (connection as? HttpURLConnection)?.disconnect()
                DebugLog.debug("dev-fab", "contentType: $contentType")
                if(contentType == null) {
                    callback.invoke("")
                    DebugLog.debug("dev-fab", "checkDownloadUrlSupported: contentType-null")
                    return@post
                }
                val extension1 = MimeTypeMap.getFileExtensionFromUrl(strUrl)
                DebugLog.debug("dev-fab", "checkDownloadUrlSupported: extension1 = $extension1")
                // When the URL has an extension, and the content type is neither "text/html" nor
                // has ";" parameters, the type is accepted at once. Otherwise MimeTypeMap must map
                // the type to an extension that is not HTML. A type with parameters, or an
                // unmapped type other than "audio/mp4", gives "".
                if (extension1.isNullOrEmpty()
                    || contentType == "text/html"
                    || contentType.contains(';')){
                    val extension2 = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType)
                    DebugLog.debug("dev-fab", "checkDownloadUrlSupported: extension2 = $extension2")
                    if (!extension2.isNullOrEmpty() && contentType != "text/html") {
                        callback.invoke(contentType)
                        DebugLog.debug("dev-fab", "checkDownloadUrlSupported: FromMimeType: $contentType")
                    }else {
                        if(contentType.contains(';')) {
                            callback.invoke("")
                            DebugLog.debug("dev-fab", "checkDownloadUrlSupported: null1: $contentType")
                        }else if (contentType == "audio/mp4") {
                            callback.invoke(contentType)
                            DebugLog.debug("dev-fab", "checkDownloadUrlSupported: audio/mp4")
                        }else {
                            callback.invoke("")
                            DebugLog.debug("dev-fab", "checkDownloadUrlSupported: null2")
                        }
                    }
                }else {
                    callback.invoke(contentType)
                    DebugLog.debug("dev-fab", "checkDownloadUrlSupported: FromUrl: $contentType")
                }
            }catch (e:Exception) {
                callback.invoke("")
                DebugLog.debug("dev-fab", "checkDownloadUrlSupported: null3")
            }
        }
    }

    /**
     * Follows at most one hop, with 10 s connect and read timeouts and automatic redirects turned
     * off. 200 returns the same URL and 302 returns its Location header. Every other code,
     * including 301, returns null. A relative Location makes URL() throw, which checkUrlSupported
     * turns into "".
     */
    private fun followRedirect(strUrl: String?): URL? {
        var url = URL(strUrl)
        var connec = url.openConnection() as HttpURLConnection
        connec.connectTimeout = 10000
        connec.readTimeout = 10000
        connec.instanceFollowRedirects = false
        val responseCode = connec.responseCode
        DebugLog.debug("dev-fab", "responseCode: $responseCode")
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                connec.disconnect()
                DebugLog.debug("dev-fab", "strUrl: $strUrl")
                return URL(strUrl)
            }
            HttpURLConnection.HTTP_MOVED_TEMP -> {
                val movedUrl = connec.getHeaderField("Location")
                DebugLog.debug("dev-fab", "redirectUrl: $movedUrl")
                connec.disconnect()
                return URL(movedUrl)
            }
        }
        connec.disconnect()
        return null
    }

    /**
     * On the worker, it rebuilds downloadQuery to search titles and URLs containing the cleaned
     * term, sorted by ascending id. This replaces any filter set through
     * queryByKeyAndOrder(DownloadKey).
     */
    private fun searchByName(data: String) {
        handler.post {
            var realData = data
            val dotStrings = data
            // Handles a name typed with a full-width "。" or "，". If the text after the last one is
            // at most 3 characters and StringChecker.isDomainSuffix accepts it, every such mark
            // becomes ".". For example, "clip。mp4" becomes "clip.mp4". A mark at index 0 is
            // ignored.
            if(dotStrings.lastIndexOf("。") > 0 || dotStrings.lastIndexOf("，") > 0) {
                val idx = max(dotStrings.lastIndexOf("。"),dotStrings.lastIndexOf("，")) + 1
                if(idx < dotStrings.length) {
                    val tmp = dotStrings.substring(idx)
                    if(!TextUtils.isEmpty(tmp) && tmp.length <= 3 && StringChecker.isDomainSuffix(tmp)) {
                        val tmp1 = dotStrings.replace(Regex("。"),".")
                        realData = tmp1.replace(Regex("，"),".")
                    }
                }
            }
            // Works on the raw data, so when the text contains "..", this result replaces the
            // full-width conversion above. Each non-overlapping ".." becomes ".", so "a...b"
            // becomes "a..b".
            if(data.contains("..")) {
                //符合这个条件的，可以有额外一个点
                realData = data.replace("..",".")
            }
            // Same remove, swap and re-add order as queryByKeyAndOrder, so the observer is never
            // registered while its query is replaced.
            DaoProvider.instance.secondaryDaoSession.downloadItemDao.removeEntityObserver(downloadQuery)
            downloadQuery.query = DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                .where(
                    DownloadItemDataDao.Properties.instance.titleProperty.like("%$realData%"),
                    DownloadItemDataDao.Properties.instance.urlProperty.like("%$realData%"),
                )
                .orderAsc(DownloadItemDataDao.Properties.instance.idProperty)
                .build()
            DaoProvider.instance.secondaryDaoSession.downloadItemDao.addEntityObserver(downloadQuery)
        }
    }
}
