/*
 * Reruns each registered observer's query, count or single-entity chain when a DAO event arrives,
 * and delivers only what changed. observe appends a diff stage to the observer's chain and runs it
 * once with the force flag, so a first result always comes out. dispatch later hands each event to
 * every observer of the four handled kinds and reruns its chain. runQuery puts the observer and
 * its force and notify flags into each run's keyed flow data, and the appended stage reads them
 * back. Lists are diffed by primary key against the stored entities and drained events, single
 * values by equality and events, counts by value.
 */
package com.sysatro.dao

import com.sysatro.chain.Chain
import com.sysatro.chain.ChainData
import com.sysatro.dao.DaoEvents.Event
import com.sysatro.observe.FlowObserver
import com.sysatro.observe.ObservableValue

class QueryObservable<T>(
    private val dao: AbstractDao<T, *>
) : ObservableValue<Event>() {

    init {
        setSticky(false)
    }

    /**
     * Keys into each run's flow data. observerKey holds the observer, notifyKey says whether the
     * result is delivered, and forceKey makes a result come out even when nothing changed.
     */
    private val observerKey = Chain.nextId()
    private val notifyKey = Chain.nextId()
    private val forceKey = Chain.nextId()

    /**
     * Events go through dispatch rather than the base implementation, so each observer kind reruns
     * its own chain.
     */
    override fun notifyObservers(o: Event) {
        dispatch(o)
    }

    override fun observe(observer: FlowObserver<Event, *>) {
        // Returning early stops a second observe call from appending another diff stage to the
        // same chain and from firing another forced run.
        if (observers.contains(observer)) {
            return
        }
        observer.setRetainLatest(false)
        super.observe(observer)
        if (observer is QueryObserver<*>) {
            // The diff keys entities with getPrimaryKey(...)!!, so a DAO without primary-key
            // columns cannot back this observer. The throw comes after super.observe has already
            // added it.
            if (dao.pkColumns.isEmpty()) {
                throw IllegalArgumentException("Not support add _QueryObserver if pk is empty !")
            } else {
                val queryObserver = observer as QueryObserver<T>
                val chain = queryObserver.query
                // Inherit the observer's group when the chain has none of its own
                if (!observer.hasNoBuilder()) {
                    val group = observer.getOrCreateBuilder().group
                    if (group != null) {
                        // The observer's group is copied only when the chain has no builder yet or
                        // its builder has no group, so a group already set on the chain wins.
                        if (chain.hasNoBuilder() || chain.getOrCreateBuilder().group == null) {
                            chain.configure {
                                it.setGroup(observer.getOrCreateBuilder().group)
                            }
                        }
                    }
                }
                // Appends the stage that turns each list result into a QueryChangeEvent; the
                // returned chain is not kept here.
                queryListFlow(chain, queryObserver.queryKey)
                val queryChangeEvent = QueryObserver.QueryChangeEvent(
                    ArrayList<T>(),
                    ArrayList<T>(),
                    ArrayList<T>()
                )
                // The first run is forced, so diffQueryResult always emits and stores the current
                // list as the observer's entities. notify follows needsRefresh, so an observer
                // that needs no refresh gets its entities seeded without being called.
                dispatchQueryObserver(queryChangeEvent, queryObserver) { flow ->
                    flow.put(forceKey, true)
                    flow.put(notifyKey, queryObserver.needsRefresh)
                }
            }
        } else if (observer is UniqueObserver<*>) {
            if (dao.pkColumns.isEmpty()) {
                throw IllegalArgumentException("Not support add _QueryObserver if pk is empty !")
            } else {
                val uniqueObserver = observer as UniqueObserver<T>
                val chain = uniqueObserver.getCache()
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
                uniqueFlow(chain, uniqueObserver.instanceId)
                val dataEvent = UniqueObserver.DataEvent(null)
                // Same forced first run as for list observers, but delivery happens only while the
                // observer is active.
                dispatchUniqueObserver(dataEvent, uniqueObserver) { flow ->
                    flow.put(forceKey, true)
                    flow.put(notifyKey, uniqueObserver.isActive)
                }
            }
        } else if (observer is CountObserver) {
            // No primary-key check here, since the count diff compares plain numbers.
            val countObserver = observer
            val chain = countObserver.getCache()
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
        // Iterating over a copy lets observers be added or removed during delivery without
        // disturbing this loop; observers of other kinds are skipped.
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
        // The observer's own flow takes the event; notifyObserver in ObservableValue registers
        // the flow with the observer and drops it again on cancel.
        observer.run(data) { flow ->
            observer.addFlow(flow)
            flow.setCancelListener {
                observer.clearFlow(flow)
            }
        }
    }

    private fun dispatchQueryObserver(
        data: Event,
        observer: QueryObserver<T>,
        flowInit: ((ChainData) -> Unit)? = null
    ) {
        // The event goes to the observer through setBuilder before its chain reruns.
        observer.setBuilder(data)
        runQuery(observer.query, observer, flowInit)
    }

    private fun dispatchUniqueObserver(
        data: Event,
        observer: UniqueObserver<T>,
        flowInit: ((ChainData) -> Unit)? = null
    ) {
        observer.setBuilder(data)
        runQuery(observer.getCache(), observer, flowInit)
    }

    private fun dispatchCountObserver(
        data: Event,
        observer: CountObserver,
        flowInit: ((ChainData) -> Unit)? = null
    ) {
        // The event itself is not used; every event reruns the count query.
        runQuery(observer.getCache(), observer, flowInit)
    }

    private fun runQuery(chain: Chain<Any?, *>, observer: FlowObserver<Event, *>, flowInit: ((ChainData) -> Unit)?) {
        // Each run starts from a null input. The init callback ties the flow to the observer, so
        // that cancelling clears it, and stores the observer under observerKey for the diff stage.
        // flowInit then adds the flags. Dispatch runs pass no flowInit, so the stages fall back to
        // not forced and notified.
        chain.run(null) { flow ->
            observer.addFlow(flow)
            flow.setCancelListener {
                observer.clearFlow(flow)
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
        val newMap = HashMap<Any, T>()
        for (entity in newList) {
            newMap[dao.getPrimaryKey(entity)!!] = entity
        }
        // Matched keys are removed from oldMap below, so whatever is left at the end are the
        // removed entities.
        val oldMap = HashMap<Any, T>()
        for (entity in observer.entities) {
            oldMap[dao.getPrimaryKey(entity)!!] = entity
        }
        val added = ArrayList<T>()
        val common = ArrayList<T>()
        val removed = ArrayList<T>()
        val changed = ArrayList<T>()
        // Example: old keys 1,2,3, new keys 2,3,4 and a pending UpdateEvent for key 3 give added
        // [4], common [2,3], removed [1] and changed [3].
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
                if (event is DaoObserver.UpdateEvent) {
                    val items = event.data as List<T>
                    for (item in items) {
                        val key = dao.getPrimaryKey(item)!!
                        val entity = comMap[key]
                        if (entity != null) {
                            changed.add(entity)
                            // Removing the key counts each entity at most once, even when several
                            // events name it.
                            comMap.remove(key)
                        }
                    }
                } else if (event is DaoObserver.InsertEvent) {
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
                    // Delete events carry primary keys, not entities, so the keys are looked up
                    // directly.
                    val keys = event.data as List<Any>
                    for (key in keys) {
                        val entity = comMap[key]
                        if (entity != null) {
                            changed.add(entity)
                            comMap.remove(key)
                        }
                    }
                } else if (event is DaoObserver.ClearEvent) {
                    // A clear marks every kept entity not yet counted as changed.
                    val remaining = comMap.values
                    for (entity in remaining) {
                        changed.add(entity)
                    }
                    comMap.clear()
                }
            }
        }
        // The result is null only when nothing was added, changed or removed and the run is not
        // forced.
        if (!force && added.isEmpty() && changed.isEmpty() && removed.isEmpty()) {
            return null
        }
        // The new list becomes the baseline for the next diff; this also happens on forced runs.
        observer.replaceEntities(newList)
        return QueryObserver.QueryChangeEvent(added, changed, removed)
    }

    private fun diffUniqueResult(
        newValue: T?,
        observer: UniqueObserver<T>,
        events: List<Event>,
        force: Boolean
    ): Event? {
        // A value that differs by equals, including null against non-null, emits at once. Equal
        // values emit only if a pending event names the same primary key, any ClearEvent is
        // pending, or the run is forced.
        val oldValue = observer.value
        if (oldValue != newValue) {
            return UniqueObserver.DataEvent(newValue)
        }
        // When both values are null there is no key to match, so only the force flag can still
        // produce an event.
        if (!(oldValue == null || newValue == null)) {
            val key = dao.getPrimaryKey(newValue)!!
            for (event in events) {
                if (event is DaoObserver.UpdateEvent) {
                    val items = event.data as List<T>
                    for (item in items) {
                        val itemKey = dao.getPrimaryKey(item)!!
                        if (key == itemKey) {
                            return UniqueObserver.DataEvent(newValue)
                        }
                    }
                } else if (event is DaoObserver.InsertEvent) {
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
        // Example: stored count 5 and new count 5 without force gives null; a forced run or a new
        // count of 6 gives CountEvent.
        if (!force && observer.count == count) {
            return null
        }
        return CountObserver.CountEvent(count)
    }

    private fun queryListFlow(chain: Chain<Any?, List<T>>, syncCode: Int): Chain<Any?, List<T>> {
        return chain.then(
            Chain<List<T>, Event> { flow, newList ->
                val observer = flow.get<Any>(observerKey) as QueryObserver<T>
                // The events are drained here, so the diff below sees exactly the events of this
                // run.
                val events = observer.drainEvents()
                val force = flow.get<Boolean>(forceKey) ?: false
                // Flags missing from the flow data, as on dispatch runs, mean not forced and
                // notified.
                val notify = flow.get<Boolean>(notifyKey) ?: true
                val result = diffQueryResult(newList, observer, events, force)
                // The observer is called only when something changed or was forced, and only if
                // notify allows it.
                if (result != null && notify) {
                    observer.run(result, null)
                }
                // When nothing changed the stage still yields an empty QueryChangeEvent, so its
                // output is never null.
                result ?: QueryObserver.QueryChangeEvent(ArrayList<T>(), ArrayList<T>(), ArrayList<T>())
            }.configure { builder ->
                builder.setMsgCode(syncCode)
                // Message code from the observer's queryKey and a concurrency cap of one. Each run
                // drains the observer's events and replaces its entities, state shared by every
                // run of this chain.
                builder.setMaxConcurrency(1)
            }.onMain()
        )
    }

    private fun uniqueFlow(chain: Chain<Any?, T?>, syncCode: Int): Chain<Any?, T?> {
        return chain.then(
            Chain<T?, Event> { flow, value ->
                val observer = flow.get<Any>(observerKey) as UniqueObserver<T>
                // Drained here, so each pending event is weighed by exactly one run.
                val events = observer.drainEvents()
                val force = flow.get<Boolean>(forceKey) ?: false
                val notify = flow.get<Boolean>(notifyKey) ?: true
                val result = diffUniqueResult(value, observer, events, force)
                if (result != null && notify) {
                    observer.run(result, null)
                }
                // An unchanged value still yields a DataEvent carrying it.
                result ?: UniqueObserver.DataEvent(value)
            }.configure { builder ->
                builder.setMsgCode(syncCode)
                builder.setMaxConcurrency(1)
            }.onMain()
        )
    }

    private fun countFlow(chain: Chain<Any?, Long>): Chain<Any?, Long> {
        // Unlike the list and single-value stages, this one sets no message code or concurrency
        // cap and no onMain.
        return chain.then(Chain<Long, Event> { flow, count ->
            val force = flow.get<Boolean>(forceKey) ?: false
            val observer = flow.get<Any>(observerKey) as CountObserver
            val notify = flow.get<Boolean>(notifyKey) ?: true
            val result = diffCountResult(count, observer, force)
            if (result != null && notify) {
                observer.run(result, null)
            }
            // With nothing to deliver, the stage still yields the current count as an event.
            result ?: CountObserver.CountEvent(count)
        })
    }
}
