/*
 * Runs a bound service that takes Messenger requests on a worker thread to merge a video file and
 * an audio file into one output, and replies to the sender with the outcome. Clients connect (what
 * 4), send merge parameters (what 2), or ask the service to end its process (what 1). Each step
 * records a status string in Prefs. A second worker runs run() as a heartbeat that writes the time
 * and pid and ends the process when key_merge_remote_state is not positive. onCreate must run
 * before binding, because it builds the workers and messengers.
 */
package com.syrenor.spn.download.merge

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.Process
import android.os.RemoteException
import com.syrenor.spn.util.MediaUtils
import us.zaltemex.common.cache.Prefs

/**
 * The Runnable side is the heartbeat task given to heartBeatThread; the Service side hands out
 * receiveRemoteMessenger's binder.
 */
class MediaMergeService : Service(), Runnable {
    private lateinit var receiveRemoteMessenger: Messenger
    private lateinit var sendToRemoteMessenger: Messenger
    /**
     * Marked Volatile since it is written from binder callbacks and may be read from other
     * threads; bind and rebind set it false, unbind sets it true.
     */
    @Volatile
    var isStop = false
    lateinit var ipcHandler: Handler
    lateinit var heartBeatThread: PeriodicWorker
    lateinit var ipcThread: PeriodicWorker


    override fun onBind(intent: Intent?): IBinder {
        isStop = false
        return receiveRemoteMessenger.binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onRebind(intent: Intent?) {
        isStop = false
        super.onRebind(intent)
    }


    /**
     * Runs on ipcThread's looper, so requests are handled one at a time off the main thread, and a
     * long merge delays every later message.
     */
    inner class IpcHandler(private val looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {

            when (msg.what) {
                // connect request from the client
                4 -> {
                    Prefs.putString("remote_connect", "OK")
                    val replyMessage = Message.obtain(null, 4)
                    val bundle = Bundle()
                    bundle.putString("binding_msg", "OK")
                    replyMessage.data = bundle
                    try {
                        // The reply target is taken from each message's replyTo, replacing the
                        // messenger built in onCreate.
                        sendToRemoteMessenger = msg.replyTo
                        sendToRemoteMessenger.send(replyMessage)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }

                // merge request
                2 -> {
                    try {
                        Prefs.putString("remote_merge_request_", "START")
                        // The request is nested: msg.data holds a Bundle under "data", which holds
                        // a MergeParamItem under "merge".
                        val dataBundle = msg.data.getParcelable<Parcelable>("data") as Bundle

                        // The class loader must be set before getParcelable, or unparceling
                        // MergeParamItem can fail to find the class.
                        dataBundle.classLoader = MergeParamItem::class.java.classLoader
                        val myObject = dataBundle.getParcelable<Parcelable>("merge") as MergeParamItem
                        val videoPath = myObject.videoPath
                        val audioPath = myObject.audioPath
                        val outPath = myObject.outPath

                        var result = false

                        // up to three attempts, each trying both merge methods
                        var countPending = 3
                        // Each pass tries muxAudioVideo and, if it fails, exportFile; with every
                        // try failing, countPending goes 3, 2, 1, 0 and the loop ends after three
                        // passes, while the first success ends it at once.
                        do {
                            result = MediaUtils.muxAudioVideo(videoPath, audioPath, outPath)
                            if (!result) {
                                result = MediaUtils.exportFile(videoPath, audioPath, outPath)
                            }

                            countPending--
                        } while (countPending > 0 && !result)

                        if (!result) {
                            Prefs.putString(
                                "remote_merge_request_", "FAILED"
                            )
                        } else {
                            Prefs.putString(
                                "remote_merge_request_", "OK"
                            )
                        }

                        val replyMessage = Message.obtain(null, 2)
                        val bundle = Bundle()
                        bundle.classLoader = MergeParamItem::class.java.classLoader
                        bundle.putString("merge_msg", if (result) "OK" else "FAILED")
                        // The outcome is written into the same item, so the client gets its paths
                        // back along with the result.
                        myObject.result = result
                        bundle.putParcelable("merge", myObject)
                        bundle.classLoader = MergeParamItem::class.java.classLoader
                        // The reply mirrors the request nesting, with the item Bundle stored under
                        // "data".
                        replyMessage.data.putParcelable("data", bundle)
                        try {
                            sendToRemoteMessenger = msg.replyTo
                            sendToRemoteMessenger.send(replyMessage)
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                // unbind: stop the worker threads and end this process
                1 -> {
                    // Clears the connect flag and records the pid, then quits both workers before
                    // killing this process.
                    Prefs.putString("remote_connect", "")
                    Prefs.putInt("key_merge_remote_pid", Process.myPid())
                    ipcThread.quit()
                    heartBeatThread.quit()
                    Process.killProcess(android.os.Process.myPid())
                }
                else -> super.handleMessage(msg)
            }
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        isStop = true
        return super.onUnbind(intent)
    }


    override fun onDestroy() {
        super.onDestroy()
        ipcThread.quit()
        heartBeatThread.quit()
    }

    override fun onCreate() {
        super.onCreate()
        ipcThread = PeriodicWorker("bg_remote_ipc")
        ipcThread.setTask(Runnable { })
        ipcThread.start()
        // The !! throws if the worker exposes no handler after start.
        ipcHandler = ipcThread.handler!!
        heartBeatThread = PeriodicWorker("bg_remote_heart")
        heartBeatThread.setTask(this)
        heartBeatThread.start()
        // The two messengers wrap separate IpcHandler instances on the same looper.
        sendToRemoteMessenger = Messenger(IpcHandler(ipcThread.looper!!))
        receiveRemoteMessenger = Messenger(IpcHandler(ipcThread.looper!!))
        // The 1000 ms interval is set after the heartbeat worker has started.
        heartBeatThread.setIntervalMs(1000L)
    }

    override fun run() {
        Prefs.putLong("remote_connect_heart_beat", System.currentTimeMillis())
        Prefs.putInt("key_merge_remote_pid", Process.myPid())

        // A missing key returns -1, so with no state stored, each heartbeat kills the process; the
        // quit calls below are each wrapped in their own try.
        if (Prefs.getInt("key_merge_remote_state", -1) <= 0) {
            try {
                Process.killProcess(android.os.Process.myPid())
                Thread.sleep(5000L)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                ipcThread.quit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {

                heartBeatThread.quit()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

}
