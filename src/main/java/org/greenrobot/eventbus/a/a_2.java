package org.greenrobot.eventbus.a;

import org.greenrobot.eventbus.o;

/**
 * cms() returns another a_2, so instances can link into a chain.
 */
public interface a_2 {
    Class<?> cmq();
    o[] cmr();
    a_2 cms();
}
