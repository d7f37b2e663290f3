/*
 * A predicate that passes only true values; the engine-state filter uses its shared instance.
 */
package com.syrenor.spn.home

import io.reactivex.functions.Predicate

internal class TrueFilter : Predicate<Boolean> {

    override fun test(started: Boolean): Boolean {
        return started
    }

    companion object {

        val   instance = TrueFilter()
    }
}
