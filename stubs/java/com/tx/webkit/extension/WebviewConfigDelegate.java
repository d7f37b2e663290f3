// Stand-in for the WebView SDK's com.tx.webkit.extension.WebviewConfigDelegate: the app's answers to the SDK's
// configuration questions.
package com.tx.webkit.extension;

public abstract class WebviewConfigDelegate {
    public boolean isCustomPasswordManager() {
        return false;
    }

    public boolean isMultiProcessEnabled() {
        return false;
    }
}
