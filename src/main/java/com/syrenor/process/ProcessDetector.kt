/*
 * Works out which of the app's processes the code is running in. The process name is read from
 * /proc or, failing that, from ActivityManager, and then cached. The lazy processType splits that
 * name against the package name to pick a ProcessType, and the is* properties compare against that
 * one result. Once computed, the type never changes. The name lookup is retried for as long as it
 * comes back empty.
 */
package com.syrenor.process

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import java.io.FileInputStream

object ProcessDetector {
    /**
     * Empty means the name has not been found yet.
     */
    private var cachedProcessName: String = ""

    enum class ProcessType(val tag: String) {
        UnkownProcess("unkown"),
        MainProcess("main"),
        UiProcess("com.calmeto.main"),
        VPNBgProcess("vpnbg"),
        QosProcess("qos"),
        FFmpegProcess("ffp"),
        PushClientProcess("PushClient")
    }

    //进程类型
    private val processTypeLazy: Lazy<ProcessType> = lazy {
        val mainProcessName = appContext.packageName
        val processName = getProcessName(appContext)
        parseProcessType(mainProcessName, processName)
    }
    val processType: ProcessType
        get() = processTypeLazy.value
    val isUiProcess: Boolean
        get() = ProcessType.UiProcess == processType
    val isQosProcess: Boolean
        get() = ProcessType.QosProcess == processType
    val isFFmpegProcess: Boolean
        get() = ProcessType.FFmpegProcess == processType
    val isUnknownProcess: Boolean
        get() = ProcessType.UnkownProcess == processType

    private fun parseProcessType(mainProcessName: String, processName: String): ProcessType {
        // Splits on colons and drops trailing empty pieces, so an empty name gives no pieces and
        // counts as unknown.
        val array = Regex(":").split(processName).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Examples with package com.x.app: com.x.app is UiProcess, com.x.app:vpnbg is
        // VPNBgProcess, com.x.app:ffp is FFmpegProcess, and both other:qos and com.x.app:a:qos are
        // unknown.
        return when {
            array.isEmpty() -> ProcessType.UnkownProcess
            array.size == 1 && array[0] == mainProcessName -> ProcessType.UiProcess
            array.size == 2 && array[0] == mainProcessName -> when {
                // Suffixes are tried in this order, so a name ending in bg matches before the
                // others; only the FFmpeg branch compares against an enum tag.
                array[1].endsWith("bg") -> ProcessType.VPNBgProcess
                array[1].endsWith("qos") -> ProcessType.QosProcess
                array[1].endsWith(ProcessType.FFmpegProcess.tag) -> ProcessType.FFmpegProcess
                array[1].endsWith("PushClient") -> ProcessType.PushClientProcess
                else -> ProcessType.UnkownProcess
            }
            else -> ProcessType.UnkownProcess
        }
    }

    //获取进程名
    fun getProcessName(context: Context): String {
        // If both sources fail, the cache stays empty and the next call tries again.
        if (cachedProcessName.isEmpty()) {
            cachedProcessName = readCmdlineName()
            if (cachedProcessName.isEmpty()) {
                cachedProcessName = getProcessNameFromActivityManager(context)
            }
        }
        return cachedProcessName
    }

    //读取/proc/pid/cmdline文件获取进程名
    private fun readCmdlineName(): String {
        var processName = ""
        var inputStream: FileInputStream? = null
        try {
            // Only the first 128 bytes are read, which caps the length of the name.
            val buffer = ByteArray(128)
            inputStream = FileInputStream("/proc/${Process.myPid()}/cmdline")
            val bytes = inputStream!!.read(buffer)
            if (bytes > 0) {
                // The name ends at the first byte from -127 to 0, normally the NUL after the first
                // argument. For example, com.x.app followed by NUL reads 10 bytes and ends at
                // index 9. The whole zero-filled buffer is searched, so a shorter read always
                // finds a zero, and only a full read with no such byte keeps every byte.
                val endIndex = if (buffer.any { it > Byte.MIN_VALUE && it <= 0 }) {
                    buffer.indexOfFirst {
                        it > Byte.MIN_VALUE && it <= 0
                    }
                } else {
                    bytes
                }
                processName = String(buffer, 0, endIndex)
            }
        } catch (ignore: Throwable) {
        } finally {
            try {
                inputStream?.close()
            } catch (ignore: Throwable) {
            }
        }
        return processName
    }

    //使用ActivityManager获取进程名
    private fun getProcessNameFromActivityManager(context: Context): String {
        var processName = ""
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (activityManager != null) {
            val pid = Process.myPid()
            val runningAppProcesses = activityManager.runningAppProcesses
            if (runningAppProcesses != null) {
                // Matches on this process's pid; if none matches, the name stays empty.
                for (appProcess in runningAppProcesses) {
                    if (appProcess.pid == pid) {
                        processName = appProcess.processName
                        break
                    }
                }
            }
        }
        return processName
    }
}
