/*
 * Declares a boolean check on an int, canAccept, and a void method, onAccepted, that also takes an
 * int.
 */
package com.sysatro.busy;

public interface StageListener {
    boolean canAccept(int n);

    void onAccepted(int n);
}
