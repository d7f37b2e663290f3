package com.sysatro.imageload

import android.graphics.Bitmap

/** Entry point for loading images into views; the work is done by com.sysatro.cache.ImageLoader. */
class ImageLoader private constructor() {

    fun load(url: String?): ImageViewLoader = ImageViewLoader(url, null)

    /** The bitmap is made by [transform] from the url instead of being fetched. */
    fun loadWithTransform(url: String?, transform: (String) -> Bitmap?): ImageViewLoader = ImageViewLoader(url, transform)

    companion object {
        @JvmField
        val shared = ImageLoader()
    }
}
