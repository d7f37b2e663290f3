/*
 * Fixed log tag the content frame writes after its single-argument addView overload.
 */
package com.syrenor.spn.home

import com.badlogic.utils.LogUtils

internal object AddViewLogOne : LogUtils.LogProvider {
    override fun log(): String {
        return "210111a-HomeRoot-addView-1-"
    }
}
