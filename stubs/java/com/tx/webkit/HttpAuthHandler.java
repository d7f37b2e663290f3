// Stand-in for the WebView SDK's com.tx.webkit.HttpAuthHandler; hands on to android.webkit.HttpAuthHandler.
package com.tx.webkit;

public class HttpAuthHandler {
    private final android.webkit.HttpAuthHandler sys;

    HttpAuthHandler(android.webkit.HttpAuthHandler sys) {
        this.sys = sys;
    }

    public boolean useHttpAuthUsernamePassword() {
        return sys != null && sys.useHttpAuthUsernamePassword();
    }

    public void cancel() {
        if (sys != null) sys.cancel();
    }

    public void proceed(String username, String password) {
        if (sys != null) sys.proceed(username, password);
    }
}
