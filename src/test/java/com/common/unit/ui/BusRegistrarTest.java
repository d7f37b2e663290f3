/*
 * Registers a listener whose @Subscribe method takes a String, posts through BusRegistrar,
 * EventBus and EventHelper, and counts what arrives.
 */
package com.common.unit.ui;

import static org.junit.Assert.assertEquals;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BusRegistrarTest {
    public static class Listener {
        final List<String> got = new ArrayList<>();

        @Subscribe
        public void onText(String text) {
            got.add(text);
        }
    }

    @Test
    public void registeredSubscriberGetsEachPostOnceUntilUnregistered() {
        Listener listener = new Listener();
        BusRegistrar.register(listener);
        // Registering the same object twice must not double delivery: two posts, two entries.
        BusRegistrar.register(listener);
        BusRegistrar.post("one");
        EventBus.post("two");
        BusRegistrar.unregister(listener);
        // Unregistering twice must not throw, and "three", posted after it, must not arrive.
        BusRegistrar.unregister(listener);
        EventHelper.post("three");
        assertEquals(2, listener.got.size());
        assertEquals("two", listener.got.get(1));
    }
}
