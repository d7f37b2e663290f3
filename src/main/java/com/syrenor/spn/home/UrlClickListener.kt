package com.syrenor.spn.home

import android.view.View
import com.syrenor.spn.tab.TabController

/**
 * Each click loads the same url, unprivileged, with isFullUrl false.
 */
internal class UrlClickListener(private val url: String) : View.OnClickListener {
    override fun onClick(v: View) {
        TabController.loadUrlInTab(
            url,
            bPrivileged = false,
            isFullUrl = false
        )
    }
}
