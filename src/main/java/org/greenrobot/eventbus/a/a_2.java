package org.greenrobot.eventbus.a;

import org.greenrobot.eventbus.SubscriberMethod;

/**
 * cms() returns another a_2, so instances can link into a chain.
 */
public interface a_2 {
    Class<?> cmq();
    SubscriberMethod[] cmr();
    a_2 cms();
}
