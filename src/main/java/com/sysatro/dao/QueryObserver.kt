/*
 * Delivers query result changes to an observer as added, updated and removed lists. It uses the
 * same handoff as DaoObserver: createFlow stores the observer on the flow, and the handler removes
 * it and rejects any event that is not a QueryChangeEvent. The class also keeps state for callers.
 * setBuilder fills a locked queue of incoming events and drainEvents empties it. The query chain
 * is built by createQuery on first read. The current entity list is replaced whole by
 * replaceEntities and read as a copy.
 */
package com.sysatro.dao

import com.sysatro.busy.ScheduledTask
import com.sysatro.chain.Chain
import com.sysatro.chain.ChainData
import com.sysatro.chain.ChainHandle
import com.sysatro.observe.FlowObserver

abstract class QueryObserver<T> : FlowObserver<DaoEvents.Event, Unit>({ flow: ChainHandle<Unit>, param: DaoEvents.Event ->
    // Hand the change lists to the observer that registered itself on this flow
    val observer = flow.remove(observerKey) as? QueryObserver<T>
    if (observer != null) {
        if (param !is QueryChangeEvent) {
            throw IllegalArgumentException("_QueryObserver error type=$param")
        }
        // The fields are typed Any, so a value that is not a List fails here with a cast error.
        observer.onChanged(param.added as List<T>, param.updated as List<T>, param.removed as List<T>)
    }
}) {

    private var cachedQuery: Chain<Any?, List<T>>? = null

    private val pendingEvents = ArrayList<DaoEvents.Event>()

    val queryKey = ScheduledTask.COMPANION.nextId()

    var needsRefresh = true

    private var entityList = ArrayList<T>()

    fun setBuilder(event: DaoEvents.Event) {
        synchronized(pendingEvents) {
            pendingEvents.add(event)
        }
    }

    /** Returns the queued events and empties the queue. */
    fun drainEvents(): List<DaoEvents.Event> {
        return synchronized(pendingEvents) {
            // Copying and clearing happen under one lock. An event added at the same time lands
            // either in this batch or the next one, and is never dropped.
            val copy = ArrayList(pendingEvents)
            pendingEvents.clear()
            copy
        }
    }

    override fun createFlow(data: ChainData): ChainHandle<Unit> {
        val flow = super.createFlow(data)
        flow.put(observerKey, this)
        return flow
    }

    /** The query, created on first use. */
    var query: Chain<Any?, List<T>>
        get() {
            var query = cachedQuery
            if (query == null) {
                query = createQuery()
                cachedQuery = query
            }
            return query
        }
        set(query) {
            cachedQuery = query
        }

    val entities: List<T>
        get() = synchronized(entityList) {
            // Returns a copy, so callers can iterate over it while replaceEntities runs.
            ArrayList(entityList)
        }

    fun replaceEntities(list: List<T>) {
        synchronized(entityList) {
            entityList.clear()
            entityList.addAll(list)
        }
    }

    abstract fun createQuery(): Chain<Any?, List<T>>

    abstract fun onChanged(added: List<T>, updated: List<T>, removed: List<T>)

    class QueryChangeEvent(val added: Any, val updated: Any, val removed: Any) : DaoEvents.Event()

    companion object {
        private val observerKey = Chain.nextId()
    }
}
