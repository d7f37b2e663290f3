package com.common.unit.ui;

import org.greenrobot.eventbus.EventBus;

/**
 * Registration and posting on the default EventBus. Registering twice, or unregistering an object
 * that is not registered, is ignored.
 */
public class BusRegistrar {
    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
