/*
 * Receives a count from an event flow and hands it to a subclass through updateCount. createFlow
 * stores this observer in each new flow handle under a class-wide key. When an event arrives, the
 * handler removes that entry, and if the entry is a CountObserver and the event is a CountEvent,
 * it records the count before calling updateCount. Subclasses also supply createCache, which
 * getCache calls on first use and then reuses.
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

public abstract class CountObserver extends FlowObserver<Event, Unit> {

    public static final Companion companion = new Companion();
    /**
     * Drawn once, when the class loads, and shared by every instance, so the shared handler can
     * find whichever observer a handle carries.
     */
    private static final int observerKey = Chain.Companion.nextId();
    private final int instanceId = ScheduledTask.COMPANION.nextId();
    private boolean active = true;

    public static final int getObserverKey() {
        return observerKey;
    }

    /**
     * Holds the last count delivered by a CountEvent; it stays 0 until the first such event.
     */
    private long count;

    private Chain<Object, Long> cache;

    public CountObserver() {
        // The handler is built inside the super(...) call, where Java allows no reference to this
        // observer. It therefore reaches the observer only through the entry that createFlow puts
        // into the handle.
        super(new Function2<ChainHandle<Unit>, Event, Unit>() {

            @Override
            public Unit invoke(ChainHandle<Unit> flow, Event event) {
                apply(flow, event);
                return Unit.INSTANCE;
            }

            // Passes the count to the observer that was stored in the flow under observerKey
            public final void apply(ChainHandle<Unit> flow, Event event) {
                Intrinsics.checkNotNullParameter(flow, "flow");
                Intrinsics.checkNotNullParameter(event, "param");
                // The observer is taken out of the handle rather than read. A null or
                // non-CountObserver result leaves countObserver null, and the event is skipped
                // without error.
                Object remove = flow.remove(observerKey);

                boolean matchesClass = remove instanceof CountObserver;
                CountObserver countObserver = (CountObserver) null;
                if (matchesClass) {
                    countObserver = (CountObserver) remove;
                }

                if (countObserver != null) {
                    // Once an observer is found, only a CountEvent is accepted; any other event
                    // type throws IllegalArgumentException out of the handler.
                    if (event instanceof CountEvent) {
                        // setCount runs before updateCount, so getCount already returns the new
                        // value inside the subclass callback.
                        countObserver.setCount(((CountEvent) event).getCount());
                        countObserver.updateCount(((CountEvent) event).getCount());
                    } else {
                        throw new IllegalArgumentException("_CountObserver error type=" + event);
                    }
                }
            }


        });
    }

    public final void setCount(long count) {
        this.count = count;
    }

    public final long getCount() {
        return count;
    }

    public final boolean isActive() {
        return active;
    }

    @Override
    protected ChainHandle<Unit> createFlow(ChainData data) {
        Intrinsics.checkNotNullParameter(data, "data");
        ChainHandle<Unit> handle = super.createFlow(data);
        // This entry is the only link from the flow back to this observer. Without it, the handler
        // finds nothing and no count is ever delivered.
        handle.put(observerKey, this);
        return handle;
    }

    public abstract Chain<Object, Long> createCache();

    /**
     * Calls createCache only while the field is null, then returns the same chain on every later
     * call.
     */
    public final Chain<Object, Long> getCache() {
        Chain<Object, Long> chain = cache;
        if (chain == null) {
            chain = createCache();
            cache = chain;
        }
        return chain;
    }

    public abstract void updateCount(long count);

    public static final class Companion {
        private Companion() {
        }

    }

    /**
     * Carries the count that the handler copies into the observer before calling updateCount.
     */
    public static final class CountEvent extends Event {
        private final long count;

        public CountEvent(long count) {
            this.count = count;
        }

        public final long getCount() {
            return this.count;
        }
    }
}
