/*
 * A WebView subclass that serves as a tab's content through TabContent, forwarding scroll changes
 * to one listener shared by every instance and overscrolls to a per-instance listener. While the
 * view is attached, each global layout pass recomputes the bottom controls height from keyboard
 * visibility, saving and zeroing the bottom bar height while the keyboard shows and restoring it
 * once the keyboard hides. Text zoom follows font-size events from SettingObservable through an
 * observer registered in init and removed in destroy. releaseView clears clients, listeners and
 * history before calling destroy.
 */
package com.syrenor.spn.tab

import android.app.Activity
import android.content.Context
import android.graphics.Picture
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.syrenor.util.KeyboardUtils
import com.syrenor.process.AppContextHolder
import com.syrenor.spn.event.SettingObservable
import com.sysatro.bitmap.asMain
import com.sysatro.bitmap.withLifecycle
import com.sysatro.lifecycle.StateTracker
import com.sysatro.observe.FlowObserver
import com.tx.webkit.CookieManager
import com.tx.webkit.CookieSyncManager
import com.tx.webkit.WebView
import java.io.File

/**
 * The custom WebView used as a tab's content.
 */
class CustomWebView(context: Context, set: AttributeSet?) : WebView(context, set), TabContent {

    /**
     * Receives the new (l, t) and previous (oldl, oldt) scroll offsets reported by
     * onSysWebViewScrollChange.
     */
    interface ScrollChangedListener {
        fun onScrolled(view: CustomWebView, l: Int, t: Int, oldl: Int, oldt: Int)
    }
    companion object {
        /**
         * Lives in the companion, so there is one listener for all instances, and setting it
         * replaces whatever any other view installed.
         */
        private var scrollChangedListener: ScrollChangedListener? = null

        @JvmStatic
        var iScrollChanged: ScrollChangedListener?
            get() = scrollChangedListener
            set(l) {
                scrollChangedListener = l
            }
    }

    /**
     * overScrollBy fills the last two parameters with the horizontal and vertical scroll ranges,
     * whatever their names say.
     */
    interface OverScrollListener {
        fun onOverScrolled(webView: CustomWebView, newLeft: Int, newTop: Int, oldLeft: Int, oldTop: Int, leftPadding: Int, bottomPadding: Int)
    }

    /**
     * The base class only ever receives this wrapper, which passes each onNewPicture on unchanged.
     */
    class PictureListenerWrapper(mPictureListener: WebView.PictureListener) : WebView.PictureListener {

        private val pictureListener = mPictureListener

        override fun onNewPicture(view: WebView, picture: Picture) {
            pictureListener.onNewPicture(view, picture)
        }
    }

    /**
     * Whether the keyboard was showing at the last updateBottomControls run.
     */
    private var bottomControlsShown = false
    private var lastBottomControlsHeight = 0
    private var scrollListener: OverScrollListener? = null
    private var lastTranslationY = 0f
    /**
     * -1 means no bottom bar height is saved; a value of 0 or more is the bar height to restore
     * once the keyboard hides.
     */
    private var savedBottomBarHeight = -1
    /**
     * Reused for every visible-frame query, so layout passes don't allocate.
     */
    private val rect = Rect()
    /**
     * Registered in onAttachedToWindow and removed in onDetachedFromWindow, so it fires only while
     * the view is attached.
     */
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        updateBottomControls()
    }

    /**
     * Copies each font-size event's size into settings.textZoom; it is added to SettingObservable
     * in init and removed in destroy.
     */
    private val textZoomObserver: FlowObserver<SettingObservable.WebFontSizeEvent, Unit> =
        FlowObserver<SettingObservable.WebFontSizeEvent, Unit> { _, data ->
            settings.textZoom = data.size
        }.apply {
            asMain()
            withLifecycle(StateTracker().bindContext(context))
        }

    constructor(context: Context) : this(context, null)

    init {
        // defaultFocusHighlightEnabled exists only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            defaultFocusHighlightEnabled = false
        }
        // Failures in cookie setup are printed and swallowed, so construction still completes.
        try {
                CookieSyncManager.createInstance(AppContextHolder.getApplicationContext())
                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        SettingObservable.addObserver(textZoomObserver)
    }

    /**
     * 当webkit 通过调用scrollTo等方式设置自己的scrollx和scroolY
     */
    override fun onSysWebViewScrollChange(l: Int, t: Int, ol: Int, ot: Int) {
        scrollChangedListener?.onScrolled(this, l,t,ol,ot)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This view listens through TabContent, whose default onGlobalFocusChanged does nothing.
        viewTreeObserver.addOnGlobalFocusChangeListener(this)
        viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        // Runs once at attach, since the keyboard may already be open before any layout pass.
        updateBottomControls()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnGlobalFocusChangeListener(this)
        viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    /**
     * Unregisters the observer, then detaches from the parent and removes children before calling
     * super.destroy. If detaching throws, super.destroy is still called in the catch and the
     * method returns, so super.destroy runs once on either path. Only Exception from super.destroy
     * is caught and printed.
     */
    override fun destroy() {
        SettingObservable.removeObserver(textZoomObserver)
        try{
            val parent= parent
            if (parent is ViewGroup){
                parent.removeView(this)
            }
            this.removeAllViews()
        }catch (th:Throwable){
            try {
                super.destroy()
            } catch (th: Exception) {
                th.printStackTrace()
            }
            return
        }
        try {
            super.destroy()
        } catch (th: Exception) {
            th.printStackTrace()
        }
    }

    override fun setPictureListener(listener: WebView.PictureListener) {
        super.setPictureListener(PictureListenerWrapper(listener))
    }

    fun setNightMode(enabled: Boolean) {
        val settingsExtension = webSettingsExtension
        // No-op when the extension is null; redraws only when setNightModeEnabled returns true.
        if (settingsExtension != null && settingsExtension.setNightModeEnabled(enabled)) {
            webViewExtension.forceRedraw(false)
        }
    }

    /**
     * Example: keyboard showing, extension height 0, view height 1800 and visible frame bottom
     * 1100 give a bottomControlsHeight of 700, and the bar height is saved and set to 0 once. A
     * later hide resets the height to 0 and restores the saved bar height. The keyboard branch
     * needs an Activity context, and it changes nothing if the height is already nonzero.
     */
    private fun updateBottomControls() {
        bottomControlsShown = KeyboardUtils.isKeyboardShowing(this)
        lastBottomControlsHeight = webViewExtension.bottomControlsHeight
        if (bottomControlsShown && lastBottomControlsHeight == 0 && context is Activity) {
            val decor: View = (context as Activity).window.decorView
            decor.getWindowVisibleDisplayFrame(rect)
            val h = height
            webViewExtension.bottomControlsHeight = h - rect.bottom
            if (savedBottomBarHeight < 0) {
                savedBottomBarHeight = webViewExtension.bottomBarHeight
                webViewExtension.bottomBarHeight = 0
            }
        } else if (!bottomControlsShown) {
            if (lastBottomControlsHeight != 0) {
                webViewExtension.bottomControlsHeight = 0
            }
            if (savedBottomBarHeight >= 0) {
                webViewExtension.bottomBarHeight = savedBottomBarHeight
                savedBottomBarHeight = -1
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Posted, so the update runs on a later message-loop turn instead of inside onResume.
        post { updateBottomControls() }
    }

    fun setScrollListener(l: OverScrollListener) {
        scrollListener = l
    }

    override fun overScrollBy(deltaX: Int, deltaY: Int, scrollX: Int, scrollY: Int,
                              scrollRangeX: Int, scrollRangeY: Int, maxOverScrollX: Int, maxOverScrollY: Int, isTouchEvent: Boolean): Boolean {
        val ret = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent)
        // Called after super whatever it returns. The new position is scroll plus delta before any
        // clamping, e.g. scrollY 500 with deltaY 30 reports newTop 530.
        scrollListener?.onOverScrolled(this, deltaX + scrollX, deltaY + scrollY, scrollX, scrollY, scrollRangeX, scrollRangeY)
        return ret
    }

    /**
     * translationY is recorded at ACTION_DOWN; later events are shifted by how much it has changed
     * since then. Example: 0 at down and -100 now moves each event's y by -100.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            lastTranslationY = translationY
        }

        ev.offsetLocation(0f, translationY - lastTranslationY)
        return super.onTouchEvent(ev)
    }

    override fun getView(): View {
        return this
    }

    override fun canGoBackView(): Boolean {
        return canGoBack()
    }

    override fun canGoForwardView(): Boolean {
        return canGoForward()
    }

    /**
     * Returns true only when a back navigation was started.
     */
    override fun goBackIfPossible(): Boolean {
        if (canGoBack()) {
            goBack()
            return true
        }

        return false
    }

    override fun goForwardIfPossible(): Boolean {
        if (canGoForward()) {
            goForward()
            return true
        }

        return false
    }

    override fun resumeView() {
        onResume()
    }

    override fun pauseView() {
        onPause()
    }

    /**
     * Detaches clients and listeners from both the WebView and its extension, and clears history,
     * before destroy unregisters the observer and removes the view.
     */
    override fun releaseView() {
        @Suppress("DEPRECATION")
        stopLoading()
        @Suppress("DEPRECATION")
        setWebViewClient(null)
        @Suppress("DEPRECATION")
        setWebChromeClient(null)
        @Suppress("DEPRECATION")
        setDownloadListener(null)
        webViewExtension.webViewClient = null
        clearHistory()
        setOnCreateContextMenuListener(null)
        setDownloadListener(null)
        destroy()
    }

    /**
     * Picture saving and restoring is not supported, so both methods return false, as the
     * TabContent defaults do.
     */
    override fun restorePicture(b: Bundle, src: File): Boolean {
        return false
    }

    override fun savePicture(b: Bundle, dest: File): Boolean {
        return false
    }
}
