/*
 * Routes DAO change events to typed callbacks. Each flow from createFlow carries this observer
 * under a key shared by all DaoObserver instances. The handler lambda removes it and calls the
 * override that matches the event: inserted or updated lists, deleted keys, or a clear. Each
 * override does nothing unless a subclass replaces it.
 */
package com.sysatro.dao

import com.sysatro.chain.Chain
import com.sysatro.chain.ChainData
import com.sysatro.chain.ChainHandle
import com.sysatro.observe.FlowObserver

abstract class DaoObserver<T, K> : FlowObserver<DaoEvents.Event, Unit>({ flow: ChainHandle<Unit>, param: DaoEvents.Event ->
    // Hand the event to the observer that registered itself on this flow
    val observer = flow.remove(observerKey) as? DaoObserver<T, K>
    if (observer != null) {
        // If the key is already gone from the flow, the event is skipped. If the observer is
        // present and the event type is unknown, it throws.
        when (param) {
            is InsertEvent -> observer.onEntitiesInserted(param.data as List<T>)
            is UpdateEvent -> observer.onEntitiesUpdated(param.data as List<T>)
            is DeleteEvent -> observer.onKeysDeleted(param.data as List<K>)
            is ClearEvent -> observer.onCleared()
            else -> throw IllegalArgumentException("_DaoObserver error type=$param")
        }
    }
}) {

    override fun createFlow(data: ChainData): ChainHandle<Unit> {
        val flow = super.createFlow(data)
        // The handler finds the observer by this key and removes it, so it is handed over once per
        // flow.
        flow.put(observerKey, this)
        return flow
    }

    open fun onEntitiesInserted(entities: List<T>) {}

    open fun onEntitiesUpdated(entities: List<T>) {}

    open fun onKeysDeleted(keys: List<K>) {}

    open fun onCleared() {}

    class InsertEvent(val data: List<*>) : DaoEvents.Event()
    class UpdateEvent(val data: List<*>) : DaoEvents.Event()
    class DeleteEvent(val data: List<*>) : DaoEvents.Event()
    class ClearEvent : DaoEvents.Event()

    companion object {
        private val observerKey = Chain.nextId()
    }
}
