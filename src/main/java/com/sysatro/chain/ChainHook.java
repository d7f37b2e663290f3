/*
 * Implemented by steps that copy their settings onto another chain.
 */
package com.sysatro.chain;

public interface ChainHook {
    void attachTo(Chain<?,?> c);
}
