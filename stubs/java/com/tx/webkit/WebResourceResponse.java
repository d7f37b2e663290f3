// Stand-in for the WebView SDK's com.tx.webkit.WebResourceResponse; hands on to android.webkit.WebResourceResponse.
package com.tx.webkit;

import java.io.InputStream;
import java.util.Map;

public class WebResourceResponse {
    final android.webkit.WebResourceResponse sys;

    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        sys = new android.webkit.WebResourceResponse(mimeType, encoding, data);
    }

    public WebResourceResponse(String mimeType, String encoding, int statusCode, String reasonPhrase,
                               Map<String, String> responseHeaders, InputStream data) {
        sys = new android.webkit.WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase, responseHeaders, data);
    }

    public String getMimeType() {
        return sys.getMimeType();
    }

    public String getEncoding() {
        return sys.getEncoding();
    }

    public InputStream getData() {
        return sys.getData();
    }

    public int getStatusCode() {
        return sys.getStatusCode();
    }

    public Map<String, String> getResponseHeaders() {
        return sys.getResponseHeaders();
    }
}
