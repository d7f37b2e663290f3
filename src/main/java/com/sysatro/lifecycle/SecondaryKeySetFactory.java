/*
 * Creates an empty HashSet, stores it in LifecycleTracker's shared SparseArray under the fragment
 * hash it was given and returns it; track builds one, under mLock, when that key has no set.
 */
package com.sysatro.lifecycle;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.HashSet;

final class SecondaryKeySetFactory extends Lambda implements Function0 {
    final int key;

    public final HashSet<StateTracker> createSet() {
        HashSet<StateTracker> set = new HashSet<>();
        LifecycleTracker.getLifecycleSets(LifecycleTracker.INSTANCE).put(key, set);
        return set;
    }

    @Override
    public Object invoke() {
        return this.createSet();
    }

    SecondaryKeySetFactory(int key) {
        super(0);
        this.key = key;
    }
}
