/*
 * Paints the home page title with a horizontal gradient that spans the title's width. Each
 * pre-draw, once the title has a positive width, the gradient is created if absent, then set as
 * the title paint's shader whenever that width differs from homePager.titleWidth, which is then
 * updated. Returning true lets every draw go ahead.
 */
package com.syrenor.spn.home

import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.ViewTreeObserver
import android.widget.TextView
import free.speedvpn.video.downloader.R

internal class PreDrawListener(
    private val homePager: HomePagerNew
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (homePager.findViewById<TextView?>(R.id.title) != null && (homePager.findViewById<TextView?>(R.id.title)!!.getWidth() > 0)) {
            // The gradient is built from the current width and rebuilt whenever that width changes.
            if (homePager.mLinearGradient == null || homePager.findViewById<TextView?>(R.id.title)!!.getWidth() != homePager.titleWidth) {
                homePager.mLinearGradient = LinearGradient(
                    0f, 0f, homePager.findViewById<TextView?>(R.id.title)!!
                        .getWidth().toFloat(), 0f, -13568, -65536, Shader.TileMode.CLAMP
                )
            }

            // Since titleWidth starts at 0 and the width here is positive, the first pass always
            // applies the shader; later passes only when the title resizes.
            if (homePager.findViewById<TextView?>(R.id.title)!!.getWidth() != homePager.titleWidth) {
                homePager.titleWidth = homePager.findViewById<TextView?>(R.id.title)!!.getWidth()
                val paint = homePager.findViewById<TextView?>(R.id.title)!!.getPaint()
                if (paint != null) {
                    paint.setShader(homePager.mLinearGradient)
                }
            }
        }
        return true
    }
}
