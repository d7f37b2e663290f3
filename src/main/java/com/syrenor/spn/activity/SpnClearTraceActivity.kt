package com.syrenor.spn.activity

import android.os.Bundle
import android.view.View
import com.syrenor.process.BaseSplashActivity
import com.syrenor.process.BrowserDataCleaner
import com.syrenor.spn.ui.CommonCheckItemView
import com.syrenor.spn.ui.TitleLayout
import com.syrenor.spn.ui.ToastHelper
import free.speedvpn.video.downloader.R

/**
 * The clear-browsing-data screen: each checked kind of trace is cleared through
 * BrowserDataCleaner when the clear button is tapped, then the screen closes.
 */
class SpnClearTraceActivity : BaseSplashActivity() {

    private val items by lazy {
        listOf(
            R.id.clear_trace_history to R.string.clear_trace_history,
            R.id.clear_trace_cache to R.string.clear_trace_cache,
            R.id.clear_trace_cookies to R.string.clear_trace_cookies,
            R.id.clear_trace_passwords to R.string.clear_trace_passwords,
            R.id.clear_trace_search to R.string.clear_trace_search
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clear_trace)
        val title = findViewById<TitleLayout>(R.id.title_bar)
        title.setTitle(R.string.clear_trace_title)
        title.setBackClickListener { finish() }
        for ((id, label) in items) {
            val row = findViewById<CommonCheckItemView>(id)
            row.setLaber(getString(label))
            // Every kind starts checked; a tap flips it.
            row.setCheckState(true)
            row.setOnClickListener { row.setCheckState(!row.getCheckState()) }
        }
        findViewById<View>(R.id.clear_trace_button).setOnClickListener { clearChecked() }
    }

    private fun isChecked(id: Int) = findViewById<CommonCheckItemView>(id).getCheckState()

    private fun clearChecked() {
        val cleaner = BrowserDataCleaner.INSTANCE
        if (isChecked(R.id.clear_trace_history)) cleaner.clearDatabaseAsync(this)
        if (isChecked(R.id.clear_trace_cache)) cleaner.clearWebStorage()
        if (isChecked(R.id.clear_trace_cookies)) cleaner.clearCookies()
        if (isChecked(R.id.clear_trace_passwords)) cleaner.clearWebViewDatabase(this)
        if (isChecked(R.id.clear_trace_search)) cleaner.clearDaoSession()
        ToastHelper.showMessageById(this, R.string.clear_trace_done)
        finish()
    }
}
