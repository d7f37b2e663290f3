package com.sysatro.imageload

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.sysatro.bitmap.ErrorRequest
import com.sysatro.bitmap.asMain
import com.sysatro.cache.ImageRequest
import com.sysatro.cache.withData
import com.sysatro.cache.ImageLoader as CacheImageLoader

/**
 * One load into an ImageView: shows the placeholder, loads through the image cache and sets the
 * bitmap on the main thread, unless the view has been given another source meanwhile. The
 * callback gets (url, success, error message).
 */
class ImageViewLoader internal constructor(
    private val url: String?,
    private val transform: ((String) -> Bitmap?)?
) {
    private var placeholder = 0
    private var cacheResult = false
    private var callback: ((String, Boolean, String) -> Unit)? = null
    private var drawableTransform: ((Bitmap) -> Drawable)? = null

    fun setPlaceholder(resId: Int): ImageViewLoader {
        placeholder = resId
        return this
    }

    /** Keeps the loaded image in the disk cache too, not only in memory. */
    fun cacheOnly(): ImageViewLoader {
        cacheResult = true
        return this
    }

    /** The loaded bitmap is turned into a drawable by [transform] before it is set on the view. */
    fun setDrawableTransform(transform: (Bitmap) -> Drawable): ImageViewLoader {
        drawableTransform = transform
        return this
    }

    fun setCallback(callback: (String, Boolean, String) -> Unit): ImageViewLoader {
        this.callback = callback
        return this
    }

    fun into(view: ImageView) {
        val source = url ?: ""
        if (placeholder != 0) {
            view.setImageResource(placeholder)
        }
        view.setTag(TAG_SOURCE, source)
        view.setTag(TAG_STATE, BaseImageRequest.PlaceholderState.LoadingState.loading)
        val builder = ImageRequest.Builder()
        val make = transform
        if (make != null) {
            builder.withData(source, make)
        } else {
            builder.url = source
        }
        builder.setProgressive(cacheResult)
        builder.setDiskCache(com.sysatro.bitmap.ImageRequest { result ->
            val bitmap = result.bitmap
            if (view.getTag(TAG_SOURCE) == source && bitmap != null) {
                val toDrawable = drawableTransform
                if (toDrawable != null) {
                    view.setImageDrawable(toDrawable(bitmap))
                } else {
                    view.setImageBitmap(bitmap)
                }
                view.setTag(TAG_STATE, BaseImageRequest.PlaceholderState.SuccessState.success)
            }
            callback?.invoke(source, bitmap != null, "")
        }.asMain())
        builder.eventListener = ErrorRequest { error ->
            if (view.getTag(TAG_SOURCE) == source) {
                view.setTag(TAG_STATE, BaseImageRequest.PlaceholderState.ErrorState.error)
            }
            callback?.invoke(source, false, error.toString())
        }.asMain()
        CacheImageLoader.loadBitmap(builder.build2())
    }

    private companion object {
        // The same view tags ViewLoader uses for the loading source and the placeholder state.
        const val TAG_SOURCE = 2147418114
        const val TAG_STATE = 2147418115
    }
}
