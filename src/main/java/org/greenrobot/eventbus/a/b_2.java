package org.greenrobot.eventbus.a;

/**
 * A single lookup from a Class to an a_2.
 */
public interface b_2 {
    a_2 bc(Class<?> clss);
}
