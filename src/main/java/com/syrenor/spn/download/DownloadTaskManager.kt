package com.syrenor.spn.download

import androidx.collection.LongSparseArray
import com.syrenor.base.AppLog
import com.syrenor.util.FileUtils
import com.syrenor.dao.DaoProvider
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemData.DownloadStatus
import com.syrenor.dao.gen.DownloadItemDataDao
import com.syrenor.dao.gen.DownloadItemDataDao.Properties
import com.syrenor.process.AppContextHolder
import com.syrenor.spn.download.listener.DownloadTaskListener
import com.syrenor.spn.download.listener.MasterTaskListener
import com.syrenor.spn.download.listener.PlaylistTaskListener
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.filebrowser.FileOpener
import com.common.unit.StorageUtils
import com.sysatro.busy.BusyManager
import com.sysatro.chain.Chain
import com.sysatro.dao.query.Expression
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.OkHttpClient
import us.zaltemex.common.a.BaseApplication
import us.zaltemex.common.cache.SharedPrefs
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * 下载逻辑依赖OkDonwload下载
 */
object DownloadTaskManager {

    var maxDownloadNum = 3
        private set

    private var initialized = false

    /**
     * Built once. Later calls return the instance without locking.
     */
    val downloader: com.liulishuo.okdownload.OkDownload
        get() {
            if (!initialized) {
                synchronized(this) {
                    if (!initialized) {
                        // Timeouts for the shared client: 10 s to connect, 20 s to read and to
                        // write.
                        val clientBuilder = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                                .readTimeout(20, TimeUnit.SECONDS)
                                .writeTimeout(20, TimeUnit.SECONDS)
                        com.liulishuo.okdownload.OkDownload.setSingletonInstance(
                                com.liulishuo.okdownload.OkDownload.Builder(AppContextHolder.getContext()).connectionFactory(com.liulishuo.okdownload.core.connection.DownloadOkHttp3Connection.Factory().setBuilder(clientBuilder)).build())
                    }
                }
                initialized = true
            }
            return com.liulishuo.okdownload.OkDownload.with()
        }

    /**
     * Keyed by row id. An id is held in at most one of the two maps.
     */
    private val runningTasks = LongSparseArray<com.liulishuo.okdownload.DownloadTask>()

    private val runningGroupTasks = LongSparseArray<com.liulishuo.okdownload.DownloadContext>()

    private var downloadStorage = DownloadNotificationWrapper(AppContextHolder.getContext())

    private val dispatcher = DownloadNotifier(AppContextHolder.getContext(), downloadStorage)

    private val dbListener = object : DownloadItemDataDao.EntityObserver() {

        override fun onChanged(added: List<DownloadItemData>, updated: List<DownloadItemData>, removed: List<DownloadItemData>) {
            // When no row in the watched query is left, both maps are emptied.
            if (entities.size == 0) {
                synchronized(runningTasks) {
                    runningTasks.clear()
                    runningGroupTasks.clear()
                }
            }

            // Updates alone never refill the queue; only added or removed rows do.
            if (added.isEmpty() && removed.isEmpty()) return
            if (removed.isNotEmpty()) {
                synchronized(runningTasks) {
                    for (download in removed) {
                        runningTasks.remove(download.id!!)
                        runningGroupTasks.remove(download.id!!)
                    }
                }
            }
            refillQueue()
        }

        // Watched set: rows in RunningStatus whose sourceFlag is negative.
        override fun createQuery(): Chain<Any?, List<DownloadItemData>> {
            return DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                    .where(Properties.instance.statusProperty
                            .eq(DownloadStatus.RunningStatus.id)
                            .and(Expression.Comparison(Properties.instance.sourceFlagProperty, " < 0 ")))
                    .build()
        }
    }


    private val taskListener: DownloadTaskListener = DownloadTaskListener()

    init {
        // 提前初始化 OkDownload
        downloader
        // Default of 3 when the setting was never saved.
        maxDownloadNum = SharedPrefs.getDownData(BaseApplication.getContext(), "KEY_SETTING_MAX_DOWNLOAD_NUM", 3) as Int
        com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher.setMaxParallelRunningCount(maxDownloadNum)
        DaoProvider.instance.secondaryDaoSession.downloadItemDao.addKeyObserver(DownloadEventHandler())
        // Row changes are delivered off the main thread.
        DaoProvider.instance.secondaryDaoSession.downloadItemDao.addEntityObserver(dbListener.apply { onWorker() })
        resetPausedProgress()
    }


    fun countActiveTasks(): Int {
        synchronized(runningTasks) {
            try {
                // Loops over a copy because entries are removed from runningTasks inside the loop.
                val clone = runningTasks.clone()
                val count = clone.size()
                for (index in 0 until count) {
                    val key = clone.keyAt(index)
                    val value: com.liulishuo.okdownload.DownloadTask = clone.valueAt(index)
                    val entity = DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder().where(Properties.instance.idProperty.eq(key)).unique()
                    if (entity != null) {
                        if (entity.status != DownloadStatus.RunningStatus) {
                            runningTasks.remove(key)
                            runningGroupTasks.remove(key)
                        }
                        // Also drops the entry when downloader.downloadDispatcher().isRunning(value) returns false,
                        // whatever the row status is.
                        if (!downloader.downloadDispatcher().isRunning(value)) {
                            runningTasks.remove(key)
                            runningGroupTasks.remove(key)
                        }
                    } else {
                        runningTasks.remove(key)
                        runningGroupTasks.remove(key)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // Single tasks and group tasks share the limit of maxDownloadNum.
        return runningTasks.size() + runningGroupTasks.size()
    }

    fun isTaskActive(itemData: DownloadItemData): Boolean {
        return if (runningTasks.containsKey(itemData.id!!) || runningGroupTasks.containsKey(itemData.id!!)) {
            (true)
        } else {
            false
        }
    }

    fun refillQueue() {
        // Read again on each call so a changed setting applies to the next refill. The cast throws
        // if the stored value is not an Int.
        maxDownloadNum = SharedPrefs.getDownData(BaseApplication.getContext(), "KEY_SETTING_MAX_DOWNLOAD_NUM", 3) as Int
        // Free slots. For example, a limit of 3 with 1 active task picks up to 2 pending rows; 0
        // or fewer picks none.
        val i = maxDownloadNum - countActiveTasks()
        if (i <= 0) {
            return
        }

        DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                .where(Properties.instance.statusProperty
                        .eq(DownloadStatus.PendingStatus.id)
                        .and(Properties.instance.groupTypeProperty.eq(0)))
                .orderAsc(Properties.instance.lastmodProperty)
                .limit(i)
                .build()
                .map {
                    scheduleTasks(it)
                }
                .runWithoutListener(null);
    }

    fun pauseAllTasks() {
        // Cancels everything in the downloader first. The rows are then marked Paused so
        // refillQueue does not start them again.
        downloader.downloadDispatcher().cancelAll()
        DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                .whereOr(Properties.instance.statusProperty.eq(DownloadStatus.PendingStatus.id), Properties.instance.statusProperty.eq(DownloadStatus.RunningStatus.id))
                .build()
                .map {
                    for (download in it) {
                        download.status = DownloadStatus.PausedStatus
                    }
                    it
                }
                .link(DaoProvider.instance.secondaryDaoSession.downloadItemDao.rxUpdateAll())
                .runWithoutListener(null);
    }

    private fun resetPausedProgress() {
        DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                .where(Properties.instance.statusProperty.eq(DownloadStatus.ProcessStatus.id))
                .build()
                .configure {
                    // Runs 2 seconds later. It resets progress on rows left in ProcessStatus.
                    it.setDelay(2, TimeUnit.SECONDS);
                }
                .map {
                    for (download in it) {
                        download.progress = 0
                    }
                    it
                }
                .link(DaoProvider.instance.secondaryDaoSession.downloadItemDao.rxUpdateAll())
                .runWithoutListener(null);
    }

    fun updateMaxDownloadNum() {
        val newnum = SharedPrefs.getDownData(BaseApplication.getContext(), "KEY_SETTING_MAX_DOWNLOAD_NUM", 3) as Int

        // With nothing running, up to the new limit of Paused or Pending rows are restarted, most
        // recently resumed first.
        if (countActiveTasks() == 0) {
            DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                    .whereOr(Properties.instance.statusProperty.eq(DownloadStatus.PausedStatus.id),
                            Properties.instance.statusProperty.eq(DownloadStatus.PendingStatus.id))
                    .orderDesc(Properties.instance.lastResumeTimeProperty)
                    .limit(newnum)
                    .build()
                    .map {
                        for (download in it) {
                            restartTask(download)
                        }
                        it
                    }
                    .runWithoutListener(null);

        } else if (newnum > DownloadTaskManager.maxDownloadNum) {
            DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                    .whereOr(Properties.instance.statusProperty.eq(DownloadStatus.PausedStatus.id),
                            Properties.instance.statusProperty.eq(DownloadStatus.PendingStatus.id))
                    .orderDesc(Properties.instance.lastResumeTimeProperty)
                    .limit(newnum - maxDownloadNum)
                    .build()
                    .map {
                        for (download in it) {
                            restartTask(download)
                        }
                        it
                    }
                    .runWithoutListener(null);

        } else if (newnum < DownloadTaskManager.maxDownloadNum) {
            DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                    .where(Properties.instance.statusProperty.eq(DownloadStatus.RunningStatus.id))
                    .orderAsc(Properties.instance.lastResumeTimeProperty)
                    .limit(maxDownloadNum - newnum)
                    .build()
                    .map {
                        for (download in it) {
                            pauseTask(download)
                        }
                        it
                    }
                    .runWithoutListener(null);

        }
        // Stored last, because the branches above compare against the old value.
        DownloadTaskManager.maxDownloadNum = newnum
    }


    private fun scheduleTasks(it: List<DownloadItemData>) {
        synchronized(runningTasks) {
            for (download in it) {
                val id = download.id ?: continue
                // Checked on every pass, because each put below raises the count.
                if (countActiveTasks() >= maxDownloadNum) {
                    continue
                }
                if (runningTasks.containsKey(id) || runningGroupTasks.containsKey(id)) {
                    continue
                }
                // A row that builds no task stops scheduling for all rows after it in this batch.
                val task = download.buildTask() ?: break

                task.enqueue(taskListener)
                runningTasks.put(id, task)
                download.status = DownloadStatus.RunningStatus
                download.speed = ""
                download.lastmod = System.currentTimeMillis()
                download.cnUpdate()
            }
        }
    }

    fun createGroupDownload(downloadParamList: List<DownloadParam>): Boolean {
        // Only a successful insert moves insertedCount on. If the first insert fails, the next item
        // becomes the groupType 0 leader and its url becomes the groupId.
        var id: String? = ""
        var insertedCount = 0
        for (downloaditem in downloadParamList) {
            val download = downloaditem.toDownloadItemData()
            if (insertedCount == 0) {
                download.groupType = 0
                id = download.url
            } else {
                download.groupType = 1
                // Members get a "__" prefix so their titles stay apart from the leader's.
                download.title = "__" + download.title
            }
            // Every row in the group, leader included, stores the leader url. expandMasterTask
            // finds members by matching groupId against the master url.
            download.groupId = id
            download.isGroupTask = true
            download.status = DownloadStatus.PendingStatus
            download.lastmod = System.currentTimeMillis()
            try {
                DaoProvider.instance.secondaryDaoSession.downloadItemDao.insert(download)
                insertedCount++
            } catch (ex: java.lang.Exception) {
                //插入失败后继续
            }
        }
        refillQueue()
        return true
    }


    fun expandMasterTask(masterTask: DownloadItemData) {
        DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                .where(Properties.instance.groupIdProperty.eq(masterTask.url!!))
                .where(Properties.instance.groupTypeProperty.eq(1))
                .build()
                .map {
                    if (it.isNotEmpty()) {
                        val parentFolder = masterTask.parentFolder ?: ""
                        val folder: File = File(parentFolder)
                        if (!folder.exists()) {
                            folder.mkdirs()
                        }
                        val header = masterTask.header
                        val type = object : TypeToken<Map<String, List<String>>>() {}.type
                        // The header JSON is a map from header name to a list of values. Gson
                        // returns null for a null header.
                        val map: Map<String, List<String>>? = Gson().fromJson(header, type)
                        val listBuilder = com.liulishuo.okdownload.DownloadContext.QueueSet().setParentPathFile(folder).apply { if (map != null) setHeaderMapFields(map) }.setMinIntervalMillisCallbackProcess(DownloadManager.callbackIntervalMillis).setPassIfAlreadyCompleted(true).setWifiRequired(false).commit()
                        for (download in it) {
                            val name = download.title!!
                            val url = download.url!!
                            val listTask = listBuilder.bind(com.liulishuo.okdownload.DownloadTask.Builder(url, folder).setFilename(name))
                            if (listTask != null) {
                                // Two tag keys carry the master row and this part's row. The
                                // listener below reads them back with the same keys.
                                listTask.addTag(251168626, masterTask)
                                listTask.addTag(251168624, download)
                            }
                        }
                        val masterLtask = listBuilder.setListener(MasterTaskListener(masterTask)).build()
                        synchronized(runningTasks) {
                            // The id moves from runningTasks to runningGroupTasks under the same
                            // lock. countActiveTasks adds both sizes, so an id left in both would
                            // count twice.
                            runningTasks.remove(masterTask.id!!)
                            runningGroupTasks.put(masterTask.id!!, masterLtask)
                        }
                        BusyManager.submitRunnable {
                            masterLtask.startOnParallel(object : DownloadTaskListener() {
                                override fun taskStart(task: com.liulishuo.okdownload.DownloadTask) {
                                    // These tag keys must match the ones set on the list tasks, or
                                    // the casts get null.
                                    val masterTask = task.getTag(251168626) as DownloadItemData
                                }

                                override fun taskEnd(task: com.liulishuo.okdownload.DownloadTask, cause: com.liulishuo.okdownload.core.cause.EndCause, e: java.lang.Exception?, taskSpeed: com.liulishuo.okdownload.SpeedCalculator) {
                                    val masterTask = task.getTag(251168626) as DownloadItemData
                                }

                                override fun infoReady(task: com.liulishuo.okdownload.DownloadTask, info: com.liulishuo.okdownload.core.breakpoint.BreakpointInfo, fromBreakpoint: Boolean, model: com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend.Listener4SpeedModel) {
                                    AppLog.i("DownloadManager", "OkDownloadListener " +
                                            "infoReady task:$task ; breakpointInfo:$info ; " +
                                            "fromBreakpoint:$fromBreakpoint")
                                    val masterTask = task.getTag(251168626) as DownloadItemData
                                    val subTask = task.getTag(251168624) as DownloadItemData
                                    // Stores the master total as it stands before this part's
                                    // length is added. The progress callback adds currentOffset on
                                    // top of this base.
                                    subTask.totalBytes = masterTask.totalBytes
                                    subTask.lastmod = System.currentTimeMillis()
                                    subTask.groupStatus = 0
                                    subTask.cnUpdate()
                                    // Every part adds its length to the master total. Only the
                                    // first part to report info while the master is in
                                    // RunningAudioDownloadStatus gets past this check. It moves
                                    // the master to the running variant.
                                    masterTask.totalBytes += info.getTotalLength()
                                    if (masterTask.groupStatus == DownloadStatus.RunningAudioDownloadStatus.id) {
                                        masterTask.groupStatus = DownloadStatus.RunningAudioDownloadRunningStatus.id
                                        masterTask.speed = "Music Downloading"
                                    }
                                    masterTask.cnUpdate()
                                }

                                override fun progress(task: com.liulishuo.okdownload.DownloadTask, currentOffset: Long, taskSpeed: com.liulishuo.okdownload.SpeedCalculator) {
                                    val speed = taskSpeed.speed()
                                    val masterTask = task.getTag(251168626) as DownloadItemData
                                    val subTask = task.getTag(251168624) as DownloadItemData
                                    // Fraction of the whole group done: this part's offset plus
                                    // the bytes of the parts before it, over the group total. For
                                    // example, offset 200, subTask.totalBytes 300 and master total
                                    // 1000 give 0.5.
                                    val groupFraction: Float = (currentOffset * 1.0f + subTask.totalBytes) / masterTask.totalBytes
                                    masterTask.currentBytes = currentOffset + subTask.totalBytes
                                    // The first progress callback shows the fixed label; later
                                    // ones show the measured speed.
                                    if (masterTask.hintCounter < 1) {
                                        masterTask.speed = "Music Downloading"
                                    } else {
                                        masterTask.speed = speed
                                    }
                                    masterTask.hintCounter = masterTask.hintCounter+1
                                    // Progress is on a 0..1000 scale, less one, so 0.5 becomes 499
                                    // and a full group reports 999 here.
                                    val newProgress = (groupFraction * 1000).toInt() - 1
                                    // Progress only ever rises here, so a late or smaller callback
                                    // never moves it back.
                                    if (newProgress > masterTask.progress) {
                                        masterTask.progress = newProgress
                                    }
                                    masterTask.lastmod = System.currentTimeMillis()
                                    masterTask.lastDownloadTime = System.currentTimeMillis()
                                    masterTask.cnUpdate()
                                }

                            })
                        }
                        masterTask.cnUpdate()
                    }
                }
                .runWithoutListener(null);
    }


    fun parsePlaylist(itemData: DownloadItemData) {
        try {
            val inputFile = File(itemData.getM3u8HideFile())
            val parsedPlaylist = inputFile.inputStream().use { inputStream ->
                val parser = com.iheartradio.m3u8.PlaylistParser(inputStream, com.iheartradio.m3u8.Format.EXT_M3U, com.iheartradio.m3u8.Encoding.UTF_8, com.iheartradio.m3u8.ParsingMode.LENIENT)
                parser.parse()
            }
            // A playlist that is neither master nor media is left as it is, and its status does
            // not change.
            if (parsedPlaylist.hasMasterPlaylist()) {
                handleMasterPlaylist(parsedPlaylist, itemData)
            } else if (parsedPlaylist.hasMediaPlaylist()) {
                handleMediaPlaylist(parsedPlaylist, itemData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            itemData.status = DownloadStatus.FailedStatus
            itemData.cnUpdate()
        }

    }

    private fun handleMasterPlaylist(parsedPlaylist: com.iheartradio.m3u8.data.Playlist, data: DownloadItemData) {

        val masterPlaylist = parsedPlaylist.getMasterPlaylist()
        if (masterPlaylist.getPlaylists().size > 0) {
            // Only the first variant listed is used.
            val masterm3u8Album = masterPlaylist.getPlaylists()[0] as com.iheartradio.m3u8.data.PlaylistData

            try {
                // Resolves the variant URI against the current url. For example, base
                // "a/b/master.m3u8" with "low/index.m3u8" gives "a/b/low/index.m3u8". It is set
                // before the task is built, so the task fetches the variant's media playlist.
                data.url = URL(URL(data.url), masterm3u8Album.getUri()).toString()
                val task = data.buildTask() ?: return

                task.enqueue(taskListener)
                synchronized(runningTasks) {
                    runningTasks.put(data.id!!, task)
                }
                data.cnUpdate()
            } catch (e: Exception) {
                e.printStackTrace()
                data.status = DownloadStatus.FailedStatus
                data.cnUpdate()
            }

        } else {
            data.status = DownloadStatus.FailedStatus
            data.cnUpdate()
            AppLog.i("DownloadManager", "masterlist 竟然为0")
        }
    }

    private fun handleMediaPlaylist(parsedPlaylist: com.iheartradio.m3u8.data.Playlist, data: DownloadItemData) {
        val mediaTacklist = parsedPlaylist.getMediaPlaylist()
        val xsegList = mediaTacklist.getTracks()

        val urlList = ArrayList<String>()

        for (trackxseg in xsegList) {
            try {
                // A segment that fails to resolve is skipped, so the numbering below counts only
                // resolved segments.
                urlList.add(URL(URL(data.url ?: ""), trackxseg.getUri()).toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // A playlist with no usable segment marks the row Failed.
        if (urlList.size > 0) {
            val foldername = data.m3u8Folder ?: ""
            val folder: File = File(foldername)
            if (!folder.exists()) {
                folder.mkdirs()
            }

            val header = data.header
            val type = object : TypeToken<Map<String, List<String>>>() {}.type
            val map: Map<String, List<String>>? = Gson().fromJson(header, type)
            val listBuilder = com.liulishuo.okdownload.DownloadContext.QueueSet().setParentPathFile(folder).apply { if (map != null) setHeaderMapFields(map) }.setMinIntervalMillisCallbackProcess(DownloadManager.callbackIntervalMillis).setPassIfAlreadyCompleted(true).setWifiRequired(false).commit()
            for (index in 0 until urlList.size) {
                val ext: String = FileOpener.getExtension(urlList[index].toString())
                // Files are named by position, "0.<ext>", "1.<ext>" and so on, with the extension
                // taken from the segment url.
                val name = index.toString() + "." + ext
                val listTask = listBuilder.bind(com.liulishuo.okdownload.DownloadTask.Builder(urlList[index], folder).setFilename(name))
                if (listTask != null) {
                    listTask.addTag(251168624, data)
                }
            }

            val playlistTask = listBuilder.setListener(PlaylistTaskListener(data)).build()
            synchronized(runningTasks) {
                // Same move as for master tasks: the id must not stay in runningTasks once its
                // group task is held.
                runningTasks.remove(data.id!!)
                runningGroupTasks.put(data.id!!, playlistTask)
            }
            BusyManager.submitRunnable {
                playlistTask.startOnParallel(null)
            }
        } else {
            data.status = DownloadStatus.FailedStatus
            data.lastmod = System.currentTimeMillis()
            data.cnUpdate()
        }
    }


    fun restartTask(dbTask: DownloadItemData, deletefile: Boolean = false) {
        Chain.create<DownloadItemData, DownloadItemData> { _, t ->
            if (deletefile) {
                File(t.getFileAbsName()).delete()
                t.currentBytes = 0
                t.progress = 0
            }
            t.status = DownloadStatus.PendingStatus
            t
        }.onMain()
                .link(DaoProvider.instance.secondaryDaoSession.downloadItemDao.rxUpdate())
                .map {
                    // The row is Pending by now, so refillQueue can pick it up within the limit.
                    refillQueue()
                }
                .runWithoutListener(dbTask)
    }

    fun removeTasks(dbTasks: List<DownloadItemData>, deletefile: Boolean) {
        for (dltask in dbTasks) {
            val id = dltask.id ?: continue
            // Cancels the row's notification before the task is stopped and the row deleted.
            updateTaskAsync(dltask)
            synchronized(runningTasks) {
                val task = runningTasks.get(id)
                if (task != null) {
                    DownloadTaskManager.downloader.downloadDispatcher().cancel(task)
                }
                val taskgroup = runningGroupTasks.get(id)
                taskgroup?.stop()
            }
        }

        DaoProvider.instance.secondaryDaoSession.downloadItemDao.rxDeleteEntities().runWithoutListener(dbTasks)

        if (deletefile) {
            val deletingList: MutableList<String> = ArrayList()
            val deletedList: MutableList<String> = ArrayList()
            for (item in dbTasks) {
                // Files of tasks that were running are deleted 1500 ms later, after the stop
                // requests above. Other files are deleted at once.
                val runningfile = (item.status == DownloadStatus.RunningStatus)
                val deletelist = if (runningfile) deletingList else deletedList
                deletelist.add(item.getFileAbsName())
                val hidefolder = item.m3u8Folder
                // An m3u8 folder, when set, is removed along with the output file.
                if (hidefolder != null && hidefolder.isNotEmpty()) {
                    deletelist.add(hidefolder)
                }
            }

            if (deletingList.isNotEmpty()) {
                // 正在下载的文件延迟删除
                BusyManager.submitRunnable(1500) {
                    for (item in deletingList) {
                        val file: File = File(item)
                        if (file.isDirectory) {
                            file.deleteRecursively()
                        } else {
                            if (file.exists()) {
                                file.delete()
                            }
                        }
                    }
                }
            }

            if (deletedList.isNotEmpty()) {
                BusyManager.submitRunnable {
                    for (item in deletedList) {
                        val file: File = File(item)
                        if (file.isDirectory) {
                            file.deleteRecursively()
                        } else {
                            if (file.exists()) {
                                file.delete()
                            }
                        }
                    }
                }
            }
        }
    }


    //decid whether you know the download infomation
    private fun validateParam(downloadParam: DownloadParam): Boolean {
        // Returns true when the param must be rejected: url or parentFolder is null or empty.
        if (downloadParam.url.isNullOrEmpty() || downloadParam.parentFolder.isNullOrEmpty()) {
            AppLog.i("DownloadManager", "createAndStartDownload ignored , please check your params")
            return true
        }
        return false
    }


    fun createAndStartDownload(downloadParam: DownloadParam): Boolean {

        if (validateParam(downloadParam)) {
            return false
        }

        DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
                .where(Properties.instance.parentFolderProperty.eq(downloadParam.parentFolder))
                .where(Properties.instance.titleProperty.like("%" + FileOpener.getFileNameWithoutExtension(downloadParam.fileName) + "%"))
                .build()
                .map {
                    if (it.isNotEmpty()) {
                        val set = HashSet<String>()
                        for (item in it) {
                            set.add(item.title ?: "")
                        }
                        var incindex = 1
                        var fname = FileNameBuilder.instance.buildUniqueFileName(downloadParam.fileName, incindex)
                        while (set.contains(fname)) {
                            incindex++
                            fname = FileNameBuilder.instance.buildUniqueFileName(downloadParam.fileName, incindex)
                        }
                        downloadParam.setFileName(fname)
                    }
                    val download = downloadParam.toDownloadItemData()
                    download.status = DownloadStatus.PendingStatus
                    download.lastmod = System.currentTimeMillis()
                    return@map download
                }
                .link(DaoProvider.instance.secondaryDaoSession.downloadItemDao.rxInsert())
                .map {
                    refillQueue()
                }
                .runWithoutListener(null);
        // Returns true once the insert is queued, not when it finishes.
        return true
    }

    fun createAndQueueDownload(downloadParam: DownloadParam): Boolean {

        if (validateParam(downloadParam)) {
            return false
        }

        DaoProvider.instance.secondaryDaoSession.downloadItemDao
                .queryBuilder()
                .where(Properties.instance.parentFolderProperty.eq(downloadParam.parentFolder))
                .where(Properties.instance.titleProperty.like("%" + FileOpener.getFileNameWithoutExtension(downloadParam.fileName) + "%"))
                .build()
                .map {
                    if (it.isNotEmpty()) {
                        val set = HashSet<String>()
                        for (item in it) {
                            set.add(item.title ?: "")
                        }
                        var incindex = 1
                        var fname = FileNameBuilder.instance.buildUniqueFileName(downloadParam.fileName, incindex)
                        while (set.contains(fname)) {
                            incindex++
                            fname = FileNameBuilder.instance.buildUniqueFileName(downloadParam.fileName, incindex)
                        }
                        downloadParam.setFileName(fname)
                    }
                    val download = downloadParam.toDownloadItemData()
                    // The row is stored as Succeeded, so refillQueue, which picks only Pending
                    // rows, never starts it.
                    download.status = DownloadStatus.SucceededStatus
                    download.lastmod = System.currentTimeMillis()
                    return@map download
                }
                .link(DaoProvider.instance.secondaryDaoSession.downloadItemDao.rxInsert())
                .map {
                    refillQueue()
                }
                .runWithoutListener(null);
        return true
    }


    fun pauseTask(dbTask: DownloadItemData) {
        val id = dbTask.id ?: return
        synchronized(runningTasks) {
            val task = runningTasks.get(id)
            if (task != null) {
                DownloadTaskManager.downloader.downloadDispatcher().cancel(task)
            }
            val taskgroup = runningGroupTasks.get(id)
            taskgroup?.stop()

            // The status change is written inside the lock, so a count taken under it sees the row
            // as no longer running.
            dbTask.status = DownloadStatus.PausedStatus
            DaoProvider.instance.secondaryDaoSession.downloadItemDao.update(dbTask)
        }
    }

    fun stopTaskAsync(download: DownloadItemData) {
        BusyManager.runFunctionOnMain {
            // Each call locks on the row object, so dispatcher calls for one row never overlap.
            synchronized(download) {
                dispatcher.notifyIfFinished(download)
            }
        }
    }

    fun stopAndSaveTaskAsync(download: DownloadItemData) {
        BusyManager.runFunctionOnMain {
            synchronized(download) {
                dispatcher.onDownloadUpdated(download)
            }
        }
    }

    fun updateTaskAsync(download: DownloadItemData) {
        BusyManager.runFunctionOnMain {
            synchronized(download) {
                dispatcher.cancelNotification(download)
            }
        }
    }

    fun deleteTaskFileAsync(download: DownloadItemData) {
        BusyManager.runFunctionOnMain {
            synchronized(download) {
                StorageUtils.scanFile(BaseApplication.getContext(), download.getFileAbsName())
            }
        }
    }

    fun deletePathAsync(path: String) {
        BusyManager.runFunctionOnMain {
            StorageUtils.scanFile(BaseApplication.getContext(), path)
        }
    }

}
