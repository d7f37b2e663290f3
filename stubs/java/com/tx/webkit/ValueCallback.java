// Stand-in for the WebView SDK's com.tx.webkit.ValueCallback (mirrors android.webkit.ValueCallback).
package com.tx.webkit;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
