/*
 * Merges a downloaded video with its companion audio downloads, first trying a separate bound
 * service reached over Messenger IPC. startMerge posts a job onto a dedicated worker thread, which
 * binds, handshakes with a connect message and then calls doMerge. doMerge sends one merge request
 * per audio item, waits on a latch and then updates database records and files. Replies arrive on
 * a second thread through MergeReplyHandler, which releases connectLatch and mergeLatch and resets
 * mergeState; that thread's periodic task also releases mergeLatch when heartbeats stop. Progress
 * is also read from Prefs keys, which the polling loops check alongside the latches.
 */
package com.syrenor.spn.download.merge

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.Process
import android.os.RemoteException
import com.syrenor.dao.DaoProvider
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemDataDao
import com.syrenor.spn.download.DownloadTaskManager
import com.syrenor.spn.download.file.FileOps
import us.zaltemex.common.a.BaseApplication as BaseApp
import us.zaltemex.common.cache.Md5Util
import us.zaltemex.common.cache.Prefs
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object MergeServiceClient {
    /**
     * True only after bindService reports success; unbindService, killRemoteProcess and resetState
     * clear it, and the connect and kill senders refuse to send while it is false.
     */
    private var bound: Boolean = false
    @Volatile
    private var connected: Boolean = false
    @Volatile
    private var connectLatch: CountDownLatch? = null
    @Volatile
    private var mergeLatch: CountDownLatch? = null
    @Volatile
    var heartBeatCount: Int = 0
    @Volatile
    private var sendToRemoteMessenger: Messenger? = null

    // 0: idle, 2: running
    @Volatile
    private var mergeState = AtomicInteger(0)
    /**
     * Keyed by videoPath and filled from merge replies on the IPC thread.
     */
    val pendingMerges: MutableMap<String, MergeParamItem> = LinkedHashMap()

    /**
     * Its looper runs MergeReplyHandler, and its periodic task is the heartbeat watchdog.
     */
    private val ipcThread = PeriodicWorker("bg_merge_ipc")
    private var ipcHandler: Handler

    /**
     * Its task does nothing; its handler only runs startMerge jobs, so merges execute one after
     * another off the caller's thread.
     */
    private val workThread = PeriodicWorker("bg_merge_working")
    private var workHandler: Handler

    lateinit var receiveRemoteMessenger: Messenger

    private val serviceConnection: ServiceConnection

    init {
        ipcThread.setTask {
            if (isHeartBeatStale() && connected) {
                val timeout = heartBeatCount++ > 30
                if (timeout) {
                    // The compare-and-set releases the waiting merge only if a request is still
                    // marked running, so a timeout with nothing in flight leaves the latch alone.
                    if (mergeState.compareAndSet(2, 0)) {
                        mergeLatch?.countDown()
                    }
                }
            }
        }
        ipcThread.start()
        ipcHandler = ipcThread.handler

        workThread.setTask {

        }
        workThread.start()
        workHandler = workThread.handler

        try {
            // Passed as replyTo on every request, so the service's replies are handled on the IPC
            // thread.
            receiveRemoteMessenger = Messenger(MergeReplyHandler(ipcThread.looper))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                // Until this runs sendToRemoteMessenger is null, and the !! in the send methods
                // throws; the catch blocks turn that into a false result, which the retry loops
                // treat as "try again".
                sendToRemoteMessenger = Messenger(service)
                connected = true
            }

            override fun onServiceDisconnected(className: ComponentName) {
                sendToRemoteMessenger = null
                connected = true
            }
        }

    }

    /**
     * Sends message 4 with our reply messenger and returns true once it is handed to the binder;
     * the answer arrives later in MergeReplyHandler.
     */
    fun sendConnectRequest(): Boolean {
        if (!bound) return false
        // MSG_CONNECT_REMOTE
        val msg = Message.obtain(null, 4)
        msg.replyTo = receiveRemoteMessenger
        try {
            // Created before sending, so a reply that arrives quickly still finds a latch to count
            // down.
            connectLatch = CountDownLatch(1)
            sendToRemoteMessenger!!.send(msg)
            return true
        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Message 1 asks the service to stop; no reply is awaited, and doMerge follows it with unbind
     * and a process kill.
     */
    fun sendKillRequest(): Boolean {
        if (!bound) return false
        // MSG_MERGE_KILL
        val msg = Message.obtain(null, 1)
        msg.replyTo = receiveRemoteMessenger
        try {
            sendToRemoteMessenger!!.send(msg)
            return true
        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Process.killProcess only succeeds for processes this app may kill; a stored pid of -1 or
     * less means none is recorded, but bound is cleared either way.
     */
    fun killRemoteProcess() {
        val remotePid = Prefs.getInt("key_merge_remote_pid", -1)
        if (remotePid > 0) {
            Process.killProcess(remotePid)
            Prefs.putInt("key_merge_remote_pid", -1)
        }
        bound = false
    }

    /**
     * Unlike the other senders this does not check bound; a missing messenger fails through the
     * catch instead.
     */
    fun sendMergeRequest(mergeParam: MergeParamItem): Boolean {
        // MSG_MERGE_REQUEST
        val msg = Message.obtain(null, 2)
        msg.replyTo = receiveRemoteMessenger

        val data = Bundle()
        data.putParcelable("merge", mergeParam)
        // Setting the class loader lets the receiving side unparcel MergeParamItem from the nested
        // bundle.
        data.classLoader = MergeParamItem::class.java.classLoader
        msg.data.putParcelable("data", data)
        try {
            mergeLatch = CountDownLatch(1)
            // Only one merge may be in flight: if the state is already running, the request is
            // refused without touching the state.
            if (!mergeState.compareAndSet(0, 2)) {
                return false
            }
            sendToRemoteMessenger!!.send(msg)
            return true
        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only after a send failure, so a request that never went out does not leave the
        // state stuck at running.
        mergeState.set(0)
        return false
    }

    /**
     * The stored value is the time of the last heartbeat: stored 10000 and now 14500 gives 4500 >
     * 4000, so stale; if the key was never written it reads 0 and is always stale.
     */
    fun isHeartBeatStale(): Boolean {
        val heartBeatInterval = Prefs.getLong("remote_connect_heart_beat", 0L)
        return System.currentTimeMillis() - heartBeatInterval > 4000
    }

    fun unbindService() {
        try {
            if (bound) {
                BaseApp.getContext().unbindService(serviceConnection)
                bound = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun bindService(): Boolean {
        try {
            if (!bound) {
                connected = false
                val packageName = BaseApp.getContext().packageName
                val componentName = ComponentName(packageName, "com.syrenor.spn.download.merge.MediaMergeService")
                val intent = Intent("com.syrenor.spn.download.merge.assa")
                intent.component = componentName
                // BIND_AUTO_CREATE starts the service if needed, and BIND_ABOVE_CLIENT ranks it
                // above this process while bound; the call's return value becomes bound.
                val conn = BaseApp.getContext().bindService(intent, serviceConnection, Context.BIND_ABOVE_CLIENT
                        or Context.BIND_AUTO_CREATE)
                bound = conn
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bound
    }

    fun resetState() {
        bound = false
        connected = false
    }

    /**
     * Clears the remote_connect flag first so an "OK" left from an earlier run cannot end the
     * handshake loop early.
     */
    fun startMerge(masterTask: DownloadItemData) {
        workHandler.post {
            Prefs.putString("remote_connect", "")
            Prefs.putInt("key_merge_remote_state", 1)
            resetState()
            bindService()

            var tryTimes = 0
            var remoteOk = true
            // Each failed pass sleeps 1 s; the loop ends when a connect message is sent, when
            // remote_connect reads "OK", or after 25 failed passes (about 25 s).
            while (true) {
                if (sendConnectRequest()) {
                    break
                }
                try {
                    Thread.sleep(1000)
                } catch (ignore: Exception) {
                }

                if (Prefs.getString("remote_connect", "") != "OK") {
                    tryTimes++
                    if (tryTimes % 8 == 0) {
                        if (isHeartBeatStale()) {
                            resetState()
                            bindService()
                        }
                    }
                    if (tryTimes > 24) {
                        remoteOk = false
                        break
                    }
                } else {
                    break
                }
            }

            if (!remoteOk) {
                doMerge(masterTask, true)
            } else {
                try {
                    val latch = connectLatch
                    if (latch != null) {
                        // Waits up to 1 s for the connect reply; the decision itself rests on the
                        // remote_connect flag, not on whether the latch was released.
                        latch.await(1000, TimeUnit.MILLISECONDS)
                        if (Prefs.getString("remote_connect") == "OK") {
                            doMerge(masterTask, false)
                        } else {
                            doMerge(masterTask, true)
                        }
                    } else {
                        doMerge(masterTask, true)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            resetState()
        }
    }

    /**
     * With handleLocal true no merge request is sent and merResult stays false, so every audio
     * item takes the failure branch below.
     */
    fun doMerge(masterTask: DownloadItemData, handleLocal: Boolean) {
        var handleLocal = handleLocal
        var allMergeSuccess = true
        try {
            val videoPath = masterTask.getFileAbsName()
            val query = DaoProvider.instance.secondaryDaoSession.downloadItemDao.queryBuilder()
            // Selects the companion records: those whose groupId is the master's url and whose
            // groupType is 1.
            val listData = query.where(DownloadItemDataDao.Properties.instance.groupIdProperty.eq(masterTask.url!!)
                    ).where(DownloadItemDataDao.Properties.instance.groupTypeProperty.eq(1)
                    ).list()
            if (listData != null && listData.isNotEmpty()) {
                for (audioData in listData) {
                    var merResult = false
                    val audioPath = audioData.getFileAbsName()
                    val oldVideoName = masterTask.title!!
                    // The merged output is written beside the video under the title prefixed with
                    // "_", then moved over the video on success.
                    val targetVideoName = "_" + oldVideoName
                    val outPath = masterTask.parentFolder + File.separator + targetVideoName
                    val item = MergeParamItem()
                    item.videoPath = videoPath
                    item.audioPath = audioPath
                    item.outPath = outPath
                    // Clears the reply flag so a value from an earlier item is not mistaken for
                    // this one.
                    Prefs.putString("remote_merge_request_", "")
                    if (!handleLocal) {
                        var tryTimes = 0
                        // Resends once per second; "START" ends the loop even if no send
                        // succeeded, and more than 10 failed passes switch this and all later
                        // items to local handling.
                        while (true) {
                            if (sendMergeRequest(item)) {
                                break
                            }
                            try {
                                Thread.sleep(1000)
                            } catch (ignore: Exception) {
                            }

                            tryTimes++
                            if (Prefs.getString("remote_merge_request_") == "START") {
                                break
                            } else {
                                if (tryTimes > 10) {
                                    handleLocal = true
                                    break
                                }
                            }
                        }

                        if (!handleLocal) {
                            // wait until result arrived
                            val latch = mergeLatch
                            if (latch != null) {
                                // Waits at most 60 s; the heartbeat watchdog can release the latch
                                // earlier if the service goes silent.
                                if (latch.await(60, TimeUnit.SECONDS)) {
                                    val pendingItem = pendingMerges[videoPath]
                                    if (pendingItem != null) {
                                        val res = pendingItem.result
                                    }
                                }
                                // The outcome comes only from the remote_merge_request_ flag,
                                // whether or not the latch was released in time.
                                merResult = Prefs.getString("remote_merge_request_") == "OK"
                            }
                            Prefs.putInt("key_merge_remote_state", 0)

                            var killTry = 0
                            // Repeats kill, unbind and process kill at most three times while the
                            // heartbeat is still fresh; the 4 s sleep matches the staleness
                            // threshold, so a service that has stopped reporting reads as stale on
                            // the next check.
                            while (!isHeartBeatStale() && killTry <= 2) {
                                sendKillRequest()
                                unbindService()
                                try {
                                    Thread.sleep(4000)
                                } catch (ignore: Exception) {
                                }

                                killRemoteProcess()
                                killTry++
                            }
                        }
                    }

                    // On success the merged file replaces the video, and the break skips any
                    // further audio items.
                    if (merResult) {
                        // merge video audio success
                        audioData.cnDelete()
                        FileOps.instance.delete(audioPath, false)
                        FileOps.instance.delete(videoPath, false)

                        FileOps.instance.moveFile(outPath, videoPath)

                        masterTask.groupStatus = DownloadItemData.DownloadStatus.RunningMergeDoneStatus.id
                        masterTask.progress = 1000
                        masterTask.status = DownloadItemData.DownloadStatus.SucceededStatus
                        masterTask.progress = 1000

                        masterTask.md5 = Md5Util.md5OfFilePath(masterTask.getFileAbsName())
                        masterTask.lastmod = System.currentTimeMillis()

                        masterTask.cnUpdate()
                        break
                    } else {
                        // On failure the audio file is moved into a ".private" subfolder beside it
                        // and its path is kept on the master task, while the video is still marked
                        // succeeded with a failed-merge group status.
                        val fileAudio = File(audioPath)
                        val folder = fileAudio.parent
                        val audioName = fileAudio.name
                        val privateFolder = folder + File.separator + ".private"
                        val newAudioFile = File(privateFolder, audioName)

                        FileOps.instance.moveFile(audioPath,
                                newAudioFile.absolutePath)

                        masterTask.audioPath = newAudioFile.absolutePath
                        audioData.cnDelete()
                        masterTask.groupStatus = DownloadItemData.DownloadStatus.RunningMergeFailedStatus.id
                        masterTask.progress = 1000
                        masterTask.status = DownloadItemData.DownloadStatus.SucceededStatus
                        masterTask.md5 = Md5Util.md5OfFilePath(masterTask.getFileAbsName())
                        masterTask.lastmod = System.currentTimeMillis()
                        masterTask.cnUpdate()

                    }
                }
            }

            DownloadTaskManager.refillQueue()
        } catch (e: Exception) {
            e.printStackTrace()
            allMergeSuccess = false
        }

        // Any exception above, including a null url or title hitting !!, marks the master download
        // as failed; otherwise deleteTaskFileAsync is called for it.
        if (!allMergeSuccess) {
            masterTask.status = DownloadItemData.DownloadStatus.FailedStatus
            masterTask.lastmod = System.currentTimeMillis()
            masterTask.cnUpdate()
        } else {
            DownloadTaskManager.deleteTaskFileAsync(masterTask)
        }
    }

    class MergeReplyHandler(loop: Looper) : Handler(loop) {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // MSG_CONNECT_REMOTE
                4 -> {
                    val error = msg.data.getString("binding_msg")
                    if (!error.isNullOrEmpty()) {
                        if (error == "OK") {
                            // connected
                            connectLatch?.countDown()
                        }
                    }
                }
                // MSG_MERGE_REQUEST
                2 -> {
                    try {
                        // The payload is nested: a "data" bundle holding the "merge" parcelable,
                        // mirroring sendMergeRequest, and it needs the same class loader to
                        // unparcel.
                        val data = msg.data.getParcelable<Parcelable>("data") as Bundle
                        data.classLoader = MergeParamItem::class.java.classLoader
                        val param = data.getParcelable<Parcelable>("merge") as MergeParamItem
                        if (param != null) {
                            // this will update merge state
                            pendingMerges[param.videoPath] = param
                        }
                        val error = data.getString("merge_msg")

                        // Any non-empty merge_msg releases the waiting merge; the actual result is
                        // read by doMerge from Prefs.
                        if (!error.isNullOrEmpty() && error == "OK") {
                            // done, but what result ?
                            mergeLatch?.countDown()
                        } else {
                            // handle pre merge error
                            if (!error.isNullOrEmpty()) {
                                mergeLatch?.countDown()
                            }
                        }
                        // The state returns to idle on every merge reply that unpacks without an
                        // exception, whatever merge_msg holds.
                        mergeState.set(0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                else -> super.handleMessage(msg)
            }
            super.handleMessage(msg)
        }
    }
}
