package com.syrenor.spn.home

import android.view.View
import com.syrenor.spn.tab.TabController

/**
 * Each click loads the same url in the current tab.
 */
internal class UrlClickListener(private val url: String) : View.OnClickListener {
    override fun onClick(v: View) {
        TabController.loadUrlInTab(
            url,
            false,
            false
        )
    }
}
