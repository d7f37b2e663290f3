package com.syrenor.spn.home

import android.view.View

/**
 * Setting a click listener makes the view clickable, so taps on it are consumed instead of
 * reaching views below.
 * Click listener that ignores clicks. Used for the sliding panel fade area.
 */
internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
