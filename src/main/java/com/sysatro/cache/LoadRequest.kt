/*
 * LoadRequest holds the fixed settings of one load, copied once from a Builder when it is
 * constructed. A Builder is either filled in by a subclass or copied from an existing request; if
 * it is copied with a parent, each request it builds adds itself to that parent's children list.
 * createBuilder calls that copy constructor by reflection with the parent flag set, so requests
 * built from the returned builder become children of this one. The nested sealed types give fixed
 * singleton values for cache policy, HTTP verb and URI scheme, and Resolver maps a URI string to
 * the first scheme whose prefix it starts with.
 */
package com.sysatro.cache

import android.graphics.Bitmap
import com.sysatro.bitmap.BaseRequest
import com.sysatro.bitmap.ErrorRequest
import com.sysatro.bitmap.ProgressCallback
import com.sysatro.busy.ScheduledTask
import java.io.File
import java.net.Proxy
import java.util.Locale
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Dns
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody

open class LoadRequest(builder: LoadRequest.Builder) {
    companion object {
        /**
         * MediaType.parse returns null for a string it cannot parse, which is why these constants
         * are nullable.
         */
        private val CONTENT_TYPE: MediaType? = MediaType.parse("application/x-www-form-urlencoded")
        private val JSON_TYPE: MediaType? = MediaType.parse("application/json; charset=utf-8")
        private val MARKDOWN_TYPE: MediaType? = MediaType.parse("text/x-markdown; charset=utf-8")
        /**
         * This string starts with the CONTENT prefix, so Scheme.resolve returns CONTENT for it.
         */
        val contactsBaseUrl: String = "content://com.android.contacts/"
    }

    val method: HttpMethod
    val url: String
    val headers: Headers
    val followRedirects: Boolean
    val cachePolicy: CachePolicy
    val readTimeout: Int
    val writeTimeout: Int
    val connectTimeout: Int
    val proxy: Proxy?
    val sslSocketFactory: SSLSocketFactory?
    val trustManager: X509TrustManager?
    val hostnameVerifier: HostnameVerifier?
    val allowInsecure: Boolean
    val dns: Dns?
    val cacheConfig: ScheduledTask
    val eventListener: ErrorRequest?
    val downloader: ProgressCallback?
    val bitmapCache: BaseRequest?
    val requestModifier: ((LoadRequest) -> LoadRequest)?
    val responseHandler: ((String, Event, Headers) -> Unit)?
    val children: MutableList<LoadRequest>
    var taskId: Int = 0
    // The NO_CACHE and NO_STORE policies always report true, regardless of the stored value.
    var isCacheable: Boolean = false
        get() {
            // For DEFAULT, BYPASS and REFRESH the getter returns the stored field, which starts
            // false and can only be changed by this class or its subclasses.
            if (cachePolicy != CachePolicy.NO_CACHE && cachePolicy != CachePolicy.NO_STORE) {
                return field
            }
            return true
        }
        protected set
    var call: Call? = null
    var tag: Any? = null
        protected set
    var maxWidth: Int = 0
        protected set
    var maxHeight: Int = 0
        protected set
    var bitmapConfig: Bitmap.Config? = null
        protected set
    var cacheKey: String? = null
        protected set
    /**
     * These three second counts start at -1, which is below any real count, and only this class or
     * its subclasses can assign them.
     */
    var maxAgeSeconds: Int = -1
        protected set
    var minFreshSeconds: Int = -1
        protected set
    var maxStaleSeconds: Int = -1
        protected set
    var onlyScaleDown: Boolean = false
        protected set
    var retryOnFailure: Boolean = true
        protected set
    var retryCount: Int = -1
        protected set
    /**
     * Only code inside this class can assign the parameter maps and the part lists below;
     * subclasses can only read them.
     */
    var queryParams: Map<String, Any>? = null
        private set
    var pathParams: Map<String, String>? = null
        private set
    var centerCrop: Boolean = false
        protected set
    var centerInside: Boolean = false
        protected set
    var fileParts: List<File>? = null
        private set
    var bodyParts: List<RequestBody>? = null
        private set
    var formNames: List<String>? = null
        private set
    var transformation: ((Any) -> Any)? = null
        protected set

    init {
        this.method = builder.method
        // This throws NullPointerException if the builder's url was never set, so a url is
        // required before building.
        this.url = builder.url!!
        this.headers = builder.headers
        this.followRedirects = builder.followRedirects
        this.cachePolicy = builder.cachePolicy
        this.readTimeout = builder.readTimeout
        this.writeTimeout = builder.writeTimeout
        this.connectTimeout = builder.connectTimeout
        this.proxy = builder.proxy
        this.sslSocketFactory = builder.sslSocketFactory
        this.trustManager = builder.trustManager
        this.hostnameVerifier = builder.hostnameVerifier
        this.allowInsecure = builder.allowInsecure
        this.dns = builder.dns
        // Each request gets its own config, built from the builder's settings at construction
        // time.
        this.cacheConfig = builder.cacheSettingsBuilder.build()
        this.eventListener = builder.eventListener
        this.downloader = builder.downloader
        this.bitmapCache = builder.bitmapCache
        this.requestModifier = builder.requestModifier
        this.responseHandler = builder.responseHandler
        // The list is created empty here and filled only when later requests name this one as
        // their parent.
        this.children = ArrayList()
        // Children are appended during construction, so building twice from the same builder adds
        // two children to the parent.
        if (builder.parent != null) {
            builder.parent!!.children.add(this)
        }
    }

    // Creates a builder of the given type through its (LoadRequest, Boolean) constructor.
    fun <B : Builder> createBuilder(bClass: Class<B>): B? {
        try {
            // The lookup needs exactly (LoadRequest, primitive boolean). java.lang.Boolean.TYPE is
            // the primitive type a Kotlin Boolean parameter compiles to. A builder class without
            // that constructor throws NoSuchMethodException here.
            val declaredConstructor = bClass.getDeclaredConstructor(*arrayOf<Class<*>>(LoadRequest::class.java, java.lang.Boolean.TYPE))
            // This allows a non-public builder constructor to be called.
            declaredConstructor.isAccessible = true
            // Passing true makes this request the builder's parent, so anything built from the
            // result is added to this.children. The cast is unchecked.
            return declaredConstructor.newInstance(*arrayOf<Any>(this, true)) as B
        } catch (e: Exception) {
            // Any failure, such as a missing constructor or one that throws, is printed and turned
            // into null, so callers must handle a null builder.
            e.printStackTrace()
            return null
        }

    }

    abstract class Builder {
        /**
         * Every builder starts with a User-Agent header. The copy constructor replaces it with the
         * source request's headers.
         */
        var headers: Headers = Headers.Builder().set("User-Agent", BitmapUtils.userAgent).build()
            private set
        var cachePolicy: CachePolicy = CachePolicy.DEFAULT
            private set
        var cacheSettingsBuilder: ScheduledTask.Builder = ScheduledTask.Builder()
            private set
        var url: String? = null
        var followRedirects: Boolean = false
            private set
        /**
         * The timeouts stay 0 unless a subclass or the copy constructor sets them.
         */
        var readTimeout: Int = 0
            private set
        var writeTimeout: Int = 0
            private set
        var connectTimeout: Int = 0
            private set
        var proxy: Proxy? = null
            private set
        var sslSocketFactory: SSLSocketFactory? = null
            private set
        var trustManager: X509TrustManager? = null
            private set
        var hostnameVerifier: HostnameVerifier? = null
            private set
        var allowInsecure: Boolean = false
            private set
        var dns: Dns? = null
            private set
        /**
         * Only the copy constructor sets this, and only when addToParent is true.
         */
        var parent: LoadRequest? = null
            private set
        var eventListener: ErrorRequest? = null
        var downloader: ProgressCallback? = null
            private set
        var requestModifier: ((LoadRequest) -> LoadRequest)? = null
            private set
        var responseHandler: ((String, Event, Headers) -> Unit)? = null

        abstract var method: HttpMethod

        /**
         * LoadRequest's init reads this value, so each subclass decides which cache is used.
         */
        abstract val bitmapCache: BaseRequest?

        constructor()

        // Copies the settings of an existing request; optionally registers the new request as its child.
        constructor(request: LoadRequest, addToParent: Boolean) {
            url = request.url
            method = request.method
            // Rebuilding gives the copy its own Headers instance with the same entries.
            headers = request.headers.newBuilder().build()
            followRedirects = request.followRedirects
            cachePolicy = request.cachePolicy
            readTimeout = request.readTimeout
            writeTimeout = request.writeTimeout
            connectTimeout = request.connectTimeout
            proxy = request.proxy
            sslSocketFactory = request.sslSocketFactory
            trustManager = request.trustManager
            hostnameVerifier = request.hostnameVerifier
            allowInsecure = request.allowInsecure
            dns = request.dns
            // The cache settings are turned back into a builder so the copy can change them
            // without affecting the source's built config.
            cacheSettingsBuilder = request.cacheConfig.toBuilder()
            if (addToParent) {
                parent = request
            }
        }
    }

    /**
     * DEFAULT is the builder's starting policy. NO_CACHE and NO_STORE force isCacheable to report
     * true.
     */
    sealed class CachePolicy {
        object NO_CACHE : CachePolicy()

        object NO_STORE : CachePolicy()

        object DEFAULT : CachePolicy()

        object BYPASS : CachePolicy()

        object REFRESH : CachePolicy()
    }

    /**
     * name holds the HTTP verb string exactly as written, for example "PATCH".
     */
    sealed class HttpMethod(val name: String) {
        object DELETE : HttpMethod("DELETE")

        object GET : HttpMethod("GET")

        object HEAD : HttpMethod("HEAD")

        object PATCH : HttpMethod("PATCH")

        object POST : HttpMethod("POST")

        object PUT : HttpMethod("PUT")
    }

    sealed class Scheme(private val scheme: String) {
        protected val prefix: String = "$scheme://"

        fun matchesScheme(uri: String): Boolean {
            return uri.lowercase(Locale.US).startsWith(this.prefix)
        }

        fun stripScheme(uri: String): String {
            if (matchesScheme(uri)) {
                return uri.substring(prefix.length)
            }
            throw IllegalArgumentException(
                    String.format("URI [%1\$s] doesn't have expected scheme [%2\$s]", uri, this.scheme))
        }

        /**
         * Only these subclasses can build URIs. RES and UNKNOWN can match or strip a scheme but
         * cannot build one.
         */
        open class PrefixedScheme(scheme: String) : Scheme(scheme) {

            fun buildUri(path: String): String {
                return prefix + path
            }
        }

        object HTTP : PrefixedScheme("http")

        object HTTPS : PrefixedScheme("https")

        object FILE : PrefixedScheme("file")

        object CONTENT : PrefixedScheme("content")

        object ASSETS : PrefixedScheme("assets")

        object MAKE : PrefixedScheme("make")

        object RES : Scheme("res")

        object UNKNOWN : Scheme("")

        companion object Resolver {
            fun resolve(uri: String?): Scheme {
                return if (uri != null) {
                    if (HTTP.matchesScheme(uri)) {
                        HTTP
                    } else if (HTTPS.matchesScheme(uri)) {
                        HTTPS
                    } else if (FILE.matchesScheme(uri)) {
                        FILE
                    } else if (CONTENT.matchesScheme(uri)) {
                        CONTENT
                    } else if (ASSETS.matchesScheme(uri)) {
                        ASSETS
                    } else if (MAKE.matchesScheme(uri)) {
                        MAKE
                    } else if (RES.matchesScheme(uri)) {
                        RES
                    } else {
                        UNKNOWN
                    }
                } else UNKNOWN
            }
        }
    }
}
