package com.syrenor.spn.home

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import free.speedvpn.video.downloader.R

/**
 * One-time overlay over the browser telling that a horizontal swipe goes back or forward. HomeRoot
 * removes it on a tap or on back.
 */
class GestureGuide(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(Color.argb(0xB3, 0, 0, 0))
        isClickable = true
        addView(TextView(context).apply {
            setText(R.string.gesture_guide_tip)
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
