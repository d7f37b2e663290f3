package com.syrenor.spn.home

import android.view.View

/**
 * The home page's bottom part that HomeRoot hands to MainActivity and to the search container: its
 * view (hidden while search shows) and the bottom bar inside it (its height and tab count).
 */
interface HomeContentView {
    fun getView(): View

    fun getBottomBar(): BottomMenuBar?
}
