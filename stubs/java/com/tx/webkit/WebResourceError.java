// Stand-in for the WebView SDK's com.tx.webkit.WebResourceError; hands on to android.webkit.WebResourceError.
package com.tx.webkit;

public class WebResourceError {
    private final android.webkit.WebResourceError sys;

    WebResourceError(android.webkit.WebResourceError sys) {
        this.sys = sys;
    }

    public int getErrorCode() {
        return sys.getErrorCode();
    }

    public CharSequence getDescription() {
        return sys.getDescription();
    }
}
