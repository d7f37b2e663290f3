/*
 * ImageRequest subclass whose constructor passes a null Builder to ImageRequest.
 */
package com.sysatro.cache;

public final class EmptyRequest extends ImageRequest {
    protected EmptyRequest() {
        super(null);
    }
}
