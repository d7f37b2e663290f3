/*
 * Delivers a single value of type T from an event flow to a subclass through notifyValue. It uses
 * the same hand-off as the count observer: createFlow puts this observer into each new handle
 * under a class-wide key, and the handler removes it and, for a DataEvent, stores the payload as
 * the current value before notifying. Separately, the class keeps a locked queue of events:
 * setBuilder appends to it, and drainEvents returns a copy and empties it. Subclasses supply
 * notifyValue and createCache, which getCache calls on first use.
 */
package com.sysatro.dao;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import com.sysatro.busy.ScheduledTask;
import com.sysatro.dao.DaoEvents.Event;
import com.sysatro.chain.Chain;
import com.sysatro.chain.ChainData;
import com.sysatro.chain.ChainHandle;
import com.sysatro.observe.FlowObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class UniqueObserver<T> extends FlowObserver<Event, Unit> {


    public static final Companion companion = new Companion();
    /**
     * Drawn once per class at load and shared by all instances, so the handler can locate the
     * observer in any handle.
     */
    private static final int observerKey = Chain.Companion.nextId();
    /**
     * A per-instance id taken from ScheduledTask's id sequence when the object is built, and
     * exposed by getInstanceId.
     */
    private final int instanceId = ScheduledTask.COMPANION.nextId();

    public static final int getObserverKey() {
        return observerKey;
    }

    /**
     * Guarded by its own monitor; setBuilder and drainEvents both lock this list before touching
     * it.
     */
    private final ArrayList<Event> events = new ArrayList();
    private Chain<Object, T> cache;
    private boolean active = true;

    /**
     * Remains null until the first DataEvent is delivered.
     */
    private T value;

    public static final class Companion {
        private Companion() {
        }

    }

    public abstract void notifyValue(T value);


    public abstract Chain<Object, T> createCache();

    public final int getInstanceId() {
        return this.instanceId;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setBuilder(Event event) {
        Intrinsics.checkNotNullParameter(event, "event");
        synchronized (events) {
            this.events.add(event);
        }
    }

    public UniqueObserver() {
        // Created inside the super(...) call, so it has no reference to this observer and relies
        // on the handle entry that createFlow adds.
        super(new Function2<ChainHandle<Unit>, Event, Unit>() {


            @Override
            public Unit invoke(ChainHandle<Unit> flow, Event event) {
                apply(flow, event);
                return Unit.INSTANCE;
            }

            // Passes the data to the observer that was stored in the flow under observerKey
            public final void apply(ChainHandle<Unit> flow, Event event) {
                Intrinsics.checkNotNullParameter(flow, "flow");
                Intrinsics.checkNotNullParameter(event, "param");
                // Anything other than a UniqueObserver, including null, leaves unique null, and
                // the event is dropped without error.
                Object remove = flow.remove(getObserverKey());

                boolean matchesClass = remove instanceof UniqueObserver;
                UniqueObserver unique = (UniqueObserver) null;
                if (matchesClass) {
                    unique = (UniqueObserver) remove;
                }
                // Because of the raw type, the DataEvent payload is stored as T without any
                // runtime type check.
                UniqueObserver uniqueObserver = (UniqueObserver) (unique);
                if (uniqueObserver != null) {
                    if (event instanceof DataEvent) {
                        uniqueObserver.setValue(((DataEvent) event).getData());
                        // notifyValue receives the value that setValue has just stored, so
                        // getValue and the argument agree.
                        uniqueObserver.notifyValue(uniqueObserver.getValue());
                    } else {
                        // A matched observer accepts only DataEvent; any other event type throws
                        // IllegalArgumentException.
                        throw new IllegalArgumentException("_UniqueObserver error type=" + event);
                    }
                }
            }


        });
    }

    // Returns the queued events and empties the queue
    public final List<Event> drainEvents() {
        List result;
        synchronized (events) {
            // The copy and the clear happen under one lock, so an event added by setBuilder falls
            // into exactly one drain. For example, a queue of [a, b] returns [a, b] and is left
            // empty, and an empty queue returns an empty list.
            List<Event> snapshot = (List) (new ArrayList<Event>((Collection) events));
            events.clear();
            result = (List) snapshot;
        }

        return result;
    }

    /**
     * The payload may be any object, including null, since the constructor does not check it.
     */
    public static final class DataEvent extends Event {
        private final Object data;

        public final Object getData() {
            return this.data;
        }

        public DataEvent(Object data) {
            this.data = data;
        }
    }

    @Override
    protected ChainHandle<Unit> createFlow(ChainData data) {
        Intrinsics.checkNotNullParameter(data, "data");
        ChainHandle<Unit> handle = super.createFlow(data);
        // Without this entry the handler finds no observer, and neither setValue nor notifyValue
        // runs.
        handle.put(observerKey, this);
        return handle;
    }

    /**
     * Calls createCache only while the field is null, then keeps returning that chain.
     */
    public final Chain<Object, T> getCache() {
        Chain<Object, T> chain = cache;
        if (chain == null) {
            chain = createCache();
            cache = chain;
        }
        return chain;
    }

    public final T getValue() {
        return value;
    }

    public final void setValue(T value) {
        this.value = value;
    }
}
