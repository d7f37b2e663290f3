package com.sysatro.cache

/** A request standing for several urls; results and errors are keyed by the url list. */
open class BatchRequest(builder: LoadRequest.Builder, val urlList: List<String>?) : LoadRequest(builder)
