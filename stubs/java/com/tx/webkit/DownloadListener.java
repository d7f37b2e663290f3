// Stand-in for the WebView SDK's com.tx.webkit.DownloadListener (mirrors android.webkit.DownloadListener).
package com.tx.webkit;

public interface DownloadListener {
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
