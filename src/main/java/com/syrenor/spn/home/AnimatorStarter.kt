/*
 * Runnable that starts its ObjectAnimator whenever run is called.
 */
package com.syrenor.spn.home

import android.animation.ObjectAnimator

internal class AnimatorStarter(private val animator: ObjectAnimator) : Runnable {
    override fun run() {
        animator.start()
    }
}
