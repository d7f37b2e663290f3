package com.sysatro.busy

import java.lang.ref.WeakReference
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Delegate that runs its initializer on first read and then holds the value weakly: later reads
 * give null once the value has been collected.
 */
class LazyValue<T>(initializer: () -> T?) : ReadOnlyProperty<Any?, T?> {
    private var initializer: (() -> T?)? = initializer
    private var ref: WeakReference<T>? = null

    @Synchronized
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        val init = initializer
        if (init != null) {
            ref = init()?.let { WeakReference(it) }
            initializer = null
        }
        return ref?.get()
    }
}
