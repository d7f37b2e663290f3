/*
 * Sets up the application when a process starts. It first stores the context in AppContextHolder
 * and hooks the download callback into MusicPlayerLauncher; both steps run in every process. Only
 * the UI process goes on to set up the image cache, the webview SDK listener and delegate, and
 * activity lifecycle tracking. It then pauses download tasks and calls useSystemWebView on the
 * logic coroutine. The lifecycle callbacks share the activityRef, activityNames, count and depth
 * fields, and the depth decides the foreground flag in AppContextHolder. AppContextHolder.init
 * must run before initDao and anything else that reads the context.
 */
package com.syrenor.process

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.SparseArray
import com.syrenor.util.FileUtils
import com.syrenor.util.KeyboardUtils
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.MusicPlayerLauncher
import com.syrenor.spn.download.DownloadFileFacade
import com.syrenor.spn.download.DownloadManager
import com.syrenor.spn.download.DownloadTaskManager
import com.syrenor.spn.download.ui.helper.FileTypeHelper
import com.syrenor.spn.event.AppPreferences
import com.syrenor.spn.login.LoginAuthManager
import com.sysatro.cache.CacheConfig
import com.sysatro.cache.ImageLoader
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.liulishuo.okdownload.DownloadTask
import com.tx.webkit.extension.SdkManager
import com.tx.webkit.extension.WebviewConfigDelegate
import com.tx.webkit.extension.WebviewStateListener
import us.zaltemex.common.a.BaseApplication
import us.zaltemex.common.cache.SharedPrefs
import java.lang.ref.WeakReference

class AppInitializer {

    val activityNames = SparseArray<String>()

    private var startedCount = 0

    private var startTime = 0L

    var activityRef: WeakReference<Activity>? = null
        private set

    private var depth = 0

    fun init(context: Application) {

        AppContextHolder.init(context)

        initDao()

        //检测运行进程
        val processDetector = ProcessDetector

        // Each of these checks returns early, so a qos, FFmpeg or unknown process gets only the
        // context and the download callback, and any process that is not the UI process stops at
        // the last check.
        if (processDetector.isQosProcess) {
            return
        }

        if (processDetector.isFFmpegProcess) {
            return
        }

        if (processDetector.isUnknownProcess) {
            return
        }

        if (!processDetector.isUiProcess) {
            return
        }

        FileUtils.logTime("MainApplication onCreate start")

        // Both cache folders sit under the app cacheDir, so network data goes to cacheDir +
        // "/netCache" and images go to cacheDir + "/imageCache".
        val cacheConfig = CacheConfig(context)
        val cacheDir = context.cacheDir
        val absolutePath = cacheDir.absolutePath
        cacheConfig.setDirectory(absolutePath)
        cacheConfig.setCacheSubDir("/netCache")
        cacheConfig.setImageSubDir("/imageCache")
        ImageLoader.init(cacheConfig)

        SdkManager.setApplicationContext(context)
        val stateListener =
            SdkStateListener(context)
        SdkManager.setStateListener(stateListener)
        val sdkConfig = SdkConfigDelegate()
        SdkManager.setDelegate(sdkConfig)

        registerLifecycle(context)

        DownloadTaskManager.pauseAllTasks()

        // This call runs on the logic coroutine rather than the caller's thread, its Boolean
        // result is dropped, and any exception it throws is caught and ignored.
        CoroutineHelper.workOnLogic {
            try {
                SdkManager.useSystemWebView()

            } catch (e: Exception) {

            }
        }

        FileUtils.logTime("MainApplication onCreate end")
    }

    private fun registerLifecycle(application: Application) {

        application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // remember the simple name of the last resumed activity for the new one
                activityRef?.get()?.let {
                    // The key is the new activity's hashCode, so onActivityDestroyed can remove
                    // the entry. Nothing is stored for the first activity, because activityRef is
                    // still null then.
                    activityNames.put(activity.hashCode(), it.javaClass.simpleName)
                }
            }

            override fun onActivityStarted(activity: Activity) {

                startedCount++
                if (startTime == 0L) {
                    // startTime is set only on the first start after it is zero, and nothing in
                    // this class resets it.
                    startTime = System.currentTimeMillis()
                }
                // depth goes up on every start and down on every stop, so it counts the activities
                // that are currently started.
                depth += 1
                AppContextHolder.setForeground(true)
            }

            override fun onActivityResumed(activity: Activity) {
                activityRef = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {
                startedCount--
                depth -= 1
                // Example: A starts (depth 1), B starts (2), A stops (1) and the app stays in the
                // foreground; B stops (0) and the flag turns false.
                if (depth <= 0) {
                    AppContextHolder.setForeground(false)
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                KeyboardUtils.clearInputMethodFocus(activity)
                // The reference is cleared only when it points at the destroyed activity, so an
                // activity resumed later keeps its reference.
                if (activityRef?.get() == activity) {
                    activityRef = null
                }
                activityNames.remove(activity.hashCode())
            }
        })
    }

    fun initDao() {
        MusicPlayerLauncher.setSourceTag(AppPreferences.getDefaultDownloadDir())
        MusicPlayerLauncher.setCallback(DownloadTaskFactory())
    }

    /**
     * MusicPlayerLauncher calls this factory back to check names, decide whether an item counts as
     * video, and build okdownload tasks from DownloadItemData.
     */
    class DownloadTaskFactory : MusicPlayerLauncher.PlaybackCallback {
        override fun isAvailable(name: String): Boolean {
            // Returns true when the download store already has an entry with this name.
            return matchesBlockedName(name)
        }

        override fun isDownloaded(item: DownloadItemData): Boolean {
            return isVideoDownload(item)
        }

        override fun createTask(item: DownloadItemData): DownloadTask {

            val head = item.header
            // The header JSON is parsed into a map of header name to values. spn_caller is added
            // to that same map object, so the builder below sends it. If parsing gives null, the
            // put is skipped and null headers are passed on.
            val typeToken = object : TypeToken<Map<String, List<String>>>() {}.type
            val map: Map<String, List<String>>? = Gson().fromJson(head, typeToken)
            val headers = map as? MutableMap<String, List<String>>
            headers?.put("spn_caller", arrayListOf<String>().apply { add(item.caller) })

            val url = item.url

            // A null item url falls back to a fixed address so the builder always gets a url.
            val fUrl =
                url ?: "https://m.baidu.com"
            // M3U8 items use their m3u8Folder and other items use parentFolder. Either one falls
            // back to the default download directory when it is null.
            val saveDirectory =
                if (item.isM3u8) {
                    item.m3u8Folder ?: AppPreferences.getDefaultDownloadDir()
                } else {
                    item.parentFolder ?: AppPreferences.getDefaultDownloadDir()
                }
            val taskName = item.title
            // Priority is lastResumeTime in whole seconds, so for example 5000 ms gives priority 5
            // and an item resumed more recently gets a higher value.
            val safeBuilder = DownloadTask.Builder(fUrl, saveDirectory, taskName)
                // header
                .setHeaderMapFields(map)
                .setConnectionCount(1)
                .setPassIfAlreadyCompleted(false).setMinIntervalMillisCallbackProcess(DownloadManager.callbackIntervalMillis)
                .setSyncBufferIntervalMillis(250).setAutoCallbackToUIThread(false)
                .setPriority((item.lastResumeTime / 1000).toInt())
            // The wifi-only setting defaults to false, so tasks may use any network unless the
            // user has turned that setting on.
            val onltWifi = SharedPrefs.getDownData(
                BaseApplication.getContext(),
                "KEY_SETTING_ONLY_WIFI",
                false
            ) as Boolean
            val builder = safeBuilder.setWifiRequired(onltWifi)
            val okTask = builder.build()
            // keep the item on the task under this tag key
            okTask.addTag(251168624, item)
            // The task id is written back onto the item, linking the stored record to the
            // okdownload task.
            item.okTaskId = okTask.id
            return okTask
        }

        fun matchesBlockedName(name: String): Boolean {
            return DownloadFileFacade.getStore().existsByName(name)
        }

        fun isVideoDownload(item: DownloadItemData): Boolean {
            val mimeType = item.mimeType
            // A mime type that contains "video", such as "video/mp4", is enough. Otherwise the
            // title is passed to FileTypeHelper to decide.
            return if (!mimeType.isNullOrEmpty() && mimeType.contains("video")) {
                true
            } else {
                FileTypeHelper.instance.isVideo(item.title)
            }
        }
    }

    class SdkStateListener(private val application: Application) : WebviewStateListener {

        override fun onKernelLoadUpdateOnThread(msg: String?) {
        }

        override fun onKernelLoadFinishOnThread(msg: String?, type: Int) {
        }

        override fun onKernelLoadFinishOnUIThread() {

            // The login manager is set up only when useSystemWebView returns false.
            if (!SdkManager.useSystemWebView()) {
                LoginAuthManager.shared.init(application)
            }

            AnalyticsFacade.flush()
            FileUtils.logTime("MainApplication onKernelLoadFinishOnUIThread end")
        }
    }

    class SdkConfigDelegate : WebviewConfigDelegate() {
        override fun isCustomPasswordManager(): Boolean {
            return true
        }

        override fun isMultiProcessEnabled(): Boolean {
            return false
        }
    }
}
