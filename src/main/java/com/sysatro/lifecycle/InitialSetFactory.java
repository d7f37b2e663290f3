/*
 * Creates an empty HashSet, stores it in LifecycleTracker's shared SparseArray under key 0 and
 * returns it; track calls it while holding mLock when trackers with no activity or fragment hash
 * have no set yet.
 */
package com.sysatro.lifecycle;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.HashSet;

final class InitialSetFactory extends Lambda implements Function0 {
    public static final InitialSetFactory INSTANCE = new InitialSetFactory();

    public final HashSet<StateTracker> createSet() {
        HashSet<StateTracker> set = new HashSet<>();
        LifecycleTracker.getLifecycleSets(LifecycleTracker.INSTANCE).put(0, set);
        return set;
    }

    @Override
    public Object invoke() {
        return this.createSet();
    }

    InitialSetFactory() {
        super(0);
    }
}
