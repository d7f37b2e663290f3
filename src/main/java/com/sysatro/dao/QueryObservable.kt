package com.sysatro.dao

import com.sysatro.bitmap.configure
import com.sysatro.chain.Chain
import com.sysatro.chain.ChainData
import com.sysatro.observe.FlowObserver
import com.sysatro.observe.ObservableValue

class QueryObservable<T>(
    private val dao: AbstractDao<T, *>
) : ObservableValue<Any>() {

    init {
        // Observers get their first result from the forced run that observe() starts, not from a
        // stored value.
        sticky = false
    }

    /**
     * Keys into each run's flow data. observerKey holds the observer, notifyKey says whether the
     * result is delivered, listKey holds the drained events, and forceKey makes a result come out
     * even when nothing changed.
     */
    private val observerKey = Chain.nextKey()
    private val notifyKey = Chain.nextKey()
    private val listKey = Chain.nextKey()
    private val forceKey = Chain.nextKey()

    override fun notifyObservers(o: Any?) {
        // Any argument that is not an Event throws ClassCastException here.
        dispatch(o as Event)
    }

    override fun observe(observer: FlowObserver<*>) {
        // The query, unique and count branches below append steps to the observer's chain, so
        // registering the same observer twice would add them a second time.
        if (observers.contains(observer)) {
            return
        }
        observer.setRetainLatest(false)
        super.observe(observer)
        if (observer is QueryObserver<*>) {
            // Diffing matches entities by primary key, so a table without one cannot back this
            // observer.
            if (dao.pkColumns.isEmpty()) {
                throw IllegalArgumentException("Not support add _QueryObserver if pk is empty !")
            } else {
                val queryObserver = observer as QueryObserver<T>
                val chain = queryObserver.chain
                // Inherit the observer's group when the chain has none of its own
                if (!observer.hasNoBuilder()) {
                    val group = observer.getOrCreateBuilder().group
                    if (group != null) {
                        if (chain.hasNoBuilder() || chain.getOrCreateBuilder().group == null) {
                            chain.configure {
                                it.setGroup(observer.getOrCreateBuilder().group)
                            }
                        }
                    }
                }
                // This must run before the first dispatch, because the appended steps are what
                // diff and deliver the result.
                queryListFlow(chain, queryObserver.syncCode)
                val queryChangeEvent = QueryObserver.QueryChangeEvent(
                    ArrayList<T>(),
                    ArrayList<T>(),
                    ArrayList<T>()
                )
                // The first run is forced so the observer gets an event even for an empty result.
                // An inactive observer still has its entities filled but is not notified.
                dispatchQueryObserver(queryChangeEvent, queryObserver) { flow ->
                    flow.put(forceKey, true)
                    flow.put(notifyKey, queryObserver.isActive)
                }
            }
        } else if (observer is UniqueObserver<*>) {
            if (dao.pkColumns.isEmpty()) {
                throw IllegalArgumentException("Not support add _QueryObserver if pk is empty !")
            } else {
                val uniqueObserver = observer as UniqueObserver<T>
                val chain = uniqueObserver.chain
                if (!observer.hasNoBuilder()) {
                    val group = observer.getOrCreateBuilder().group
                    if (group != null) {
                        if (chain.hasNoBuilder() || chain.getOrCreateBuilder().group == null) {
                            chain.configure {
                                it.setGroup(observer.getOrCreateBuilder().group)
                            }
                        }
                    }
                }
                uniqueFlow(chain, uniqueObserver.syncCode)
                val dataEvent = UniqueObserver.DataEvent<T>(null)
                dispatchUniqueObserver(dataEvent, uniqueObserver) { flow ->
                    flow.put(forceKey, true)
                    flow.put(notifyKey, uniqueObserver.isActive)
                }
            }
        } else if (observer is CountObserver) {
            val countObserver = observer
            val chain = countObserver.chain
            if (!observer.hasNoBuilder()) {
                val group = observer.getOrCreateBuilder().group
                if (group != null) {
                    if (chain.hasNoBuilder() || chain.getOrCreateBuilder().group == null) {
                        chain.configure {
                            it.setGroup(observer.getOrCreateBuilder().group)
                        }
                    }
                }
            }
            countFlow(chain)
            val countEvent = CountObserver.CountEvent(0L)
            dispatchCountObserver(countEvent, countObserver) { flow ->
                flow.put(forceKey, true)
                flow.put(notifyKey, countObserver.isActive)
            }
        }
    }

    fun dispatch(data: Event) {
        // A copy is iterated so observers can be added or removed while events are delivered.
        val snapshot = observers.toList()
        for (observer in snapshot) {
            if (observer is QueryObserver<*>) {
                dispatchQueryObserver(data, observer as QueryObserver<T>)
            } else if (observer is UniqueObserver<*>) {
                dispatchUniqueObserver(data, observer as UniqueObserver<T>)
            } else if (observer is CountObserver) {
                dispatchCountObserver(data, observer)
            } else if (observer is DaoObserver<*, *>) {
                dispatchDaoObserver(data, observer as DaoObserver<T, *>)
            }
        }
    }

    private fun dispatchDaoObserver(
        data: Event,
        observer: DaoObserver<T, *>
    ) {
        observer.dispatch(data) { flow ->
            observer.addFlow(flow)
            flow.setCancelListener {
                observer.cancelFlows(flow)
            }
        }
    }

    private fun dispatchQueryObserver(
        data: Event,
        observer: QueryObserver<T>,
        flowInit: ((ChainData) -> Unit)? = null
    ) {
        observer.setBuilder(data)
        observer.chain.run(null) { flow ->
            observer.addFlow(flow)
            flow.setCancelListener {
                observer.cancelFlows(flow)
            }
            // The appended steps read observerKey with !!, so it has to be set before the chain
            // runs. flowInit runs afterwards and can only add to the flow data.
            flow.put(observerKey, observer)
            flowInit?.invoke(flow)
        }
    }

    private fun dispatchUniqueObserver(
        data: Event,
        observer: UniqueObserver<T>,
        flowInit: ((ChainData) -> Unit)? = null
    ) {
        observer.setBuilder(data)
        observer.chain.run(null) { flow ->
            observer.addFlow(flow)
            flow.setCancelListener {
                observer.cancelFlows(flow)
            }
            flow.put(observerKey, observer)
            flowInit?.invoke(flow)
        }
    }

    private fun dispatchCountObserver(
        data: Event,
        observer: CountObserver,
        flowInit: ((ChainData) -> Unit)? = null
    ) {
        // Unlike the query and unique paths, no builder is set from the event here.
        observer.chain.run(null) { flow ->
            observer.addFlow(flow)
            flow.setCancelListener {
                observer.cancelFlows(flow)
            }
            flow.put(observerKey, observer)
            flowInit?.invoke(flow)
        }
    }

    /**
     * Compares the fresh query result with the observer's entities and returns the added,
     * changed and removed entities, or null when nothing changed and no result is forced.
     */
    private fun diffQueryResult(
        newList: List<T>,
        observer: QueryObserver<T>,
        events: List<Event>,
        force: Boolean
    ): Event? {
        // An entity with a null primary key throws NullPointerException throughout this diff.
        val newMap = HashMap<Any, T>()
        for (entity in newList) {
            newMap[dao.getPrimaryKey(entity)!!] = entity
        }
        val oldMap = HashMap<Any, T>()
        for (entity in observer.entities) {
            oldMap[dao.getPrimaryKey(entity)!!] = entity
        }
        val added = ArrayList<T>()
        val common = ArrayList<T>()
        val removed = ArrayList<T>()
        val changed = ArrayList<T>()
        // Matched keys are removed from oldMap, so whatever is left afterwards was removed. For
        // old {1,2,3} and new {2,3,4}, the result is added = [4], common = [2,3] and removed =
        // [1].
        for (entity in newList) {
            val key = dao.getPrimaryKey(entity)!!
            if (oldMap.containsKey(key)) {
                common.add(entity)
                oldMap.remove(key)
            } else {
                added.add(entity)
            }
        }
        val collection = oldMap.values
        for (entity in collection) {
            removed.add(entity)
        }
        if (common.isNotEmpty()) {
            val comMap = HashMap<Any, T>()
            for (entity in common) {
                comMap[dao.getPrimaryKey(entity)!!] = entity
            }
            // Entities kept in the result count as changed when a pending event touched them
            for (event in events) {
                if (event is DaoObserver.UpdateEvent<*>) {
                    val items = event.data as List<T>
                    for (item in items) {
                        val key = dao.getPrimaryKey(item)!!
                        val entity = comMap[key]
                        if (entity != null) {
                            changed.add(entity)
                            comMap.remove(key)
                        }
                    }
                } else if (event is DaoObserver.InsertEvent<*>) {
                    val items = event.data as List<T>
                    for (item in items) {
                        val key = dao.getPrimaryKey(item)!!
                        val entity = comMap[key]
                        if (entity != null) {
                            changed.add(entity)
                            comMap.remove(key)
                        }
                    }
                } else if (event is DaoObserver.DeleteEvent) {
                    val keys = event.data as List<Any>
                    for (key in keys) {
                        val entity = comMap[key]
                        if (entity != null) {
                            changed.add(entity)
                            comMap.remove(key)
                        }
                    }
                } else if (event is DaoObserver.ClearEvent) {
                    val remaining = comMap.values
                    for (entity in remaining) {
                        changed.add(entity)
                    }
                    comMap.clear()
                }
            }
        }
        // The stored entities are replaced only when an event is returned.
        if (!force && added.isEmpty() && changed.isEmpty() && removed.isEmpty()) {
            return null
        }
        observer.replaceEntities(newList)
        return QueryObserver.QueryChangeEvent(added, changed, removed)
    }

    private fun diffUniqueResult(
        newValue: T?,
        observer: UniqueObserver<T>,
        events: List<Event>,
        force: Boolean
    ): Event? {
        val oldValue = observer.value
        // Values are compared with equals(), and any difference, including null against non-null,
        // is reported at once.
        if (oldValue != newValue) {
            return UniqueObserver.DataEvent(newValue)
        }
        // Past the check above the values are equal, so either both are null or both are present.
        if (!(oldValue == null || newValue == null)) {
            val key = dao.getPrimaryKey(newValue)!!
            for (event in events) {
                if (event is DaoObserver.UpdateEvent<*>) {
                    val items = event.data as List<T>
                    for (item in items) {
                        val itemKey = dao.getPrimaryKey(item)!!
                        if (key == itemKey) {
                            return UniqueObserver.DataEvent(newValue)
                        }
                    }
                } else if (event is DaoObserver.InsertEvent<*>) {
                    val items = event.data as List<T>
                    for (item in items) {
                        val itemKey = dao.getPrimaryKey(item)!!
                        if (key == itemKey) {
                            return UniqueObserver.DataEvent(newValue)
                        }
                    }
                } else if (event is DaoObserver.DeleteEvent) {
                    val keys = event.data as List<Any>
                    for (itemKey in keys) {
                        if (key == itemKey) {
                            return UniqueObserver.DataEvent(newValue)
                        }
                    }
                } else if (event is DaoObserver.ClearEvent) {
                    // A clear always counts as touching the value, whatever its key.
                    return UniqueObserver.DataEvent(newValue)
                }
            }
        }
        if (force) {
            return UniqueObserver.DataEvent(newValue)
        }
        return null
    }

    private fun diffCountResult(count: Long, observer: CountObserver, force: Boolean): Event? {
        // A plain dispatch is not forced, so an unchanged count yields null and nothing is
        // delivered.
        if (!force && observer.count == count) {
            return null
        }
        return CountObserver.CountEvent(count)
    }

    private fun queryListFlow(chain: Chain<Any?, List<T>>, syncCode: Int): Chain<Any?, List<T>> {
        return chain.then(
            Chain.create { flow, param: List<T> ->
                val observer = flow.get(observerKey)!! as QueryObserver<T>
                // Events are drained in this first step so the linked block below diffs against
                // exactly the events seen by this run. The block reads listKey with !!.
                flow.put(listKey, observer.drainEvents())
                param
            }.linkBlock { flow, newList: List<T> ->
                val forceFlag = flow.get(forceKey) as Boolean?
                val force = forceFlag ?: false
                val observer = flow.get(observerKey)!! as QueryObserver<T>
                val events = flow.get(listKey)!! as List<Event>
                val notifyFlag = flow.get(notifyKey) as Boolean?
                val notify = notifyFlag ?: true
                val result = diffQueryResult(newList, observer, events, force)
                if (result != null && notify) {
                    flow.then(observer.map { result })
                }
                // When nothing changed, an empty event is still returned, so the chain always
                // yields a value.
                result ?: QueryObserver.QueryChangeEvent(ArrayList<T>(), ArrayList<T>(), ArrayList<T>())
            }.unbind().onMain().withBuilder { builder ->
                builder.setMsgCode(syncCode)
                // The diff reads and replaces observer.entities, so runs for this step are limited
                // to one at a time on the main thread.
                builder.setMaxConcurrency(1)
            }
        )
    }

    private fun uniqueFlow(chain: Chain<Any?, T?>, syncCode: Int): Chain<Any?, T?> {
        return chain.then(
            Chain.create { flow, value: T? ->
                val observer = flow.get(observerKey)!! as UniqueObserver<T>
                flow.put(listKey, observer.drainEvents())
                value
            }.linkBlock { flow, value: T? ->
                val forceFlag = flow.get(forceKey) as Boolean?
                val force = forceFlag ?: false
                val observer = flow.get(observerKey)!! as UniqueObserver<T>
                val events = flow.get(listKey)!! as List<Event>
                val notifyFlag = flow.get(notifyKey) as Boolean?
                val notify = notifyFlag ?: true
                val result = diffUniqueResult(value, observer, events, force)
                if (result != null && notify) {
                    flow.then(observer.map { result })
                }
                // When nothing is reported, the current value is passed on unchanged.
                result ?: UniqueObserver.DataEvent(value)
            }.unbind().onMain().withBuilder { builder ->
                builder.setMsgCode(syncCode)
                builder.setMaxConcurrency(1)
            }
        )
    }

    private fun countFlow(chain: Chain<Any?, Long>): Chain<Any?, Long> {
        // Counts ignore pending events, so no drain step is needed.
        return chain.then(Chain { flow, count: Long ->
            val forceFlag = flow.get(forceKey) as Boolean?
            val force = forceFlag ?: false
            val observer = flow.get(observerKey)!! as CountObserver
            val notifyFlag = flow.get(notifyKey) as Boolean?
            val notify = notifyFlag ?: true
            val result = diffCountResult(count, observer, force)
            if (result != null && notify) {
                flow.then(observer.map { result })
            }
            result ?: CountObserver.CountEvent(count)
        })
    }

    abstract class Event
}
