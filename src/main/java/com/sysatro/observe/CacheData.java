/*
 * Wraps one value, which may be null, and compares by that value. A null CacheData therefore means
 * "nothing cached", which is distinct from a cached null. Two wrappers of equal data are equal,
 * and a null payload hashes to 0.
 */
package com.sysatro.observe;

import kotlin.jvm.internal.Intrinsics;

public final class CacheData<T> {
    private final T data;

    public CacheData(T data) {
        this.data = data;
    }

    public final T getData() {
        return this.data;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof CacheData) {
                CacheData that = (CacheData)other;
                if (Intrinsics.areEqual(this.data, that.data)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        Object value = this.data;
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "CacheData(data=" + this.data + ")";
    }
}
