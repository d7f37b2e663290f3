// Stand-in for the WebView SDK's com.tx.webkit.CookieManager; hands on to android.webkit.CookieManager.
package com.tx.webkit;

public class CookieManager {
    private static CookieManager instance;

    public static synchronized CookieManager getInstance() {
        if (instance == null) instance = new CookieManager();
        return instance;
    }

    private android.webkit.CookieManager sys() {
        return android.webkit.CookieManager.getInstance();
    }

    public void setAcceptCookie(boolean accept) {
        sys().setAcceptCookie(accept);
    }

    public boolean acceptCookie() {
        return sys().acceptCookie();
    }

    public void setAcceptThirdPartyCookies(WebView webview, boolean accept) {
        sys().setAcceptThirdPartyCookies(webview.getSystemWebView(), accept);
    }

    public void setCookie(String url, String value) {
        sys().setCookie(url, value);
    }

    public String getCookie(String url) {
        return sys().getCookie(url);
    }

    @SuppressWarnings("deprecation")
    public void removeSessionCookie() {
        sys().removeSessionCookies(null);
    }

    @SuppressWarnings("deprecation")
    public void removeAllCookie() {
        sys().removeAllCookies(null);
    }

    public void removeAllCookies(ValueCallback<Boolean> callback) {
        sys().removeAllCookies(callback == null ? null : callback::onReceiveValue);
    }

    /** The system cookie store drops expired cookies by itself. */
    public void removeExpiredCookie() {
    }

    public boolean hasCookies() {
        return sys().hasCookies();
    }

    public void flush() {
        sys().flush();
    }
}
