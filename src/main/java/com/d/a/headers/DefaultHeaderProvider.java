/*
 * Supplies no extra request headers: each call returns a new, empty, mutable HashMap, whatever the
 * URL.
 */
package com.d.a.headers;

import java.util.HashMap;
import java.util.Map;

public class DefaultHeaderProvider implements HeaderProvider {
    @Override
    public Map<String, String> headersFor(String url) {
        return new HashMap<String, String>();
    }
}
