package com.sysatro.cache

import com.sysatro.bitmap.BaseRequest
import com.sysatro.bitmap.ErrorRequest
import com.sysatro.bitmap.StreamCallback

/** A plain HTTP (or local) request whose result goes to the callback set on its builder. */
open class BoxRequest(builder: LoadRequest.Builder) : LoadRequest(builder) {

    /**
     * Builder for a BoxRequest: it defaults the method to GET, keeps the result callback in
     * bitmapCache and the error callback in eventListener. build hands the builder itself to the
     * BoxRequest constructor.
     */
    open class DownloadRequestBuilder : LoadRequest.Builder() {
        override var method: HttpMethod = HttpMethod.GET

        override var bitmapCache: BaseRequest? = null

        fun setCallback(callback: BaseRequest): DownloadRequestBuilder {
            bitmapCache = callback
            return this
        }

        /**
         * A StreamCallback is stored like any other callback and replaces one set earlier.
         */
        fun setStreamCallback(callback: StreamCallback): DownloadRequestBuilder = setCallback(callback)

        fun setErrorCallback(callback: ErrorRequest): DownloadRequestBuilder {
            eventListener = callback
            return this
        }

        open fun build(): BoxRequest = BoxRequest(this)
    }
}
