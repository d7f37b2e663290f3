/*
 * Base activity that wraps every content view in a layered view tree and shows a floating music
 * bar driven by playback events. setContentView puts the caller's view and a hidden splash
 * container into one FrameLayout, hosts it in a lazily built rootLayout that can drop the top
 * inset, and can place a spacer the height of the status bar at index 0. PlaybackEvent posts,
 * received on the main thread after bus registration in onStart, inflate the bar once, refresh its
 * title, cover and play icon, and attach it to the window's content frame, or remove it when there
 * is nothing to play. Activity results, permission results and orientation changes are forwarded
 * to ActivityObservable, and screen transitions get custom animations.
 */
package com.syrenor.process

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import com.syrenor.util.StatusBarUtils
import com.syrenor.spn.activity.ActivityObservable
import com.syrenor.spn.music.service.MusicPlayerService
import com.calmeto.main.musicplayer.MusicPlayerActivity
import com.syrenor.spn.music.service.PlaybackEvent
import com.bumptech.glide.Glide
import com.common.unit.ui.BusRegistrar
import com.common.unit.ui.DensityUtil
import com.calmeto.main.splash.SplashActivity
import com.jakewharton.rxbinding3.view.clicks
import free.speedvpn.video.downloader.R
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@SuppressLint("Registered")
open class BaseSplashActivity : SplashActivity() {

    /**
     * 根布局容器（FrameLayout 子类），负责拦截系统窗口并统一状态栏相关处理
     */
    var rootLayout: FrameLayout? = null
        private set
    /**
     * Last value given to updateStatusBarPadding; setContentView passes it back in so a rebuilt
     * layout keeps the same spacer mode.
     */
    var statusBarTinted: Boolean = false

    /**
     * Created lazily, only in immersive mode; setStatusBarColor2 paints it and does nothing while
     * it is null.
     */
    private var statusBarView: View? = null
    /**
     * Wrapper holding the page view and the splash container; updateStatusBarPadding changes its
     * top margin.
     */
    private var contentView: View? = null
    /**
     * Inflated once and reused; the field stays set after the view is removed, so later events
     * re-add the same instance.
     */
    private var floatMusicPlayerView: View? = null

    /**
     * Checked together with floatMusicPlayerView to decide whether the bar must be inflated again.
     */
    private var ivPlayState: ImageView? = null

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onResume() {
        super.onResume()
        onResumeHook()
        AnalyticsFacade.onResume(this)
        MusicPlayerService.requestState(this)
    }

    override fun onPause() {
        super.onPause()
        onPauseHook()
        AnalyticsFacade.onPause(this)
    }

    override fun onStart() {
        super.onStart()
        // Registering here is what lets onEvent receive PlaybackEvent posts; the matching
        // unregister is in onDestroy.
        BusRegistrar.register(this)
    }

    override fun onStop() {
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEvent(event: PlaybackEvent?) {
        // A null event, NOT_INIT or STOP removes the bar; any other status with a null bean leaves
        // the bar as it is.
        if (event == null || event.status == PlaybackEvent.PlaybackStatus.NOT_INIT || event.status == PlaybackEvent.PlaybackStatus.STOP) {
            dismissFloatMusicView()
            return
        }
        // The bean is required because getFloatMusicPlayerView dereferences it with !!.
        if (event.bean != null) {
            showFloatMusicView(event)
        }
    }

    /**
     * 显示音乐播放悬浮条
     */
    private fun showFloatMusicView(event: PlaybackEvent) {
        val decorView = window.decorView
        val contentView = decorView.findViewById<FrameLayout>(android.R.id.content)
        val view = getFloatMusicPlayerView(event)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            DensityUtil.dp2px(this, 64f)
        )
        layoutParams.gravity = Gravity.BOTTOM
        // The bar is 64dp tall and sits on the bottom edge, but in MainActivity it is lifted 44dp
        // above that edge.
        val isMainActivity = this is MainActivity
        if (isMainActivity) {
            layoutParams.bottomMargin = DensityUtil.dp2px(this, 44f)
        }
        view.layoutParams = layoutParams
        // Adding only a view with no parent avoids the exception addView throws for a view that is
        // already attached; repeated events just update the existing bar.
        if (view.parent == null) {
            contentView.addView(view)
        }
        if (isMainActivity) {
            val homeFragment = (this as MainActivity).getHomeRoot()
            // While the home panel is expanded the bar is hidden right after being shown. Nothing
            // here resets GONE, so it stays hidden until restoreFloatMusicView.
            if (homeFragment?.isPanelExpanded == true) {
                hideFloatMusicView()
            }
        }
    }

    private fun dismissFloatMusicView() {
        // Nothing to remove before the first inflation.
        if (floatMusicPlayerView == null) return
        val decorView = window.decorView
        val rootView = decorView.findViewById<FrameLayout>(android.R.id.content)
        rootView.removeView(floatMusicPlayerView)
    }

    private fun getFloatMusicPlayerView(event: PlaybackEvent): View {
        val musicBean = event.bean!!
        // Click listeners are attached only on inflation; each passes at most the first click in
        // any 500 ms window.
        if (floatMusicPlayerView == null || ivPlayState == null) {
            floatMusicPlayerView = LayoutInflater.from(this)
                .inflate(R.layout.item_float_music_player, null)

            val ivClose = floatMusicPlayerView?.findViewById<ImageView>(R.id.iv_close)
            ivClose?.clicks()?.throttleFirst(500, TimeUnit.MILLISECONDS)?.subscribe {
                // The bar is removed at once rather than waiting for a STOP event.
                MusicPlayerService.requestStop(this)
                dismissFloatMusicView()
            }

            ivPlayState = floatMusicPlayerView?.findViewById(R.id.iv_play_state)
            ivPlayState?.clicks()?.throttleFirst(500, TimeUnit.MILLISECONDS)?.subscribe {
                MusicPlayerService.requestToggle(this)
            }

            floatMusicPlayerView?.clicks()?.throttleFirst(500, TimeUnit.MILLISECONDS)?.subscribe {
                startActivity(Intent(this, MusicPlayerActivity::class.java))
            }
        }
        // Title and cover are refreshed on every call; a null title shows as empty text, and HTML
        // markup in it is rendered.
        val tvMusicName = floatMusicPlayerView!!.findViewById<View>(R.id.tv_music_name) as TextView
        tvMusicName.text = Html.fromHtml(musicBean.title ?: "")
        val ivThumb = floatMusicPlayerView!!.findViewById<ImageView>(R.id.iv_thumb)

        // PLAYING shows the pause icon; every other status shows the play arrow.
        ivPlayState?.setImageResource(if (event.status == PlaybackEvent.PlaybackStatus.PLAYING)
            R.drawable.svg_icon_pause else R.drawable.svg_icon_play_arrow)

        Glide.with(this)
            .load(musicBean.cover)
            .placeholder(R.drawable.icon_float_music_default)
            .error(R.drawable.icon_float_music_default)
            .into(ivThumb)
        return floatMusicPlayerView!!
    }

    /**
     * Only toggles visibility; the view stays attached to the content frame.
     */
    fun hideFloatMusicView() {
        floatMusicPlayerView?.let {
            if (it.visibility == View.VISIBLE) {
                it.visibility = View.GONE
            }
        }
    }

    fun restoreFloatMusicView() {
        floatMusicPlayerView?.let {
            if (it.visibility == View.GONE) {
                it.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 是否参与状态栏扩展布局：默认不参与，使被包裹内容保持系统分配的 inset（不延伸向顶部）。
     * 需要参与则子类重写返回 true。
     */
    protected open fun shouldExtendUnderStatusBar(): Boolean {
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        BusRegistrar.unregister(this)
        onDestroyHook()
    }

    override fun setContentView(layoutResID: Int) {
        try {
            // With attachToRoot true, inflate returns the temporary frame itself, so the layout
            // root gets real FrameLayout params and the frame is what gets wrapped.
            val flTempContent = FrameLayout(this)
            val contentView = LayoutInflater.from(this).inflate(layoutResID, flTempContent, true)
            setContentView(contentView)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } catch (e: Error) {
            e.printStackTrace()
            throw e
        }
    }

    override fun setContentView(view: View) {
        setContentView(view, null)
    }

    override fun setContentView(view: View, layoutParams: ViewGroup.LayoutParams?) {
        // The splash container is added after the page view, so once made visible it draws on top.
        val layoutContainer = FrameLayout(this)
        splashLayoutContainer = FrameLayout(this).apply {
            id = R.id.extra_splash_layout
            visibility = View.GONE
        }

        layoutContainer.addView(view, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        layoutContainer.addView(splashLayoutContainer, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        contentView = layoutContainer

        // Without caller params the wrapper fills the root.
        val realLayoutParams = layoutParams ?: FrameLayout.LayoutParams(
            MATCH_PARENT, MATCH_PARENT)

        // The root is built once; later calls reuse it and clear its children, which also drops
        // cover views and the spacer.
        if (rootLayout == null) {
            rootLayout = object : FrameLayout(this) {
                override fun fitSystemWindows(insets: Rect?): Boolean {
                    // 忽略顶部 inset，让内容延伸至状态栏区域
                    if (StatusBarUtils.isMarshmallowOrLater() && shouldExtendUnderStatusBar() && insets != null) {
                        // Zeroing the top inset before super applies the insets as padding lets
                        // the content reach into the status bar area while the other edges keep
                        // their padding.
                        insets.top = 0
                    }
                    return super.fitSystemWindows(insets)
                }
            }
            // MainActivity's root is not set to fit system windows, so inset padding is not
            // applied there.
            if (this !is MainActivity) {
                rootLayout?.setFitsSystemWindows(true)
            }
        }
        rootLayout!!.apply {
            removeAllViews()
            addView(contentView, realLayoutParams)
        }
        if (this !is MainActivity) {
            StatusBarUtils.setNonFullScreen(this)
            if (StatusBarUtils.isMarshmallowOrLater()) {
                StatusBarUtils.setTranslucentStatus(this, true)
                // The spacer and top margin are set only for subclasses that opt in.
                if (shouldExtendUnderStatusBar()) {
                    updateStatusBarPadding(statusBarTinted)
                }
            }
        }
        super.setContentView(rootLayout, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        applyContentBackground(rootLayout!!)
        // Has an effect only when the spacer already exists.
        setStatusBarColor2(resources.getColor(R.color.g6_d))
    }

    /**
     * Cover views are added after the content and so draw above it; the next setContentView
     * removes them.
     */
    fun addCoverView(view: View, layoutParams: ViewGroup.LayoutParams? = null) {
        rootLayout?.addView(view, layoutParams ?: FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    fun removeCoverView(view: View) {
        rootLayout?.removeView(view)
    }

    /**
     * Example: when isMarshmallowOrLater holds and statusBarTinted is false, the spacer goes in at
     * index 0 with the status bar's height and the content's top margin gets that same height, so
     * content starts right below it. With true, the spacer is removed and the margin goes back to
     * 0.
     */
    fun updateStatusBarPadding(statusBarTinted: Boolean) {
        this.statusBarTinted = statusBarTinted
        val rootLayout = rootLayout ?: return
        val immersionStatusBar =
            StatusBarUtils.isMarshmallowOrLater() && !statusBarTinted
        if (immersionStatusBar) {
            if (statusBarView == null) {
                statusBarView = View(this)
            }

            statusBarView?.let {
                if (it.parent != null) {
                    rootLayout.removeView(it)
                }
                rootLayout.addView(it, 0, FrameLayout.LayoutParams(
                    MATCH_PARENT, StatusBarUtils.getStatusBarHeight(this)))
            }

            if (contentView?.layoutParams is ViewGroup.MarginLayoutParams) {
                (contentView?.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                    StatusBarUtils.getStatusBarHeight(this)
            }
        } else {
            if (statusBarView != null) {
                if (statusBarView?.parent != null) {
                    rootLayout.removeView(statusBarView)
                }
            }

            if (contentView?.layoutParams is ViewGroup.MarginLayoutParams) {
                (contentView?.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            }
        }
        // 重新设置 layoutParams 以使边距生效
        contentView?.let {
            // Setting the params again makes the view request layout, so the changed margin takes
            // effect.
            it.layoutParams = it.layoutParams
        }
    }

    /**
     * 为内容区域设置背景色
     */
    protected open fun applyContentBackground(content: View) {
        // Also asks for a light status bar.
        content.setBackgroundResource(R.color.g6_d)
        StatusBarUtils.setLightStatusBar(this, true)
    }

    /**
     * 设置状态栏颜色
     *
     * @param color 颜色的RGB值
     */
    fun setStatusBarColor2(@ColorInt color: Int) {
        statusBarView?.setBackgroundColor(color)
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        // 修改他的一个动画
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit)
    }

    /**
     * 启用 OverridePending 标志
     */
    open fun enableOverridePending() {
        // Makes the next startActivityForResult skip the custom open animation once; that call
        // clears the flag.
        overridePending_thisNoMark = true
    }

    open var overridePending_thisNoMark = false

    @SuppressLint("MissingSuperCall")
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        if (overridePending_thisNoMark) {
            overridePending_thisNoMark = false
        } else {
            // 修改他的一个动画
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Listeners registered with ActivityObservable get the new orientation value.
        ActivityObservable.dispatchEvent(this,
            ActivityObservable.OrientationChanged(newConfig.orientation))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        ActivityObservable.dispatchEvent(
            this,
            ActivityObservable.RequestPermissionsResult(requestCode, permissions, grantResults)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ActivityObservable.dispatchEvent(
            this,
            ActivityObservable.ActivityResult(requestCode, resultCode, data)
        )
    }

    override fun onBackPressed() {
        // While the fragment tagged "splash" is visible, back is consumed by hideSplashIfExpired;
        // the cast assumes that tag always holds a SplashFragment.
        val fragment = supportFragmentManager.findFragmentByTag("splash")
        if (fragment != null && fragment.isVisible) {
            (fragment as SplashFragment).hideSplashIfExpired()
        } else {
            // super.onBackPressed can throw IllegalStateException, for example after fragment
            // state has been saved; in that case the back press is dropped.
            try {
                super.onBackPressed()
            } catch (ignored: IllegalStateException) {
                // 忽略该异常
            }
        }
    }

    /**
     * Called from onResume before analytics; subclasses cannot override it.
     */
    protected fun onResumeHook() {
    }

    protected open fun onPauseHook() {
    }

    /**
     * Runs after the activity has left the event bus.
     */
    protected open fun onDestroyHook() {
    }
}
