/*
 * Contract that maps a request URL to a map of header names and values.
 */
package com.d.a.headers;

import java.util.Map;

public interface HeaderProvider {
    Map<String, String> headersFor(String url);
}
