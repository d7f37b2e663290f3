package com.sysatro.imageload

import android.graphics.Bitmap
import android.view.View
import com.sysatro.chain.Chain

/** Entry point for loading images into views; the work is done by com.sysatro.cache.ImageLoader. */
class ImageLoader private constructor() {

    fun load(url: String?): ImageViewLoader = ImageViewLoader(url, null)

    /** The bitmap is made by [transform] from the url instead of being fetched. */
    fun loadWithTransform(url: String?, transform: (String) -> Bitmap?): ImageViewLoader = ImageViewLoader(url, transform)

    /** Runs [loader] for [source] on behalf of a view (see [ViewLoader.loadInto]). */
    fun <T, K> createView(source: T, loader: Chain<in T, K>): ViewLoader<T, K, View> = ViewLoader(source, loader)

    companion object {
        @JvmField
        val shared = ImageLoader()
    }
}
