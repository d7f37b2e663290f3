// Stand-in for the WebView SDK's com.tx.webkit.WebResourceRequest (mirrors android.webkit.WebResourceRequest).
package com.tx.webkit;

import android.net.Uri;

import java.util.Map;

public interface WebResourceRequest {
    Uri getUrl();

    boolean isForMainFrame();

    boolean isRedirect();

    boolean hasGesture();

    String getMethod();

    Map<String, String> getRequestHeaders();
}
