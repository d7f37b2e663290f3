package com.syrenor.base.util

import android.content.Context
import com.syrenor.util.DisplayUtils

/** DisplayUtils.scaledToPx as an extension of Context. */
fun Context.scaledToPx(dp: Float): Int = DisplayUtils.scaledToPx(this, dp)
