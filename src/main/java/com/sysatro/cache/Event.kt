package com.sysatro.cache

/** Where a result came from: memory hits are reported as MEMORY. */
sealed class Event {
    object START : Event()

    object SUCCESS : Event()

    object FAILURE : Event()

    object MEMORY : Event()
}
