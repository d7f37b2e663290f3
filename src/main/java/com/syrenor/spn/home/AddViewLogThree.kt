/*
 * Fixed log tag the content frame writes after its addView(child, index, params) overload.
 */
package com.syrenor.spn.home

import com.badlogic.utils.LogUtils

internal object AddViewLogThree : LogUtils.LogProvider {
    override fun log(): String {
        return "210111a-HomeRoot-addView-3-"
    }
}
