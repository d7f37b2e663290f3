/*
 * Supplies a ResultCallback; getResultCallback is simply an alias for getResource.
 */
package com.common.unit;

public interface ResourceProvider {
    ResultCallback getResource();

    default ResultCallback getResultCallback() {
        return getResource();
    }
}
