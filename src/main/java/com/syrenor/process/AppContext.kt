package com.syrenor.process

import android.app.Application

/**
 * The application context, for Kotlin callers.
 */
val appContext: Application
    get() = AppContextHolder.getAppContext()
