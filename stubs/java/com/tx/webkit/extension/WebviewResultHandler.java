// Stand-in for the WebView SDK's com.tx.webkit.extension.WebviewResultHandler: the page waits for confirm or cancel.
package com.tx.webkit.extension;

public interface WebviewResultHandler {
    void confirm();

    void cancel();
}
