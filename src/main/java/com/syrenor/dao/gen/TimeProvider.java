/*
 * Boxes long timestamps into Long; nowIfZero replaces a zero value with System.nanoTime().
 */
package com.syrenor.dao.gen;

public final class TimeProvider {
    public Long asLong(long timestamp) {
        return timestamp;
    }

    public Long nowIfZero(long value) {
        long timestamp = value;
        if (timestamp == 0L) {
            timestamp = System.nanoTime();
        }
        return timestamp;
    }
}
