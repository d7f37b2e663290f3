/*
 * Supplies a ResultCallback through a lazily created, process-wide singleton; the callback it
 * hands out forwards requests to ServerApi.
 */
package com.calmeto.main.provider;

import com.common.unit.ResourceProvider;
import com.common.unit.ResultCallback;

public class DispatcherProvider implements ResourceProvider {
    private static DispatcherProvider instance;
    private ResultCallback dispatcher;

    /**
     * The inner null check under the lock stops two threads that both passed the outer check from
     * each creating an instance.
     */
    public static DispatcherProvider getInstance() {
        if (instance == null) {
            synchronized (DispatcherProvider.class) {
                if (instance == null) {
                    instance = new DispatcherProvider();
                }
            }
        }
        return instance;
    }

    @Override
    public ResultCallback getResource() {
        // Without a stored dispatcher, a new forwarder is built through createDispatcher and not
        // kept.
        if (dispatcher != null) return dispatcher;
        return createDispatcher();
    }

    public RequestForwarder createDispatcher() {
        return new RequestForwarder();
    }
}
