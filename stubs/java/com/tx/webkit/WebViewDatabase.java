// Stand-in for the WebView SDK's com.tx.webkit.WebViewDatabase; hands on to android.webkit.WebViewDatabase.
package com.tx.webkit;

import android.content.Context;

public class WebViewDatabase {
    private static WebViewDatabase instance;
    private final android.webkit.WebViewDatabase sys;

    private WebViewDatabase(Context context) {
        sys = android.webkit.WebViewDatabase.getInstance(context);
    }

    public static synchronized WebViewDatabase getInstance(Context context) {
        if (instance == null) instance = new WebViewDatabase(context);
        return instance;
    }

    /** The system WebView keeps no form passwords since API 18: nothing to clear. */
    public void clearUsernamePassword() {
    }

    public void clearHttpAuthUsernamePassword() {
        sys.clearHttpAuthUsernamePassword();
    }

    @SuppressWarnings("deprecation")
    public void clearFormData() {
        sys.clearFormData();
    }
}
