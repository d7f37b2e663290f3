/*
 * Central loader for images and generic HTTP results: each LoadRequest is registered by task id in
 * a shared SparseArray, scheduled through BusyManager, and then run on the worker by
 * performSyncRequest for typed results or loadBitmapSync for bitmaps. Remote URLs go through one
 * lazily built OkHttpClient whose disk cache is wrapped by CacheWrapper, so requests that carry a
 * cacheKey share entries keyed by that key instead of their URL, while file, content, assets and
 * res URLs get synthetic okhttp Responses from buildLocalResponse. Bitmaps are looked up in
 * ResourceCache under size-specific keys from buildCacheParams, then decoded from disk or network
 * and written back. Worker steps re-read the registry, so cancelById, which removes the entry and
 * cancels the call, makes later steps stop or dispatch nothing. Results and errors reach callers
 * through dispatchTask, which calls the request's responseHandler, bitmapCache or eventListener.
 */
package com.sysatro.cache

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.SparseArray
import com.sysatro.bitmap.BaseResult
import com.sysatro.bitmap.BitmapCallback
import com.sysatro.bitmap.BytesRequest
import com.sysatro.bitmap.ErrorRequest
import com.sysatro.bitmap.MultiImageRequest
import com.sysatro.bitmap.JsonCallback
import com.sysatro.bitmap.ResponseCallback
import com.sysatro.bitmap.StreamCallback
import com.sysatro.bitmap.StringCallback
import com.sysatro.busy.BusyManager
import com.sysatro.busy.ScheduledTask
import com.sysatro.chain.Chain
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.Util
import okhttp3.internal.cache.CacheRequest
import okhttp3.internal.cache.InternalCache
import okhttp3.internal.http.HttpDate
import okhttp3.internal.http.RealResponseBody
import okio.Okio
import org.json.JSONObject

/**
 * 图片加载管理器
 * 提供基于Request的核心请求
 */
object ImageLoader {
    /**
     * Every access synchronizes on this array, because cancelById can run on the caller's thread
     * while workers read it; a missing entry is how worker code recognises a cancelled request,
     * and putting an existing task id replaces the earlier request.
     */
    private val requests = SparseArray<LoadRequest>() // To keep track of ongoing requests
    
    /**
     * Set only by init from the config, and exposed read-only through isDebug.
     */
    private var DEBUG: Boolean = false
    val isDebug: Boolean
        get() = DEBUG

    /**
     * Screen size captured by init from the context's display metrics; buildCacheParams uses it
     * when a request gives 0 for width or height, and it stays 0 if init never received a context.
     */
    private var defaultMaxWidth: Int = 0
    private var defaultMaxHeight: Int = 0

    /**
     * Maps requests that carry a cache key onto a shared tag url inside the okhttp cache.
     */
    private class CacheWrapper(private val cache : InternalCache) : InternalCache by cache{
        /**
         * Requests tagged with a LoadRequest that has a cacheKey are looked up under a URL built
         * from that key, so two URLs with the key "k" hit one entry; the hit is rebuilt with the
         * caller's own request so later steps see the URL that was asked for.
         */
        override fun get(request: Request): Response? {
            val gRequest = request.tag()
            if(gRequest is LoadRequest && !TextUtils.isEmpty(gRequest.cacheKey)){
                val url = "http://tag.cache.url/tag?tag_cache=" + gRequest.cacheKey
                val processedRequest = request.newBuilder().url(url).build()
                return cache.get(processedRequest)?.newBuilder()?.request(request)?.build()
            }
            return cache.get(request)
        }

        /**
         * Both responses get their requests rewritten to the same keyed URL, so the entry that put
         * stored is the one revalidated; the key path is used only when the network response still
         * has a request.
         */
        override fun update(cached: Response, network: Response) {
            val gRequest = cached.request()?.tag()
            if(gRequest is LoadRequest && network.request() != null && !TextUtils.isEmpty(gRequest.cacheKey)){
                val url = "http://tag.cache.url/tag?tag_cache=" + gRequest.cacheKey
                val c = cached.newBuilder().request(cached.request().newBuilder().url(url).build()).build()
                val n = network.newBuilder().request(network.request().newBuilder().url(url).build()).build()
                cache.update(c, n)
            }else {
                cache.update(cached, network)
            }
        }

        /**
         * Stores under the keyed URL, which is the same string get and update build, so a later
         * lookup with the same cacheKey finds this entry whatever URL produced it.
         */
        override fun put(response: Response): CacheRequest? {
            val gRequest = response.request()?.tag()
            if(gRequest is LoadRequest && !TextUtils.isEmpty(gRequest.cacheKey)){
                val r = response.newBuilder().request(response.request().newBuilder().url("http://tag.cache.url/tag?tag_cache=" + gRequest.cacheKey).build()).build()
                return cache.put(r)
            }
            return cache.put(response)
        }

        /**
         * Invalidations are mapped the same way, otherwise a removal for a keyed request would
         * target the plain URL and leave the keyed entry in place.
         */
        override fun remove(request: Request) {
            val gRequest = request.tag()
            if(gRequest is LoadRequest && !TextUtils.isEmpty(gRequest.cacheKey)){
                val r = request.newBuilder().url("http://tag.cache.url/tag?tag_cache=" + gRequest.cacheKey).build()
                return cache.remove(r)
            }
            return cache.remove(request)
        }
    }

    /**
     * Only onActivityDestroyed does work: it drops the disk cache group stored under the
     * activity's hashCode, which is the activityHash that loadBitmapSync passes to putCell.
     */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        // The activity's hashCode must match the group id used when cells were written, or its
        // entries survive.
        override fun onActivityDestroyed(activity: Activity) {
            ImageLoader.clearActivityCache(activity.hashCode())
        }
    }

    private val networkInterceptor: Interceptor = CacheControlInterceptor

    private val tagInterceptor: Interceptor = ProgressInterceptor

    private val localInterceptor: Interceptor = CacheFreshnessInterceptor

    private val requestInterceptor: Interceptor = NetworkFallbackInterceptor

    /**
     * Built once by createOkHttpClient and rebuilt by init when a new config arrives after first
     * use; per-request clients derive from it through newBuilder.
     */
    private var okHttpClient: OkHttpClient? = null

    /**
     * Unlocked fast path first, then a re-check under the class lock so only one client and one
     * wrapped cache are built when several workers arrive together.
     */
    private fun createOkHttpClient(): OkHttpClient {
        if (okHttpClient != null) return okHttpClient!!
        synchronized(ImageLoader::class.java) {
            if (okHttpClient == null) {
                // Application interceptors run in the order added, so requestInterceptor is
                // outermost and tagInterceptor sits nearest the cache; the network interceptor
                // runs only for calls that actually reach the network. The cache path is directory
                // plus subdirectory joined as plain strings, so "/data/c" with "/http" gives
                // "/data/c/http".
                val builder = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS) // 10s
                    .readTimeout(10, TimeUnit.SECONDS) // 10s
                    .writeTimeout(30, TimeUnit.SECONDS) // 30s
                    .addInterceptor(requestInterceptor)
                    .addInterceptor(localInterceptor)
                    .addInterceptor(tagInterceptor)
                    .addNetworkInterceptor(networkInterceptor)

                    .cache(
                        createCache(
                            File(
                                config.getDirectory() + config.getCacheSubDir()
                            ), config.getDiskCacheSize()
                        )
                    )
                okHttpClient = builder.build()
                return okHttpClient!!
            } else {
                return okHttpClient!!
            }
        }
    }

    /**
     * internalCache is filled only as a side effect of createCache; cookieJar is created on demand
     * by obtainCookieJar.
     */
    private var internalCache: InternalCache? = null
    private var cookieJar: CookieStore? = null

    /**
     * okhttp's Cache keeps its InternalCache in a private field; this reads it by reflection and
     * swaps in a CacheWrapper around it, also keeping the wrapper in internalCache. If the lookup
     * throws, the stack trace is printed and the unwrapped cache is returned, so cacheKey sharing
     * is then not applied.
     */
    private fun createCache(directory: File, maxSize: Long): Cache {
        val cache = Cache(directory, maxSize)
        try {
            val clazz = Cache::class.java
            val field = clazz.getDeclaredField("internalCache")
            field.setAccessible(true)
            val original = field.get(cache)
            if (original is InternalCache) {
                internalCache = CacheWrapper(original)
                field.set(cache, internalCache)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cache
    }

    /**
     * newBuilder keeps the shared connection pool and dispatcher; a separate client is built only
     * when at least one override is present, otherwise the shared client is returned as is.
     * Timeouts are read as milliseconds and only values above 0 replace the defaults of 10s
     * connect, 10s read and 30s write, so readTimeout 2500 gives 2.5s.
     */
    private fun buildRequestClient(request: LoadRequest): OkHttpClient {
        var newFlag: Boolean = false
        val newClient: OkHttpClient.Builder = createOkHttpClient().newBuilder()

        if (request.readTimeout > 0) {
            newFlag = true
            newClient.readTimeout(request.readTimeout.toLong(), TimeUnit.MILLISECONDS)
        }
        if (request.writeTimeout > 0) {
            newFlag = true
            newClient.writeTimeout(request.writeTimeout.toLong(), TimeUnit.MILLISECONDS)
        }
        if (request.connectTimeout > 0) {
            newFlag = true
            newClient.connectTimeout(request.connectTimeout.toLong(), TimeUnit.MILLISECONDS)
        }

        val proxy = request.proxy
        if (proxy != null) {
            newFlag = true
            newClient.proxy(proxy)
        }

        // With a trustManager the two-argument overload is used; without one the single-argument
        // overload is the fallback.
        val sslSocketFactory = request.sslSocketFactory
        if (sslSocketFactory != null) {
            newFlag = true
            val trustManager = request.trustManager
            if (trustManager == null || newClient.sslSocketFactory(
                    sslSocketFactory, trustManager
                ) == null
            ) newClient.sslSocketFactory(sslSocketFactory)
        }

        val hostnameVerifier = request.hostnameVerifier
        if (hostnameVerifier != null) {
            newClient.hostnameVerifier(hostnameVerifier)
            newFlag = true
        }

        // allowInsecure requests get the one CookieStore shared by every client built here.
        if (request.allowInsecure) {
            newFlag = true
            newClient.cookieJar(obtainCookieJar())
        }


        val dns = request.dns
        if (dns != null) {
            newFlag = true
            newClient.dns(dns)
        }

        // Every override sets newFlag, so a request with no overrides reuses the shared client.
        return if (newFlag) newClient.build() else createOkHttpClient()
    }

    /**
     * When internalCache is still null, building the client runs createCache and fills it; the
     * result can remain null if the reflective swap failed.
     */
    private fun obtainInternalCache(): InternalCache? {
        val cache = internalCache
        if (cache != null) {
            return cache
        }
        synchronized(ImageLoader::class.java) {
            return internalCache ?: run {
                createOkHttpClient()
                internalCache
            }
        }
    }

    /**
     * Lazily creates one CookieStore under the class lock and reuses it for every insecure client.
     */
    private fun obtainCookieJar(): CookieStore {
        var jar = cookieJar
        if (jar == null) {
            synchronized(ImageLoader::class.java) {
                jar = cookieJar ?: CookieStore()
                cookieJar = jar
            }
        }
        return jar!!
    }

    /**
     * The initial config has no context; init replaces it with a copy of the caller's config.
     */
    private var config: CacheConfig  = CacheConfig(null, true)
    
    fun init(config: CacheConfig) {
        // init applies only while the current config reports isMemoryFirst; once a config with it
        // false is installed, later init calls return without changes.
        if(!this.config.isMemoryFirst) return
        this.config= config.copy()
        this.DEBUG = this.config.isDebug()
        val context = this.config.getContext()
        if (context != null) {
            val displayMetrics = context.resources.displayMetrics
            setDefaultSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
            // Lifecycle callbacks and the BusyManager scope need an Application; with another
            // Context only the default size is taken.
            if (context is Application) {
                // 注册任务调度管理作用域
                BusyManager.init(context)
                context.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            }
        }

        // If a client was already built with the old config, it is rebuilt with a cache at the new
        // directory and size, which also replaces internalCache with a new wrapper through
        // createCache.
        if (okHttpClient != null) {
            val cacheFile = File(this.config.getDirectory() + this.config.getCacheSubDir())
            okHttpClient = createOkHttpClient().newBuilder().cache(
                createCache(
                    cacheFile, this.config.getDiskCacheSize()
                )
            ).build()
        }
    }

    /**
     * Created lazily by obtainDiskCache; some callers test this field directly so they do not
     * create the cache just to read or clear it.
     */
    private var diskCache: ResourceCache? = null

    /**
     * Double-checked under the class lock so only one ResourceCache is created; its directory is
     * the config directory plus the image subdirectory, joined as plain strings.
     */
    private fun obtainDiskCache(): ResourceCache {
        if (diskCache == null) {
            synchronized(ImageLoader::class.java) {
                if (diskCache == null) {
                    val diskCacheDir = File(
                        config.getDirectory() + config.getImageSubDir()
                    )
                    // The size passed is the config's memory cache size.
                    diskCache = ResourceCache(diskCacheDir, config.getMemoryCacheSize())
                }
            }
        }
        return diskCache!!
    }



    /**
     * Stores the screen size used as the default bitmap bounds.
     */
    private fun setDefaultSize(width: Int, height: Int) {
        ImageLoader.defaultMaxHeight = height
        ImageLoader.defaultMaxWidth = width
    }

    /**
     * Call and Request
     */
    private fun buildRequest(request: LoadRequest, cacheControl: CacheControl?): Request? {
        // URLs produced by toLocalUrl are not fetched: returning null makes executeRequest throw
        // "params error". A URL okhttp cannot parse also yields null instead of an exception, so
        // it is handled as an error image.
        if (request.url.startsWith("local_url://")) return null
        val builder: okhttp3.Request.Builder
        try {
            builder = okhttp3.Request.Builder().url(request.url)
        } catch (e: Throwable) {
            // 直接当做错误图进行处理
            return null
        }
        // The request's headers replace all headers on the builder; the Cache-Control set next is
        // added on top.
        builder.headers(request.headers)
        if (cacheControl != null) builder.cacheControl(cacheControl)
        // For POST, PUT and PATCH buildRequestBody falls back to an empty body rather than null,
        // which is what the non-null assertions below rely on; DELETE accepts null.
        val body = buildRequestBody(request)
        when (request.method) {
            LoadRequest.HttpMethod.POST -> builder.post(body!!)
            LoadRequest.HttpMethod.PUT -> builder.put(body!!)
            LoadRequest.HttpMethod.DELETE -> builder.delete(body)
            LoadRequest.HttpMethod.PATCH -> builder.patch(body!!)
            LoadRequest.HttpMethod.GET -> builder.get()
            LoadRequest.HttpMethod.HEAD -> builder.head()
            else -> {
            }
        }
        // Tagging with the LoadRequest lets CacheWrapper read its cache key inside okhttp.
        return builder.tag(request).build()
    }

    /**
     * Returns null for methods without a body, such as GET and HEAD. The parts are the request's
     * bodyParts, one body per existing file in fileParts (missing files are skipped) and one form
     * body built from pathParams.
     */
    private fun buildRequestBody(request: LoadRequest): RequestBody? {
        val method = request.method
        if (method != LoadRequest.HttpMethod.POST && method != LoadRequest.HttpMethod.PUT && method != LoadRequest.HttpMethod.DELETE && method != LoadRequest.HttpMethod.PATCH) return null

        // 请求的body设置
        val bodyParts = ArrayList(request.bodyParts ?: emptyList())
        var temp: List<File>? = request.fileParts
        if (temp != null) {
            if (temp.isEmpty()) {
                temp = null
            }
            if (temp != null) {
                for (file in temp.filter { it.exists() }) {
                    bodyParts.add(buildFileBody(file))
                }
            }
        }
        var pathParams: Map<String, String>? = request.pathParams
        if (pathParams != null) {
            if (pathParams.isEmpty()) {
                pathParams = null
            }
            if (pathParams != null) {
                bodyParts.add(buildFormBody(pathParams))
            }
        }

        // Choice of body: non-empty queryParams give a multipart form with those fields plus every
        // part; otherwise two or more parts give a multipart, exactly one part is sent as is, and
        // none gives an empty body. One file and nothing else is sent raw with its mime type; a
        // file plus path params becomes a two-part multipart.
        val queryParams = request.queryParams
        return if (queryParams != null && queryParams.isNotEmpty()) {
            buildMultipartBody(request.queryParams, bodyParts)
        } else if (bodyParts.size > 1) {
            buildMultipartBody(null, bodyParts)
        } else if (bodyParts.size == 1) {
            bodyParts[0]
        } else Util.EMPTY_REQUEST
    }

    /**
     * Builds a `x-www-form-urlencoded` request body from the supplied parameters
     *
     * @param parameters the parameters to add to the request body
     *
     * @return the request body
     */
    private fun buildFormBody(parameters: Map<String, String>): RequestBody {
        val formBodyBuilder = FormBody.Builder()
        for ((key, value) in parameters) {
            formBodyBuilder.add(key, value)
        }
        return formBodyBuilder.build()
    }

    /**
     * Creates a HTTP body for the given file, typed by its mime type.
     *
     * @param file the file
     *
     * @return the prepared RequestBody
     */
    private fun buildFileBody(file: File): RequestBody {
        // When the mime type cannot be parsed, MediaType.parse yields null and the file is sent
        // without a content type.
        return RequestBody.create(MediaType.parse(BitmapUtils.getFileMimeType(file)), file)
    }

    /**
     * Prepares a {@link MultipartBody.Builder} from the supplied parameters.
     *
     * @param query - The query params
     * @param parts - The body parts for this request
     *
     * @return the Multipart request body
     */
    private fun buildMultipartBody(query: Map<String, Any>?, parts: List<RequestBody>?): RequestBody {
        // Query values are String fields or File fields; a File that does not exist and a value of
        // any other type add nothing. Extra parts are appended without their own part headers.
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)

        if (query != null && query.isNotEmpty()) {
            for ((key, value) in query) {
                // String values become plain form fields; File values become file parts named
                // after the file.
                if (value is String) {
                    builder.addFormDataPart(key, value)
                } else if (value is File) {
                    if (!value.exists()) {
                        continue
                    }
                    builder.addFormDataPart(
                        key, value.name, RequestBody.create(
                            MediaType.parse(
                                BitmapUtils.getFileMimeType(value)
                            ), value
                        )
                    )
                }
            }
        }


        if (parts != null && !parts.isEmpty()) {
            for (part in parts) {
                builder.addPart(part)
            }
        }

        return builder.build()
    }

    /**
     * Local schemes never touch okhttp's network stack: the synthetic response from
     * buildLocalResponse is returned directly.
     */
    @Throws(IOException::class)
    private fun executeRequest(request: LoadRequest, cacheControl: CacheControl?): Response{
        val response: Response
        if (isLocalRequest(request)) {
            response = buildLocalResponse(request)
        } else {
            val requestB = buildRequest(request, cacheControl)
                ?: // 参数异常
                throw IOException("params error")
            // The call is kept on the request so cancelById can abort the blocking execute from
            // another thread.
            val call = buildRequestClient(request).newCall(requestB)
            request.call = call
            response = call.execute()
        }
        return response
    }

    /**
     * These four schemes are served from the device through buildLocalResponse.
     */
    private fun isLocalRequest(request: LoadRequest): Boolean {
        val scheme = LoadRequest.Scheme.resolve(request.url)
        return scheme == LoadRequest.Scheme.FILE || scheme == LoadRequest.Scheme.CONTENT || scheme == LoadRequest.Scheme.ASSETS || scheme == LoadRequest.Scheme.RES
    }

    /**
     * Only http and https requests take part in per-host throttling in buildBusyTask.
     */
    private fun isSpecialRequest(request: LoadRequest): Boolean {
        val scheme = LoadRequest.Scheme.resolve(request.url)
        return scheme == LoadRequest.Scheme.HTTP || scheme == LoadRequest.Scheme.HTTPS
    }

    /**
     * Builds an okhttp Response by hand so local sources pass through the same decoding code as
     * network ones. Success is code 200; every failure is code 504 with an empty body, so
     * isSuccessful is false and callers take their error path. A request body turns the call into
     * a write: the body is written to the file or content Uri and "success" is returned.
     */
    private fun buildLocalResponse(request: LoadRequest): Response {
        val requestBody = buildRequestBody(request)
        // Response.Builder needs a request with a valid URL, so the path is rewritten with the
        // HTTP scheme; the request body rides along so the method matches.
        val req = okhttp3.Request.Builder()
            .url(LoadRequest.Scheme.HTTP.buildUri(LoadRequest.Scheme.resolve(request.url).stripScheme(request.url))).method(
                request.method.name, requestBody
            ).build()


        // A Date header and send/receive times are set because okhttp's cache code reads them from
        // responses.
        val builder = Response.Builder().request(req).protocol(Protocol.HTTP_1_1)
            .header("Date", HttpDate.format(Date()))
            .sentRequestAtMillis(System.currentTimeMillis())
            .receivedResponseAtMillis(System.currentTimeMillis())


        val scheme = LoadRequest.Scheme.resolve(request.url)
        // For files the part after the scheme is used as a filesystem path.
        if (scheme == LoadRequest.Scheme.FILE) {
            val path = LoadRequest.Scheme.FILE.stripScheme(request.url)
            val file = File(path)

            try {
                if (requestBody != null) {
                    // Okio.sink(file) opens the file for writing from the start, so existing
                    // content is replaced by the request body.
                    Okio.buffer(Okio.sink(file)).use { bufferSink ->
                        requestBody.writeTo(bufferSink)
                        bufferSink.flush()
                    }
                    builder.body(
                        ResponseBody.create(
                            MediaType.parse(
                                BitmapUtils.getFileMimeType(file)
                            ), "success"
                        )
                    ).code(200).message("success")
                } else {
                    // Reading a missing file yields 504 "file not exist!" rather than an
                    // exception.
                    if (!file.exists()) {
                        builder.body(Util.EMPTY_RESPONSE).code(504).message("file not exist!")
                    } else {
                        builder.body(
                            ResponseBody.create(
                                MediaType.parse(BitmapUtils.getFileMimeType(file)),
                                file.length(),
                                Okio.buffer(Okio.source(file))
                            )
                        ).code(200).message("success")
                    }
                }
            } catch (exception: Exception) {
                builder.body(Util.EMPTY_RESPONSE).code(504).message("load file error!" + exception.message)
            }
        } else if (scheme == LoadRequest.Scheme.CONTENT) {
            // Content, assets and res reads all need config's context; without it they answer 504.
            val context = config.getContext() // assert application
            if (context != null) {
                try {
                    val uri = Uri.parse(request.url)
                    if (requestBody != null) {
                        val outputStream = context.contentResolver.openOutputStream(uri)
                        if (outputStream != null) {
                            Okio.buffer(Okio.sink(outputStream)).use { bufferSink ->
                                requestBody.writeTo(bufferSink)
                                bufferSink.flush()
                            }
                            builder.body(ResponseBody.create(null, "success")).code(200).message("success")
                        } else {
                            throw NullPointerException()
                        }
                    } else {
                        // Contact URLs go through openContactPhotoInputStream, which returns the
                        // full photo or the thumbnail; other content Uris use the ContentResolver,
                        // and a null stream is turned into a 504 by the catch.
                        val inputStream: InputStream?
                        if (request.url.startsWith(LoadRequest.contactsBaseUrl)) {
                            // As a special case for contacts pictures,
                            // call openContactPhotoInputStream to get the full-size contact
                            // photo or return the thumbnail if no full-size photo exists
                            inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                                context.contentResolver, uri
                            )
                        } else {
                            inputStream = context.contentResolver.openInputStream(uri)
                        }
                        // The declared length comes from available() on the opened stream.
                        if (inputStream != null) {
                            builder.body(
                                RealResponseBody(
                                    null,
                                    inputStream.available().toLong(),
                                    Okio.buffer(Okio.source(inputStream))
                                )
                            ).code(200).message("success")
                        } else {
                            throw NullPointerException("content inputStream is null")
                        }
                    }
                } catch (exception: Exception) {
                    builder.body(Util.EMPTY_RESPONSE).code(504).message("load content error!" + exception.message)
                }
            } else {
                builder.body(Util.EMPTY_RESPONSE).code(504).message("sContext is null!")
            }
        } else if (scheme == LoadRequest.Scheme.ASSETS) {
            val context = config.getContext()
            if (context != null) {
                try {
                    // The path after the scheme names the asset, and its extension supplies the
                    // content type.
                    val path = LoadRequest.Scheme.ASSETS.stripScheme(request.url)
                    val inputStream = context.assets.open(path)
                    builder.body(
                        RealResponseBody(
                            BitmapUtils.getMimeTypeFromPath(path),
                            inputStream.available().toLong(),
                            Okio.buffer(Okio.source(inputStream))
                        )
                    ).code(200).message("success")
                } catch (exception: Exception) {
                    builder.body(Util.EMPTY_RESPONSE).code(504).message("load file error!" + exception.message)
                }
            } else {
                builder.body(Util.EMPTY_RESPONSE).code(504).message("sContext is null!")
            }
        } else if (scheme == LoadRequest.Scheme.RES) {
            val context = config.getContext()
            if (context != null) {
                try {
                    val path = LoadRequest.Scheme.RES.stripScheme(request.url)
                    // The part after the scheme must be a decimal resource id; anything else
                    // throws NumberFormatException, which the catch turns into a 504.
                    val resId = path.toInt()
                    val inputStream = context.resources.openRawResource(resId)
                    builder.body(
                        RealResponseBody(
                            null,
                            inputStream.available().toLong(),
                            Okio.buffer(Okio.source(inputStream))
                        )
                    ).code(200).message("success")
                } catch (exception: Exception) {
                    builder.body(Util.EMPTY_RESPONSE).code(504).message("load file error!" + exception.message)
                }
            } else {
                builder.body(Util.EMPTY_RESPONSE).code(504).message("sContext is null!")
            }
        } else {
            // Schemes other than the four local ones get 504 "Nonsupport Scheme!".
            builder.body(Util.EMPTY_RESPONSE).code(504).message("Nonsupport Scheme!")
        }

        return builder.build()
    }

    /**
     * Removing the entry is what makes running worker steps treat the request as cancelled.
     */
    private fun unregisterRequest(clientId: Int) {
        synchronized(requests) {
            requests.remove(clientId)
        }
    }
    fun cancelRequest(request: LoadRequest){
        cancelById(request.taskId)
    }
    /**
     * Cancellation has three layers: BusyManager drops the scheduled task, removing the registry
     * entry makes a running worker stop at its next lookup, and cancelling the okhttp call aborts
     * a blocking execute. Child requests are cancelled recursively under their own task ids; when
     * the id is not registered only the BusyManager cancel happens.
     */
    fun cancelById(taskId: Int) {
        BusyManager.cancel(taskId)
        val request = getRequest(taskId)
        if (request != null) {
            unregisterRequest(taskId)
            val call = request.call
            call?.cancel()
            val iterator = request.children.iterator()
            while (iterator.hasNext()) {
                val child = iterator.next()
                cancelRequest(child)
            }
        }
    }

    /**
     * Uses request.taskId, so the id must be set first; buildBusyTask, withData and the internal
     * enqueueRequest do so.
     */
    private fun registerRequest(request: LoadRequest): Int {
        return putRequest(request, request.taskId)
    }

    /**
     * Replaces any request already stored under the same id; resolveRequest relies on this to swap
     * in a modified request.
     */
    private fun putRequest(request: LoadRequest, taskId: Int): Int {
        synchronized(requests) {
            requests.put(taskId, request)
        }
        return taskId
    }
    /**
     * Returns null once the request was cancelled or never registered.
     */
    private fun getRequest(requestId: Int): LoadRequest? {
        // 获取请求信息
        synchronized(requests) {
            return requests[requestId]
        }
    }


    /**
     * 请求过程
     */
    fun fetchBoxRequest(request: BoxRequest): Int {
        // The task's requestId is bound by enqueueRequest before the task is queued, so run always
        // has it.
        val runnable = object : RequestTask() {
            override fun run() {
                performSyncRequest(requestId)
            }
        }
        return enqueueRequest(request, runnable, "get")
    }
    fun <T: BaseResult> withData(): Chain<BoxRequest, T?>{
        // Runs the request on the chain's thread and hands its result (null when it failed) to the next step.
        @Suppress("UNCHECKED_CAST")
        val chain = Chain<BoxRequest, T?> { _, request ->
            request.taskId = request.cacheConfig.taskId
            // Registers under the config's task id and runs on the chain's thread; the cast is
            // unchecked because of erasure, so a mismatched result type only fails where the value
            // is used.
            performSyncRequest(registerRequest(request)) as T?
        }
        return chain
    }

    /**
     * Runs one generic request to completion on the current thread. A missing registry entry
     * before or after the blocking call ends the work; any exception, cancellation included, is
     * routed into an error dispatch, which stays silent when the entry is gone.
     */
    private fun performSyncRequest(requestId: Int): BaseResult? {
        val request = getRequest(requestId)
        if(request == null){
            return null
        }
        // The requestModifier may substitute another request, which resolveRequest registers under
        // the same id.
        val resolved = resolveRequest(request) ?: return null
        var response: Response? = null
        val resultHolder = ResultHolder(requestId)
        try {
            response = executeRequest(resolved, buildCacheControl(resolved))
            // 先由任务列表进行响应处理
            val currentRequest = getRequest(requestId)
            if (currentRequest == null) {
                throw IOException("Canceled")
            }
            // Responses without a network part (served from okhttp's cache or built locally) are
            // marked START; responses that came from the network are marked FAILURE.
            resultHolder.setFrom(if (response.networkResponse() == null) Event.START else Event.FAILURE)
            resultHolder.setHeaders(response.headers())
            resultHolder.setCode(response.code())
            resultHolder.setMsg(response.toString())
            var result: BaseResult? = null
            if (response.isSuccessful) {
                // The cache flag is true only for cacheable requests whose body comes from the
                // network, which tells loadResultSync to drain a body no callback reads so okhttp
                // can finish writing its cache entry.
                result = loadResultSync(currentRequest, response, currentRequest.isCacheable && response.networkResponse() != null, resultHolder)
            } else {
                BitmapUtils.closeQuietly(response)
            }
            if (result != null) {
                result = resolveBitmapInternal(currentRequest, currentRequest.url, result)
            }
            resultHolder.setResult(result)
            dispatchTask(resultHolder)
            return result
        } catch (t: Throwable) {
            // Closes the response if one was obtained, so its connection or stream is released
            // before the error is reported.
            BitmapUtils.closeQuietly(response)
            resultHolder.setMsg(response?.toString() ?: "")
            resultHolder.setError(t)
            resultHolder.setResult(null)
            dispatchTask(resultHolder)
        }
        return null
    }

    /**
     * 图片请求过程，优先读取内存缓存
     */
    fun loadBitmap(boxRequest: ImageRequest): Int {
        // A bitmap already held under the exact size key is dispatched at once on the caller's
        // thread; the request is then never registered or queued and 0 is returned. Otherwise
        // loadBitmapSync runs later on a worker.
        val cacheParams = buildCacheParams(boxRequest)
        val cached = loadBitmapFromCache(boxRequest, cacheParams)
        if (cached != null) {
            val resultHolder = ResultHolder(0)
            resultHolder.setFrom(Event.MEMORY)
            resultHolder.setResult(cached)
            dispatchTask(boxRequest, resultHolder)
            return 0
        }
        val runnable = object : RequestTask() {
            override fun run() {
                loadBitmapSync(requestId, cacheParams)
            }
        }
        return enqueueRequest(boxRequest, runnable, "loadBitmap")
    }

    /**
     * The three cache keys for one bitmap request: default is the base key at default size,
     * original is the base key plus "_originalSize", and current is the key for the size actually
     * asked for.
     */
    data class BitmapRequestParams(val maxWidth: Int,
                              val maxHeight: Int,
                              private val defaultCacheUrl: String,
                              private val originalCacheUrl: String,
                              private val curCacheUrl: String) {

        fun getDefaultCacheUrl(): String {
            return defaultCacheUrl
        }

        fun getOriginalCacheUrl(): String {
            return originalCacheUrl
        }

        fun getCurCacheUrl(): String {
            return curCacheUrl
        }
    }

    /**
     * Task executed by the scheduler, bound to the id of its registered request.
     */
    abstract class RequestTask : Runnable {
        /**
         * Reading requestId before enqueueRequest assigns it throws IllegalStateException from
         * Delegates.notNull.
         */
        internal var requestId: Int by Delegates.notNull()

        /** The same id, as the task classes beside ImageLoader read it. */
        internal val requestId2: Int
            get() = requestId
    }

    /**
     * Produces a bitmap result on a worker in stages: ResourceCache cells, then a disk stream
     * decode, then either a maker function or a network or local fetch, then decode, transform and
     * write-back. cachedInMemory records whether the wanted key already holds this image so it is
     * not stored twice, and aliasUrl records a key whose cell can be reused as is.
     */
    private fun loadBitmapSync(requestId: Int, cacheParams: BitmapRequestParams): com.sysatro.bitmap.ImageRequest.ImageResult? {
        val request = getRequest(requestId) ?: return null
        val resolved = resolveRequest(request) ?: return null
        var image: CacheValue? = null
        val resultHolder = ResultHolder(requestId)
        resultHolder.setMsg("error!")
        var aliasUrl: String? = null
        var cachedInMemory = false
        // BYPASS and REFRESH skip every cache read and go straight to loading.
        if (resolved.cachePolicy != LoadRequest.CachePolicy.BYPASS && resolved.cachePolicy != LoadRequest.CachePolicy.REFRESH) {
            if (resolved.retryOnFailure) {
                // 先按默认尺寸查找，再按原始尺寸查找
                for (url in arrayOf(cacheParams.getDefaultCacheUrl(), cacheParams.getOriginalCacheUrl())) {
                    val cached = obtainDiskCache().getCell(url) ?: continue
                    val cachedBitmap = cached.getBitmap()
                    if (cachedBitmap != null) {
                        // When scaleBitmap returns the same bitmap, the cell already fits the
                        // requested size, so the current key is later aliased to it instead of
                        // storing a copy.
                        val bitmap = BitmapUtils.scaleBitmap(cachedBitmap, cacheParams.maxWidth, cacheParams.maxHeight, resolved)
                        image = CacheValue.Companion.ofBitmapAndBytes(bitmap, cached.extraBytes)
                        if (cachedBitmap == bitmap) {
                            aliasUrl = url
                            cachedInMemory = true
                        }
                        break
                    }
                    val cachedBytes = cached.getBytes()
                    if (cachedBytes != null) {
                        image = CacheValue.Companion.ofBytesPair(cachedBytes, cached.extraBytes)
                        // A bytes-only cell counts as already stored only when it came from the
                        // default key.
                        cachedInMemory = url == cacheParams.getDefaultCacheUrl()
                    }
                    break
                }
            }
            if (image == null) {
                // Falls back to decoding the stored stream at the default key; a hit is marked
                // START, a cell hit MEMORY.
                image = loadFromDiskCache(cacheParams.getDefaultCacheUrl(), cacheParams.maxWidth, cacheParams.maxHeight, resolved)
                if (image != null) {
                    resultHolder.setFrom(Event.START)
                }
            } else {
                resultHolder.setFrom(Event.MEMORY)
            }
        }
        var response: Response? = null
        try {
            // 网络层流程
            if (image == null) {
                // MAKE URLs are produced locally by calling the request's transformation with its
                // tag; both must be set, and a non-Bitmap result leaves image null, ending in an
                // error dispatch.
                if (LoadRequest.Scheme.MAKE.matchesScheme(resolved.url)) {
                    val maker = resolved.transformation
                    val makerParam = resolved.tag
                    if (maker == null || makerParam == null) {
                        throw IOException("maker or makerParam can not be null")
                    }
                    val bitmap = maker.invoke(makerParam) as? Bitmap
                    if (bitmap != null) {
                        val scaled = BitmapUtils.scaleBitmap(bitmap, cacheParams.maxWidth, cacheParams.maxHeight, resolved)
                        image = CacheValue.Companion.ofBitmap(scaled)
                        if (image != null && resolved.isCacheable) {
                            obtainDiskCache().putBitmap(cacheParams.getDefaultCacheUrl(), scaled)
                        }
                    }
                } else {
                    // fetchImageResponse wraps the body in CachingResponseBody with a disk editor
                    // at the default key when the request is cacheable.
                    response = fetchImageResponse(cacheParams.getDefaultCacheUrl(), requestId)
                    image = decodeResponse(requestId, cacheParams, response, resultHolder)
                }
            }
            if (image != null) {
                val current = getRequest(requestId)
                if (current != null) {
                    var decoded: CacheValue
                    val bytes = image.getBytes()
                    if (bytes != null) {
                        // Byte content (GIF or WebP) is stored once at the default key; for a
                        // default-size request the current key equals the default key, so the
                        // second write below is skipped.
                        if (!cachedInMemory && current.retryOnFailure) {
                            obtainDiskCache().putCell(cacheParams.getDefaultCacheUrl(), current.cacheConfig.group?.activityHash ?: 0, image)
                            cachedInMemory = cacheParams.getCurCacheUrl() == cacheParams.getDefaultCacheUrl()
                        }
                        // Unless onlyScaleDown, the first frame of the bytes is decoded at the
                        // request's bounds; with onlyScaleDown the bytes are kept and the result
                        // may have no bitmap.
                        decoded = if (!resolved.onlyScaleDown) {
                            val bitmap = BitmapUtils.decodeFirstFrame(bytes, current.maxWidth, current.maxHeight, resolved)
                            CacheValue.Companion.ofBitmapAndBytes(bitmap, image.extraBytes)
                        } else {
                            image
                        }
                    } else {
                        decoded = image
                    }
                    val bitmap = decoded.getBitmap()
                    if (bitmap != null) {
                        // The callback's transform runs on the decoded bitmap, and a new
                        // CacheValue is built only when it returned a different bitmap.
                        val processed = resolveBitmapInternal(current, current.url, bitmap)
                        if (bitmap != processed) {
                            decoded = CacheValue.Companion.ofBitmapAndBytes(processed, image.extraBytes)
                        }
                    }
                    image = decoded
                }
            }
            if (image != null) {
                val current = getRequest(requestId)
                if (current != null) {
                    // The final bitmap is stored under the size-specific key, for example
                    // "u_200*100", tied to the activity group so onActivityDestroyed can drop it.
                    if (image.getBitmap() != null && !cachedInMemory && current.retryOnFailure) {
                        obtainDiskCache().putCell(cacheParams.getCurCacheUrl(), current.cacheConfig.group?.activityHash ?: 0, image)
                    }
                    // Points the current key at the cell that already fit, so the next lookup at
                    // this size hits without a second copy.
                    if (aliasUrl != null) {
                        obtainDiskCache().addAlias(cacheParams.getCurCacheUrl(), aliasUrl)
                    }
                    // A missing bitmap yields no result unless onlyScaleDown, where a bytes-only
                    // result is valid.
                    val result: com.sysatro.bitmap.ImageRequest.ImageResult? = if (image.getBitmap() == null && !current.onlyScaleDown) {
                        null
                    } else {
                        com.sysatro.bitmap.ImageRequest.ImageResult(current.url, response?.headers(), resultHolder.getFrom(), resultHolder.getCode(),
                            image.getBitmap(), image.getBytes(), image.extraBytes)
                    }
                    resultHolder.setResult(result)
                    dispatchTask(current, resultHolder)
                    return result
                }
                // Cancelled after the image was obtained: nothing is dispatched.
                return null
            }
            // No image at all: an error dispatch with the holder's message, "error!" unless a
            // response replaced it.
            dispatchTask(resultHolder)
            return null
        } catch (t: Throwable) {
            BitmapUtils.closeQuietly(response)
            resultHolder.setMsg(response?.toString() ?: "")
            resultHolder.setError(t)
            resultHolder.setResult(null)
            dispatchTask(resultHolder)
        }
        return null
    }

    /**
     * Turns a fetched response into a CacheValue; throws "Canceled" when the request is no longer
     * registered. Formats other than GIF and WebP are decoded at a target size computed from
     * bounds and EXIF; GIF and WebP stay raw bytes with onlyScaleDown, else their first frame is
     * decoded. Without decode options the first frame is decoded. Failed responses are closed and
     * give null.
     */
    private fun decodeResponse(requestId: Int, cacheParams: BitmapRequestParams, response: Response, resultHolder: ResultHolder): CacheValue? {
        var result: CacheValue? = null
        val request = getRequest(requestId)
        if (request != null) {
            resultHolder.setCode(response.code())
            resultHolder.setMsg(response.toString())
            if (response.isSuccessful) {
                // Only fetchImageResponse's wrapped body is accepted; any other body type is
                // treated as a missing body.
                val cacheBody = response.body() as? CachingResponseBody ?: throw IOException("response body is null!")
                val options = cacheBody.getDecodeOptions()
                if (options != null) {
                    if (!BitmapUtils.isGifMime(options.outMimeType) && !BitmapUtils.isWebpMime(options.outMimeType)) {
                        val sizes = BitmapUtils.computeTargetSize(options, cacheBody.getExifOptions(), cacheParams.maxWidth, cacheParams.maxHeight, request)
                        val bitmap = BitmapUtils.decodeBitmap(cacheBody.byteStream(), desiredSize = sizes, request = request,
                            options = options, requestedMimeType = cacheBody.contentType()?.toString(), exifOptions = cacheBody.getExifOptions())
                        Util.closeQuietly(cacheBody)
                        if (bitmap != null) {
                            result = CacheValue.Companion.ofBitmap(bitmap)
                        }
                    } else {
                        result = if (request.onlyScaleDown) {
                            val content = cacheBody.bytes()
                            Util.closeQuietly(cacheBody)
                            CacheValue.Companion.ofBytes(content)
                        } else {
                            val bitmap = BitmapUtils.decodeFirstFrame(cacheBody.byteStream(), cacheParams.maxWidth, cacheParams.maxHeight, request)
                            Util.closeQuietly(cacheBody)
                            CacheValue.Companion.ofBitmap(bitmap)
                        }
                    }
                } else {
                    run {
                        val bitmap = BitmapUtils.decodeFirstFrame(cacheBody.byteStream(), cacheParams.maxWidth, cacheParams.maxHeight, request)
                        Util.closeQuietly(cacheBody)
                        result = CacheValue.Companion.ofBitmap(bitmap)
                    }
                }
            } else {
                BitmapUtils.closeQuietly(response)
            }
            return result
        }
        throw IOException("Canceled")
    }

    /**
     * Chooses the result type from the request's callback. Gson errors and JSONException propagate
     * to performSyncRequest, which reports them; a Gson result of null sets a message and yields
     * no result, so the error path runs. StreamCallback and ResponseCallback receive the open
     * stream or whole response, so closing them falls to the callback.
     */
    private fun loadResultSync(request: LoadRequest, response: Response, saveCache: Boolean, resultHolder: ResultHolder): BaseResult? {
        // 通用的加载过程
        val body = response.body()
        var result: BaseResult? = null
        if (body != null) {
            val callback = request.bitmapCache
            if (callback is JsonCallback<*>) {
                val content = body.string()
                val type = (request.bitmapCache as JsonCallback<*>).getType()
                val jsonResult: JsonCallback.JsonResult<*>?
                if (type == JSONObject::class.java) {
                    jsonResult = JsonCallback.JsonResult(request.url, resultHolder.getHeaders(), resultHolder.getFrom(), resultHolder.getCode(), JSONObject(content))
                } else {
                    val parsed = (request.bitmapCache as JsonCallback<*>).getGson().fromJson<Any>(content, type)
                    if (parsed != null) {
                        jsonResult = JsonCallback.JsonResult(request.url, resultHolder.getHeaders(), resultHolder.getFrom(), resultHolder.getCode(), parsed)
                    } else {
                        resultHolder.setMsg("To json Error!content=$content")
                        jsonResult = null
                    }
                }
                result = jsonResult
            } else if (callback is StreamCallback) {
                result = body.byteStream()?.let {
                    StreamCallback.StreamResult(request.url, resultHolder.getHeaders(), resultHolder.getFrom(), resultHolder.getCode(), it)
                }
            } else if (callback is StringCallback) {
                result = body.string()?.let {
                    StringCallback.StringResult(request.url, resultHolder.getHeaders(), resultHolder.getFrom(), resultHolder.getCode(), it)
                }
            } else if (callback is BytesRequest) {
                result = body.bytes()?.let {
                    BytesRequest.BytesResult(request.url, resultHolder.getHeaders(), resultHolder.getFrom(), resultHolder.getCode(), it)
                }
            } else if (callback is ResponseCallback) {
                result = ResponseCallback.ResponseResult(request.url, resultHolder.getHeaders(), resultHolder.getFrom(), resultHolder.getCode(), response)
            } else {
                // okhttp writes its cache entry only as the body is read to the end, so an unread
                // body is drained when it should be cached and closed otherwise.
                if (saveCache) {
                    // 读完响应内容以便写入缓存
                    body.source().readAll(Okio.blackhole())
                } else {
                    body.close()
                }
                result = StringCallback.StringResult(request.url, resultHolder.getHeaders(), resultHolder.getFrom(), resultHolder.getCode(),
                    "SuccessCall can not found!")
            }
        }
        return result
    }

    /**
     * 加载内存缓存过程
     */
    private fun loadBitmapFromCache(request: ImageRequest, cacheParams: BitmapRequestParams): com.sysatro.bitmap.ImageRequest.ImageResult? {
        // Only the exact size key is checked and only a bitmap counts; when the disk cache was
        // never created this returns null instead of building it on the caller's thread.
        if (request.cachePolicy != LoadRequest.CachePolicy.BYPASS && request.cachePolicy != LoadRequest.CachePolicy.REFRESH && request.retryOnFailure && diskCache != null) {
            val cached = obtainDiskCache().getCell(cacheParams.getCurCacheUrl())
            if (cached != null) {
                val bitmap = cached.getBitmap()
                if (bitmap != null) {
                    return com.sysatro.bitmap.ImageRequest.ImageResult(request.url, null, Event.MEMORY, 200, bitmap, null, cached.extraBytes)
                }
            }
        }
        return null
    }

    /**
     * 请求参数列表构建
     *
     * @return 最大宽高，默认缓存key，原始尺寸的缓存key，当前尺寸的缓存key
     */
    private fun buildCacheParams(request: ImageRequest): BitmapRequestParams {
        // Keys for url "u" without cacheKey: 200x100 gives current "u_200*100" at 200x100; 0x100
        // gives current "u" at the screen size; -1x100 gives current "u_originalSize" at 0x0. A
        // cacheKey replaces "u" with the same keyed URL CacheWrapper uses. Default is always "u"
        // and original always "u_originalSize".
        val url = if (!TextUtils.isEmpty(request.cacheKey)) "http://tag.cache.url/tag?tag_cache=" + request.cacheKey else request.url
        val originalSize = url + "_originalSize"
        val maxWidth: Int
        val maxHeight: Int
        val curCacheUrl: String
        if (request.maxWidth >= 0 && request.maxHeight >= 0) {
            if (request.maxWidth != 0 && request.maxHeight != 0) {
                maxWidth = request.maxWidth
                maxHeight = request.maxHeight
                curCacheUrl = url + "_" + maxWidth.toString() + "*" + maxHeight.toString()
            } else {
                maxWidth = defaultMaxWidth
                maxHeight = defaultMaxHeight
                curCacheUrl = url
            }
        } else {
            curCacheUrl = originalSize
            maxWidth = 0
            maxHeight = 0
        }
        return BitmapRequestParams(maxWidth, maxHeight, url,
            originalSize, curCacheUrl)
    }

    /**
     * Collects code, headers, message, error, origin and result step by step on the worker for
     * dispatchTask; unset fields stay FAILURE, -1 and an empty message.
     */
    data class ResultHolder(val requestId: Int = 0,
                       private var from: Event = Event.FAILURE,
                       private var headers: Headers? = null,
                       private var result: BaseResult? = null,
                       private var code: Int = -1,
                       private var e: Throwable? = null,
                       private var msg: String = ""){
        fun getFrom(): Event{
            return from
        }
        fun setFrom(from: Event){
            this.from = from
        }
        fun getHeaders(): Headers?{
            return headers
        }
        fun setHeaders(headers: Headers?){
            this.headers = headers
        }
        fun getResult(): BaseResult?{
            return result
        }
        fun setResult(result: BaseResult?){
            this.result = result
        }
        fun getCode(): Int{
            return code
        }
        fun setCode(code: Int){
            this.code = code
        }
        fun getError(): Throwable?{
            return e
        }
        fun setError(error: Throwable?){
            this.e = error
        }
        fun getMsg(): String{
            return msg
        }
        fun setMsg(msg: String){
            this.msg = msg
        }
    }


    /**
     * 公用的请求方式
     */
    private fun enqueueRequest(request: LoadRequest, runnable: RequestTask, method: String, isBackground: Boolean = true): Int {
        // buildBusyTask sets request.taskId before registerRequest reads it, and requestId is
        // bound before BusyManager can run the task.
        val builder = buildBusyTask(request, isBackground)
        builder.setRunnable(runnable)
        runnable.requestId = registerRequest(request)
        return BusyManager.enqueue(builder.build())
    }

    /**
     * 抽取公共的部分，构建通用的BusyTask，供不同的场景使用
     */
    private fun buildBusyTask(request: LoadRequest, isBackground: Boolean): ScheduledTask.Builder {
        // The config's task id is copied onto the request so registry, scheduler and cancelById
        // share one id. Background http(s) requests without their own message code are grouped by
        // host, and the finish listener is wrapped to receive the task id.
        val taskId = request.cacheConfig.taskId
        val finishListener = request.cacheConfig.callback
        request.taskId = taskId
        val builder = request.cacheConfig.toBuilder().setTaskId(taskId)
        if (isBackground && isSpecialRequest(request) && !request.cacheConfig.hasMsgCode()) {
            limitByHost(request.url, builder)
        }
        builder.setCallback { finishListener?.invoke(taskId) }
        return builder
    }

    /**
     * Example: REFRESH on a cacheable request with negative ages gives "no-cache", forcing
     * revalidation. NO_CACHE and NO_STORE give only-if-cached with unlimited staleness, answered
     * from okhttp's cache or with 504; a maxStaleSeconds of 0 or more then replaces that
     * staleness. When nothing applies the directive string is empty and null is returned so no
     * header is added.
     */
    private fun buildCacheControl(request: LoadRequest): CacheControl? {
        val builder = CacheControl.Builder()
        if (!request.isCacheable) {
            builder.noStore()
        }
        if (request.cachePolicy == LoadRequest.CachePolicy.BYPASS || request.cachePolicy === LoadRequest.CachePolicy.REFRESH) {
            builder.noCache()
        }
        if (request.maxAgeSeconds >= 0) {
            builder.maxAge(request.maxAgeSeconds, TimeUnit.SECONDS)
        }
        if (request.cachePolicy == LoadRequest.CachePolicy.NO_CACHE || request.cachePolicy === LoadRequest.CachePolicy.NO_STORE) {
            builder.onlyIfCached().maxStale(Integer.MAX_VALUE, TimeUnit.SECONDS)
        }
        if (request.maxStaleSeconds >= 0) {
            builder.maxStale(request.maxStaleSeconds, TimeUnit.SECONDS)
        }
        val cacheControl = builder.build()
        return if (cacheControl.toString().isEmpty()) null else cacheControl
    }

    /**
     * Reopens the cache stream for each pass because each read consumes it: bounds, then mime
     * sniffing when bounds found no type, then EXIF orientation only for centerCrop, then the
     * decode. Format handling matches decodeResponse. Any throwable is printed and gives null, and
     * the last stream is closed in finally.
     */
    internal fun loadFromDiskCache(url: String, maxWidth: Int, maxHeight: Int, request: LoadRequest): CacheValue? {
        var inputStream: InputStream? = null
        try {
            inputStream = obtainDiskCache().getStream(url, request.retryCount) ?: return null
            val options = BitmapFactory.Options()
            BitmapUtils.decodeBounds(inputStream, options = options)
            Util.closeQuietly(inputStream)
            val extraBytes = obtainDiskCache().getBytes(url, request.retryCount)
            inputStream = obtainDiskCache().getStream(url, request.retryCount)
            if (options.outMimeType.isNullOrEmpty()) {
                val mimeType = BitmapUtils.detectMimeStream(inputStream)
                if (mimeType != null) {
                    options.outMimeType = mimeType
                }
                Util.closeQuietly(inputStream)
                inputStream = obtainDiskCache().getStream(url, request.retryCount)
            }
            if (!BitmapUtils.isGifMime(options.outMimeType) && !BitmapUtils.isWebpMime(options.outMimeType)) {
                var exifInfo: ExifOptions? = null
                if (request.centerCrop && inputStream != null) {
                    var exif = BitmapUtils.openExifStream(inputStream)
                    if (exif == null) {
                        // When the stream holds no readable EXIF, the cache file path is tried
                        // instead.
                        val path = obtainDiskCache().getFilePath(url)
                        exif = if (path != null) BitmapUtils.openExif(path) else null
                    }
                    Util.closeQuietly(inputStream)
                    inputStream = obtainDiskCache().getStream(url, request.retryCount)
                    if (exif != null) {
                        exifInfo = BitmapUtils.readOrientation(exif)
                    }
                }
                val sizes = BitmapUtils.computeTargetSize(options, exifInfo, maxWidth, maxHeight, request)
                val bitmap = BitmapUtils.decodeBitmap(inputStream, desiredSize = sizes, request = request, options = options, exifOptions = exifInfo)
                Util.closeQuietly(inputStream)
                if (bitmap == null) {
                    return null
                }
                return CacheValue.Companion.ofBitmapAndBytes(bitmap, extraBytes)
            } else if (request.onlyScaleDown) {
                val source = Okio.buffer(Okio.source(inputStream!!))
                val bytes = source.readByteArray()
                Util.closeQuietly(source)
                return CacheValue.Companion.ofBytesPair(bytes, extraBytes)
            } else {
                val bitmap = BitmapUtils.decodeFirstFrame(inputStream!!, maxWidth, maxHeight, request)
                Util.closeQuietly(inputStream)
                return CacheValue.Companion.ofBitmapAndBytes(bitmap, extraBytes)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            BitmapUtils.closeQuietly(inputStream)
        }
        return null
    }

    /**
     * Image fetches always send no-cache and no-store, so okhttp's HTTP cache is skipped and
     * ResourceCache is the only store. Cancellation is re-checked after the blocking call, closing
     * the response. Local sources get the bounds, mime and EXIF passes here, each on a freshly
     * built response because a pass consumes the body; remote responses get no decode options.
     */
    private fun fetchImageResponse(cacheUrl: String, requestId: Int): Response {
        val request = getRequest(requestId) ?: throw IOException("Canceled")
        var response = executeRequest(request, CacheControl.Builder().noCache().noStore().build())
        val current = getRequest(requestId) ?: run {
            BitmapUtils.closeQuietly(response)
            throw IOException("Canceled")
        }
        var options: BitmapFactory.Options? = null
        var exifInfo: ExifOptions? = null
        if (response.isSuccessful) {
            val body = response.body() ?: throw IOException("response body is null!")
            if (isLocalRequest(current)) {
                // 本地资源需要多次打开，分别读取尺寸、类型和旋转信息
                val boundsOptions = BitmapFactory.Options()
                options = boundsOptions
                BitmapUtils.decodeBounds(body.byteStream(), options = boundsOptions)
                BitmapUtils.closeQuietly(response)
                response = buildLocalResponse(current)
                var localBody = response.body() ?: throw IOException("response body is null!")
                if (boundsOptions.outMimeType.isNullOrEmpty()) {
                    val mimeType = BitmapUtils.detectMimeStream(localBody.byteStream())
                    if (mimeType != null) {
                        boundsOptions.outMimeType = mimeType
                    }
                    BitmapUtils.closeQuietly(response)
                    response = buildLocalResponse(current)
                    localBody = response.body() ?: throw IOException("response body is null!")
                }
                if (boundsOptions.outMimeType.isNullOrEmpty() && localBody.contentType() != null) {
                    boundsOptions.outMimeType = localBody.contentType().toString()
                }
                // Files read EXIF from their path, so the current body stays unread; other local
                // sources read it from the stream and the response is rebuilt.
                val exif: ExifInterface?
                if (LoadRequest.Scheme.FILE.matchesScheme(current.url)) {
                    exif = BitmapUtils.openExif(LoadRequest.Scheme.FILE.stripScheme(current.url))
                } else {
                    exif = BitmapUtils.openExifStream(localBody.byteStream())
                    BitmapUtils.closeQuietly(response)
                    response = buildLocalResponse(current)
                    if (response.body() == null) {
                        throw IOException("response body is null!")
                    }
                }
                if (exif != null) {
                    exifInfo = BitmapUtils.readOrientation(exif)
                }
            }
        }
        if (response.isSuccessful) {
            val body = response.body() ?: throw IOException("response body is null!")
            // A non-cacheable request gets no disk editor, so its bytes are decoded without being
            // stored.
            val newBody = CachingResponseBody(body, if (current.isCacheable) obtainDiskCache().edit(cacheUrl, current.retryCount) else null)
            newBody.setDecodeOptions(options)
            newBody.setExifOptions(exifInfo)
            response = response.newBuilder().body(newBody).build()
        }
        return response
    }

    /**
     * A cancelled request is no longer registered, so nothing is dispatched for it.
     */
    private fun dispatchTask(resultHolder: ResultHolder) {
        val request = getRequest(resultHolder.requestId)
        if(request == null){
            return
        }
        dispatchTask(request, resultHolder)
    }
    /**
     * A null result goes to eventListener as an ErrorResult; a batch reports its URL list as one
     * string, and an empty or missing list dispatches nothing. A result goes to bitmapCache, and
     * to responseHandler only for single-URL requests, because a batch key is a list rather than a
     * String.
     */
    private fun dispatchTask(request: LoadRequest, resultHolder: ResultHolder) {
        val result: BaseResult? = resultHolder.getResult()
        if (result == null) {
            val eventListener = request.eventListener
            if (eventListener == null) {
                return
            }
            val url: String
            if (request is BatchRequest) {
                val urls = request.urlList ?: return
                if (urls.isEmpty()) {
                    return
                }
                url = urls.toString()
            } else {
                url = request.url
            }
            eventListener.run(ErrorRequest.ErrorResult(url, resultHolder.getHeaders(), resultHolder.getFrom(), resultHolder.getCode(), resultHolder.getError(), resultHolder.getMsg()))
            return
        }
        val key: Any
        if (request is BatchRequest) {
            val urls = request.urlList ?: return
            if (urls.isEmpty()) {
                return
            }
            key = urls
        } else {
            key = request.url
        }
        val url = key as? String
        if (url != null) {
            request.responseHandler?.invoke(url, result.source, result.headers ?: Headers.of())
        }
        request.bitmapCache?.run(result)
    }

    /**
     * 根据回调类型对结果中的图片进行处理
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> resolveBitmapInternal(request: LoadRequest, url: String, rawResult: T): T {
        // Bitmaps pass through getTransform for ImageRequest and MultiImageRequest callbacks, and
        // maps through getCacheMerger for BitmapCallback; any other callback or value type comes
        // back unchanged. The returns inside run leave this function because run is inline. A null
        // from transform or merger keeps the original value.
        var result = rawResult
        run {
            val callback = request.bitmapCache
            val processed: Any?
            if (callback is com.sysatro.bitmap.ImageRequest) {
                val bitmap = rawResult as? Bitmap ?: return rawResult
                processed = callback.getTransform()?.invoke(url, bitmap) ?: rawResult
            } else if (callback is MultiImageRequest) {
                val bitmap = rawResult as? Bitmap ?: return rawResult
                processed = callback.getTransform()?.invoke(url, bitmap) ?: rawResult
            } else {
                if (callback !is BitmapCallback) {
                    return rawResult
                }
                // Erasure means only HashMap itself is checked here, not its key and value types.
                val map = rawResult as? HashMap<String, Bitmap> ?: return rawResult
                processed = callback.getCacheMerger()?.invoke(url, map) ?: rawResult
            }
            if (processed == null) {
                return rawResult
            }
            result = processed as T
        }
        return result
    }

    /**
     * A modifier that returns null or the same instance keeps the original; a substitute takes
     * over the task id and replaces the registry entry, so cancellation and later lookups reach
     * it.
     */
    private fun resolveRequest(request: LoadRequest): LoadRequest? {
        val transformer = request.requestModifier
        if (transformer == null) {
            return request
        }
        val result = transformer.invoke(request) ?: return request
        if(result == request){
            return request
        }
        result.taskId = request.taskId // 设置相同的任务Id
        putRequest(result, result.taskId) // 指定相同的Id进行替换
        return result
    }

    /**
     * 同一个host的请求放入同一分组，并按连接池的host上限限制并发
     */
    private fun limitByHost(url: String, builder: ScheduledTask.Builder): ScheduledTask.Builder {
        // Requests to one host share a BusyManager group keyed by the host's hashCode, capped at
        // the dispatcher's maxRequestsPerHost, which is 5 for a dispatcher left at okhttp's
        // defaults. A URL that HttpUrl cannot parse gets no group.
        val httpUrl = (try {
            HttpUrl.parse(url)
        } catch (e: Exception) {
            Unit
        }) as HttpUrl?
        if (httpUrl != null) {
            val host = httpUrl.host()
            if (host != null) {
                val grouped = builder.setMsgCode(host.hashCode())
                val dispatcher = createOkHttpClient().dispatcher()
                grouped.setMaxConcurrency(dispatcher.maxRequestsPerHost)
            }
        }
        return builder
    }

    /**
     * JPEG, no caller task, and the default group.
     */
    fun saveBitmap(url: String, bitmap: Bitmap, bytes: ByteArray?) {
        saveCompressedBitmap(url, bitmap, Bitmap.CompressFormat.JPEG, bytes, null)
    }

    /**
     * The write runs on BusyManager, on the given task's settings or a HEAVY task otherwise; a
     * null format falls back to PNG. An empty url throws at once on the caller's thread.
     */
    fun saveCompressedBitmap(url: String, bitmap: Bitmap?, format: Bitmap.CompressFormat?, bytes: ByteArray?, task: ScheduledTask?, groupId: Int = -1) {
        if (TextUtils.isEmpty(url)) {
            throw NullPointerException("url is empty.")
        }
        val builder = task?.toBuilder() ?: ScheduledTask.Builder().setTaskType(ScheduledTask.ThreadType.HEAVY)
        BusyManager.enqueue(builder.setRunnable(Runnable {
            obtainDiskCache().writeEntry(url, bitmap, format ?: Bitmap.CompressFormat.PNG, bytes, groupId)
        }).build())
    }

    /**
     * Creates the disk cache if it does not exist yet.
     */
    fun hasDiskCache(url: String): Boolean {
        return obtainDiskCache().hasEntry(url)
    }

    /**
     * Skipped when the disk cache was never created, so destroying an activity does not build one.
     */
    fun clearActivityCache(activityHashCode: Int) {
        if (diskCache != null) {
            obtainDiskCache().clearGroup(activityHashCode)
        }
    }

    // Entry points of the task and interceptor classes beside ImageLoader.
    internal fun getDiskCacheStatic(): ResourceCache = obtainDiskCache()

    internal fun getInternalCacheStatic(): InternalCache? = obtainInternalCache()

    internal fun getClient(): OkHttpClient = createOkHttpClient()

    internal fun getInternalCache(): InternalCache? = internalCache

    /**
     * Changes only what obtainInternalCache and getInternalCache return; the cache installed in
     * okhttp's Cache stays as it is.
     */
    internal fun setInternalCache(cache: InternalCache?) {
        internalCache = cache
    }

    internal fun removeRequest(taskId: Int) = unregisterRequest(taskId)

    /**
     * Runs the generic flow for an already registered id on the calling thread.
     */
    internal fun loadResultSync(requestId: Int): BaseResult? = performSyncRequest(requestId)

    internal fun resolveBitmap(requestId: Int, params: BitmapRequestParams) = loadBitmapSync(requestId, params)

    /** Registers the request under its config's task id without queueing it; returns that id. */
    internal fun enqueueRequest(request: LoadRequest): Int {
        request.taskId = request.cacheConfig.taskId
        return registerRequest(request)
    }

    /**
     * Built as a foreground task, so no per-host group is applied.
     */
    internal fun createTask(request: LoadRequest): ScheduledTask.Builder = buildBusyTask(request, false)

    /**
     * URLs with this prefix are rejected by buildRequest, so fetching one ends in an IOException
     * instead of a network call.
     */
    fun toLocalUrl(saveId: String): String {
        return if (!saveId.startsWith("local_url://")) {
            "local_url://$saveId"
        } else saveId
    }
}
