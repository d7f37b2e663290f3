package com.syrenor.spn.tab

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import java.io.File

/**
 * An Interface represents a view could be a tab's content view,
 * implemented by [CustomWebView].
 *
 */
interface TabContent : ViewTreeObserver.OnGlobalFocusChangeListener {

    /**
     * Focus moves inside the window need no handling by default.
     */
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {}

    /**
     * Restores a saved page picture into the view; by default there is none.
     */
    fun restorePicture(b: Bundle, src: File): Boolean = false

    fun savePicture(b: Bundle, dest: File): Boolean = false

    /**
     * Called when the host is resumed.
     */
    fun resumeView() {}

    /**
     * Called when the host is paused.
     */
    fun pauseView() {}

    /**
     * By default, implementors report that they have no navigation history.
     */
    fun goBackIfPossible(): Boolean {
        return false
    }

    fun goForwardIfPossible(): Boolean {
        return false
    }

    fun canGoBackView(): Boolean {
        return false
    }

    fun canGoForwardView(): Boolean {
        return false
    }

    fun releaseView() {}

    /**
     * This default works only for implementors that are Views. Any other implementor must override
     * it, or the cast throws.
     */
    fun getView(): View { return this as View }
}
