/*
 * Puts the host activity into full-screen playback while this view is attached, and restores the
 * earlier state when it is detached. On attach it records the requested orientation and decor
 * system UI flags. It then sets the full-screen window flags, immersive sticky UI and the
 * orientation chosen by applyOrientationPortrait. On detach it writes back the saved orientation
 * and UI flags, swaps the full-screen window flags back and resets brightness to the window
 * default. Every step casts context to Activity, so the view must be built with an activity
 * context.
 */
package com.syrenor.spn.video

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

class FullScreenPlayerView : FrameLayout {
  /**
   * Stays null until the first attach; while null, resetState leaves the decor UI flags as they
   * are.
   */
  private var savedSystemUiVisibility: Int? = null
  private var savedOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

  /**
   * Read on attach to choose the orientation; setPortraitOrLandscape also writes it, so after
   * toggleOrientation a reattach reapplies the last choice.
   */
  var applyOrientationPortrait: Boolean = false;


  /**
   * Both constructors make the view fill its parent on a black background.
   */
  constructor(context: Context) : super(context) {
    this.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    this.setBackgroundColor(Color.BLACK)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    this.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    this.setBackgroundColor(Color.BLACK)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow();
    // Saving must come first so the stored values are the ones from before full screen; otherwise
    // detach would restore the full-screen flags.
    saveWindowState()
    enableFullScreen()
    setPortraitOrLandscape(applyOrientationPortrait)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    resetState()
  }

  private fun saveWindowState() {
    val activity = context as Activity
    savedOrientation = activity.requestedOrientation
    savedSystemUiVisibility = activity.window.decorView.systemUiVisibility
  }

  /**
   * Only the exact PORTRAIT value counts as portrait, so an unspecified or sensor orientation
   * toggles to portrait.
   */
  private fun isPortrait() = (context as Activity).requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

  private fun setPortraitOrLandscape(applyPortrait: Boolean) {
    applyOrientationPortrait = applyPortrait
    val activity = context as Activity
    if (applyPortrait) {
      if (activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      }
    } else {
      // USER_LANDSCAPE allows either landscape side, as the sensor and user settings permit.
      if (activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
      }
    }
  }

  private fun enableFullScreen() {
    val activity = context as Activity
    activity.window?.run {
      addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
      clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
      decorView.systemUiVisibility = getFullScreenSystemUiVisibility()
    }
  }

  private fun resetState() {
    val activity = context as Activity
    activity.requestedOrientation = savedOrientation
    activity.window.run {
      clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
      addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
      savedSystemUiVisibility?.let {
        activity.window.decorView.systemUiVisibility = savedSystemUiVisibility as Int
      }
    }
    setBrightness(-1f)
  }

  fun toggleOrientation() {
    // Example: requested orientation PORTRAIT gives isPortrait true, so
    // setPortraitOrLandscape(false) requests USER_LANDSCAPE.
    setPortraitOrLandscape(!isPortrait())
  }

  /**
   * 设置当前屏幕亮度值
   * 及时生效，并退出后失效
   */
  fun setBrightness(screenBrightness: Float) {
    val activity = context as Activity
    // Any negative value becomes -1f, which tells the window to use the system brightness; other
    // values are stored as given.
    if (screenBrightness < 0) {
      val lp = activity.window.attributes
      lp.screenBrightness = -1f
      // The attributes must be assigned back to the window for the change to take effect.
      activity.window.attributes = lp
    } else {
      activity.window.let {
        val lp = it.attributes
        lp.screenBrightness = screenBrightness
        it.attributes = lp
      }
    }
  }

  /**
   * The bars are hidden and the layout extends under them; a swipe shows the bars only for a
   * moment.
   */
  private fun getFullScreenSystemUiVisibility() =
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

}
