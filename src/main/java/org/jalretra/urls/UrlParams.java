/*
 * Pulls a single query-string value out of a URL string. extractQuery isolates the text after '?',
 * and getQueryParam splits it on '&' and '=' into a map before looking up the requested key. It
 * returns "" whenever the URL, key or value is absent.
 */
package org.jalretra.urls;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class UrlParams {

    /**
     * Returns null when the trimmed URL has no text after a '?', e.g. for "a.com/x" or "a.com/x?".
     */
    private static String extractQuery(String url) {
        url = url.trim();
        String[] urlWithoutQuery = url.split("[?]");
        String query = null;

        if (url.length() > 1 && urlWithoutQuery.length > 1) {
            for (int i = 1; i < urlWithoutQuery.length; i++) {
                query = urlWithoutQuery[i];
            }
        }

        return query;
    }

    public static String getQueryParam(String url, String param) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(param)) {
            return "";
        }

        Map<String, String> httpParams = new HashMap<>();
        final String query = extractQuery(url);

        if (query == null) {
            return "";
        }

        String returnValue = "";
        String[] mParameters = query.split("[&]");

        for (String parameter : mParameters) {

            String[] parameterKeyValue = parameter.split("[=]");

            if (parameterKeyValue.length > 1) {
                // Only the text between the first and second '=' is kept, so "a=b=c" maps a to
                // "b". A repeated key keeps its last value.
                httpParams.put(parameterKeyValue[0], parameterKeyValue[1]);
            } else {
                if (parameterKeyValue[0] != "") {
                    httpParams.put(parameterKeyValue[0], "");
                }
            }
        }

        for (Map.Entry<String, String> parameter : httpParams.entrySet()) {

            if (param.equals(parameter.getKey())) {
                returnValue = parameter.getValue();
                break;
            }
        }

        return returnValue;
    }
}
