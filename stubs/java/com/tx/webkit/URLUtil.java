// Stand-in for the WebView SDK's com.tx.webkit.URLUtil; hands on to android.webkit.URLUtil.
package com.tx.webkit;

public final class URLUtil {
    private URLUtil() {
    }

    public static boolean isDataUrl(String url) {
        return android.webkit.URLUtil.isDataUrl(url);
    }

    public static boolean isNetworkUrl(String url) {
        return android.webkit.URLUtil.isNetworkUrl(url);
    }

    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        return android.webkit.URLUtil.guessFileName(url, contentDisposition, mimeType);
    }
}
