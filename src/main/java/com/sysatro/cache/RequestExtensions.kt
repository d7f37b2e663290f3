package com.sysatro.cache

import android.graphics.Bitmap

/**
 * Makes the request produce its bitmap from [param] through [block] instead of loading a url: the
 * param becomes the tag, the block the transformation, and a make:// url is built only when none
 * is set yet (a null param gives "null").
 */
fun <T : ImageRequest.Builder, P> T.withData(param: P, block: (P) -> Bitmap?): T {
    setTag(param)
    @Suppress("UNCHECKED_CAST")
    setTransformation(block as (Any?) -> Any?)
    if (url == null) {
        url = LoadRequest.Scheme.MAKE.buildUri(param.toString())
    }
    return this
}
