// Stand-in for the WebView SDK's com.tx.webkit.SslErrorHandler; hands on to android.webkit.SslErrorHandler.
package com.tx.webkit;

public class SslErrorHandler {
    private final android.webkit.SslErrorHandler sys;

    SslErrorHandler(android.webkit.SslErrorHandler sys) {
        this.sys = sys;
    }

    public void proceed() {
        if (sys != null) sys.proceed();
    }

    public void cancel() {
        if (sys != null) sys.cancel();
    }
}
