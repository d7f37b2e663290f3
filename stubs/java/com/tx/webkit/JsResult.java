// Stand-in for the WebView SDK's com.tx.webkit.JsResult; hands on to android.webkit.JsResult.
package com.tx.webkit;

public class JsResult {
    final android.webkit.JsResult sys;

    JsResult(android.webkit.JsResult sys) {
        this.sys = sys;
    }

    public final void cancel() {
        if (sys != null) sys.cancel();
    }

    public final void confirm() {
        if (sys != null) sys.confirm();
    }
}
