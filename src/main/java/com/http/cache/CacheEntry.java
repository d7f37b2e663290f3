package com.http.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A cached HTTP response: its body, its headers and when it was stored.
 */
public class CacheEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public final byte[] body;
    public final Map<String, String> headers;
    public final long storedAt;

    public CacheEntry(byte[] body, Map<String, String> headers, long storedAt) {
        this.body = body;
        this.headers = headers != null ? new HashMap<>(headers) : new HashMap<String, String>();
        this.storedAt = storedAt;
    }
}
