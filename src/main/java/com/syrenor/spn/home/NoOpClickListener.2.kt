package com.syrenor.spn.home

import android.view.View

/**
 * Click listener that ignores clicks. Used for the sliding panel fade area.
 */
internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
