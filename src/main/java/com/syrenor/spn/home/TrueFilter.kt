package com.syrenor.spn.home

import a.b.d.h

/**
 * Passes only true values. It is stateless, so one instance is shared.
 */
internal class TrueFilter : h<Boolean> {

    override fun test(started: Boolean): Boolean {
        return started
    }

    companion object {

        val   instance = TrueFilter()
    }
}
