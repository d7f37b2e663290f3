package com.sysatro.task

import android.os.Handler
import android.os.Looper

/** Runs a block on the main thread after the current message, e.g. outside a callback dispatch. */
object TaskRunner {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun execute(block: () -> Unit) {
        mainHandler.post { block() }
    }
}
