/*
 * Holds the per-run state that a chain execution shares among its steps: stop and cancel flags, a
 * keyed value store, steps registered for later insertion, and the ids of scheduled tasks to
 * cancel along with the run. Cancellation goes from here to the pending task ids through
 * BusyManager, then to child runs, then to the cancel listener, which fires at most once. The
 * pending-id list also serves as the lock for the cancel flag, and the store map is its own lock.
 */
package com.sysatro.chain;

import android.util.Log;
import android.util.SparseArray;

import com.sysatro.busy.BusyManager;
import com.sysatro.busy.ScheduledTask;
import com.sysatro.cache.ImageLoader;
import com.sysatro.lifecycle.StateTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ChainData {
    /**
     * Store key under which addStackTrace keeps its list of captured traces, drawn from Chain's id
     * sequence like defaultId.
     */
    private final int stackKey = Chain.Companion.nextId();
    private boolean finished;
    private ScheduledTask request;
    private boolean notified;
    private final int defaultId = Chain.Companion.nextId();
    private boolean stopped;
    /**
     * Steps registered through a handle, grouped by the id of the chain they must be linked in
     * front of.
     */
    private SparseArray<ArrayList<Chain<?, ?>>> steps = new SparseArray<>();
    /**
     * Scheduled task ids to cancel through BusyManager when this run is canceled; also the lock
     * guarding the canceled flag.
     */
    private final ArrayList<Integer> pendingIds = new ArrayList<>();
    private boolean canceled;
    private StateTracker options;
    private Function0<Integer> idSupplier;
    private HashMap<Integer, Object> store;
    private Function1<? super Boolean, Unit> cancelListener;
    private Object value;
    private final SparseArray<ChainData> children;

    {
        children = new SparseArray<>();
    }

    public final boolean isFinished() {
        return finished;
    }

    public final ScheduledTask getRequest() {
        return request;
    }

    public final void setRequest(ScheduledTask request) {
        this.request = request;
    }

    public final int getDefaultId() {
        return defaultId;
    }

    public final Object getValue() {
        return value;
    }

    public final void setValue(Object value) {
        this.value = value;
    }

    public final boolean isStopped() {
        return stopped;
    }

    public final void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public final SparseArray<ArrayList<Chain<?, ?>>> getSteps() {
        return steps;
    }

    public final Function1<Boolean, Unit> getCancelListener() {
        return (Function1<Boolean, Unit>)cancelListener;
    }

    public final void setCancelListener(Function1<? super Boolean,Unit> listener) {
        this.cancelListener = listener;
    }

    public final boolean isCanceled() {
        return canceled;
    }

    /**
     * The flag is checked again under the lock so only one caller proceeds. The ids are copied and
     * cleared inside the lock but canceled outside it; then each child run is canceled and
     * dropped, and finally the listener is told.
     */
    public final void cancel() {
        if(canceled) return;
        ArrayList<Integer> s = null;
        synchronized(pendingIds) {
            if(canceled) return;
            canceled = true;
            if(!pendingIds.isEmpty()) {
                s = new ArrayList<Integer>(pendingIds);
            }
            pendingIds.clear();
        }
        if(s != null) for(int i : s) {
            BusyManager.INSTANCE.cancel(i);
        }
        synchronized(children) {
            int n = children.size();
            for(int i = 0; i < n; i++) {
                ChainData nd = children.valueAt(i);
                nd.cancel();
            }
            children.clear();
        }
        notifyCancel();
    }

    public final Function0<Integer> getIdSupplier() {
        return idSupplier;
    }

    public final void setIdSupplier(Function0<Integer> supplier) {
        this.idSupplier = supplier;
    }

    /**
     * Runs the listener at most once, passing true after cancel and false when called on a run
     * that was not canceled.
     */
    public final void notifyCancel() {
        if(notified) return;
        notified = true;
        Function1<? super Boolean, Unit> listener = cancelListener;
        if(listener != null) {
            listener.invoke(isCanceled());
        }
    }

    /**
     * Duplicate ids are ignored, and an id added after cancellation is canceled right away instead
     * of being stored.
     */
    public final void addCancelId(int i) {
        boolean canceled;
        synchronized(pendingIds) {
            if(!this.canceled && !pendingIds.contains(i)) {
                pendingIds.add(i);
            }
            canceled = this.canceled;
        }
        if(canceled) {
            BusyManager.INSTANCE.cancel(i);
        }
    }

    public final void removeCancelId(int i) {
        synchronized(pendingIds) {
            // The cast selects remove(Object); with a plain int, remove would treat the value as a
            // list index.
            pendingIds.remove((Integer)i);
        }
    }

    public final StateTracker getOptions() {
        return options;
    }

    public final void setOptions(StateTracker options) {
        this.options = options;
    }

    /**
     * Created lazily on first put, with a recheck under the lock so two threads cannot install
     * different maps.
     */
    private HashMap<Integer, Object> getStore() {
        HashMap<Integer, Object> store = this.store;
        if(store == null) {
            synchronized(this) {
                if(this.store == null) {
                    this.store = new HashMap<Integer, Object>();
                }
                store = this.store;
            }
            if(store == null) {
                Intrinsics.throwNpe();
            }
        }
        return store;
    }

    public final <V> void put(int key, V value) {
        HashMap<Integer,Object> store = getStore();
        synchronized(store) {
            store.put(key, value);
        }
    }

    /**
     * Returns null when nothing was ever put or the key is absent; the instanceof test only
     * filters null, and the cast is unchecked, so a wrong V fails at the caller.
     */
    public final <V> V get(int key) {
        V item = null;
        HashMap<Integer,Object> store = this.store;
        if(store != null) {
            synchronized(store) {
                Object o = store.get(key);
                if(o instanceof Object) {
                    item = (V)o;
                }
            }
        }
        return item;
    }

    public final Object remove(int key) {
        Object o = null;
        HashMap<Integer,Object> store = this.store;
        if(store != null) {
            synchronized(store) {
                o = store.remove(key);
            }
        }
        return o;
    }

    /**
     * Example: steps [A, B] registered under the id of chain C give B.next = C and A.next = B, and
     * A is returned; the entry is then removed so those steps are inserted only once. A null chain
     * uses defaultId.
     */
    public final Chain<?,?> runSteps(Chain<?,?> chain) {
        int id = chain != null ? chain.getId() : defaultId;
        ArrayList<Chain<?, ?>> action = steps.get(id);
        action = ((action != null && action.size() > 0) ? action : null);
        if(action != null && !action.isEmpty()) {
            // links the registered steps in front of the given chain, last to first
            ListIterator<Chain<?, ?>> i = action.listIterator(action.size());
            while(i.hasPrevious()) {
                Chain<?, ?> c = i.previous();
                c.setNext(chain);
                chain = c;
            }
            steps.remove(id);
            chain = action.get(0);
        }
        return chain;
    }

    /**
     * Only when ImageLoader reports debug mode does this record the current call stack into the
     * stack list.
     */
    public final void logCallStack() {
        if(ImageLoader.INSTANCE.isDebug()) {
            String stack = Log.getStackTraceString(new Throwable());
            Intrinsics.checkExpressionValueIsNotNull(stack, "Log.getStackTraceString(Throwable())");
            addStackTrace(stack);
        }
    }

    public final void addStackTrace(String stack) {
        Intrinsics.checkParameterIsNotNull(stack, "stack");
        // The list is created on the first call and kept in the store under stackKey.
        ArrayList<String> stacks = (ArrayList<String>)get(stackKey);
        if(stacks == null) {
            stacks = new ArrayList<>();
            put(stackKey, stacks);
        }
        stacks.add(stack);
    }
}
