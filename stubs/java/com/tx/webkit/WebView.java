// Stand-in for the WebView SDK's com.tx.webkit.WebView. Like the SDK's view it is a FrameLayout that holds
// the page view: here an android.webkit.WebView, to which every call is handed on; the SDK's clients
// (WebViewClient, WebChromeClient, DownloadListener) receive the system WebView's callbacks.
package com.tx.webkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tx.webkit.extension.WebSettingsExtension;
import com.tx.webkit.extension.WebViewExtension;

import java.util.Map;

@SuppressWarnings("deprecation")
public class WebView extends FrameLayout {

    public interface PictureListener {
        void onNewPicture(WebView view, Picture picture);
    }

    /** Mirrors android.webkit.WebView.HitTestResult. */
    public static class HitTestResult {
        public static final int UNKNOWN_TYPE = 0;
        public static final int PHONE_TYPE = 2;
        public static final int GEO_TYPE = 3;
        public static final int EMAIL_TYPE = 4;
        public static final int IMAGE_TYPE = 5;
        public static final int SRC_ANCHOR_TYPE = 7;
        public static final int SRC_IMAGE_ANCHOR_TYPE = 8;
        public static final int EDIT_TEXT_TYPE = 9;
        private final int type;
        private final String extra;

        public HitTestResult(int type, String extra) {
            this.type = type;
            this.extra = extra;
        }

        public int getType() {
            return type;
        }

        public String getExtra() {
            return extra;
        }
    }

    /** Carries the new window's WebView back to the system WebView through onCreateWindow's message. */
    public class WebViewTransport {
        private final Message msg;
        private final android.webkit.WebView.WebViewTransport sys;
        private WebView webview;

        WebViewTransport(Message msg, android.webkit.WebView.WebViewTransport sys) {
            this.msg = msg;
            this.sys = sys;
        }

        public synchronized void setWebView(WebView webview) {
            this.webview = webview;
            sys.setWebView(webview == null ? null : webview.sysView);
            msg.obj = sys;
        }

        public synchronized WebView getWebView() {
            return webview;
        }
    }

    private final SysWebView sysView;
    private final WebSettings settings;
    private final WebViewExtension extension;
    private final WebSettingsExtension settingsExtension;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sysView = new SysWebView(context);
        addView(sysView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        settings = new WebSettings(sysView.getSettings());
        extension = new WebViewExtension(this);
        settingsExtension = WebSettingsExtension.get(settings);
        sysView.setWebViewClient(new SysClient());
        sysView.setWebChromeClient(new SysChromeClient());
    }

    /** The android.webkit.WebView this view hands on to. */
    public android.webkit.WebView getSystemWebView() {
        return sysView;
    }

    public WebViewExtension getWebViewExtension() {
        return extension;
    }

    public WebSettingsExtension getWebSettingsExtension() {
        return settingsExtension;
    }

    public WebSettings getSettings() {
        return settings;
    }

    /** Called when the page scrolls itself (scrollTo and the like). */
    protected void onSysWebViewScrollChange(int l, int t, int oldl, int oldt) {
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        android.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
    }

    public static void enableSlowWholeDocumentDraw() {
        android.webkit.WebView.enableSlowWholeDocumentDraw();
    }

    public void setWebViewClient(WebViewClient client) {
        webViewClient = client;
    }

    public WebViewClient getWebViewClient() {
        return webViewClient;
    }

    public void setWebChromeClient(WebChromeClient client) {
        webChromeClient = client;
    }

    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public void setDownloadListener(DownloadListener listener) {
        sysView.setDownloadListener(listener == null ? null : listener::onDownloadStart);
    }

    public void setPictureListener(PictureListener listener) {
        sysView.setPictureListener(listener == null ? null : (view, picture) -> listener.onNewPicture(this, picture));
    }

    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
        sysView.setOnCreateContextMenuListener(l == null ? null : (menu, v, menuInfo) -> l.onCreateContextMenu(menu, this, menuInfo));
    }

    public void setMapTrackballToArrowKeys(boolean setMap) {
    }

    public void loadUrl(String url) {
        sysView.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        sysView.loadUrl(url, additionalHttpHeaders);
    }

    public void loadData(String data, String mimeType, String encoding) {
        sysView.loadData(data, mimeType, encoding);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        sysView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        sysView.evaluateJavascript(script, resultCallback == null ? null : resultCallback::onReceiveValue);
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        sysView.addJavascriptInterface(object, name);
    }

    public void removeJavascriptInterface(String name) {
        sysView.removeJavascriptInterface(name);
    }

    public String getUrl() {
        return sysView.getUrl();
    }

    public String getOriginalUrl() {
        return sysView.getOriginalUrl();
    }

    public String getTitle() {
        return sysView.getTitle();
    }

    public Bitmap getFavicon() {
        return sysView.getFavicon();
    }

    public int getProgress() {
        return sysView.getProgress();
    }

    public int getContentHeight() {
        return sysView.getContentHeight();
    }

    public float getScale() {
        return sysView.getScale();
    }

    public HitTestResult getHitTestResult() {
        android.webkit.WebView.HitTestResult r = sysView.getHitTestResult();
        return r == null ? null : new HitTestResult(r.getType(), r.getExtra());
    }

    public void requestFocusNodeHref(Message hrefMsg) {
        sysView.requestFocusNodeHref(hrefMsg);
    }

    public void stopLoading() {
        sysView.stopLoading();
    }

    public void reload() {
        sysView.reload();
    }

    public boolean canGoBack() {
        return sysView.canGoBack();
    }

    public void goBack() {
        sysView.goBack();
    }

    public boolean canGoForward() {
        return sysView.canGoForward();
    }

    public void goForward() {
        sysView.goForward();
    }

    public boolean canGoBackOrForward(int steps) {
        return sysView.canGoBackOrForward(steps);
    }

    public void goBackOrForward(int steps) {
        sysView.goBackOrForward(steps);
    }

    public WebBackForwardList copyBackForwardList() {
        return new WebBackForwardList(sysView.copyBackForwardList());
    }

    public WebBackForwardList saveState(Bundle outState) {
        android.webkit.WebBackForwardList list = sysView.saveState(outState);
        return list == null ? null : new WebBackForwardList(list);
    }

    public WebBackForwardList restoreState(Bundle inState) {
        android.webkit.WebBackForwardList list = sysView.restoreState(inState);
        return list == null ? null : new WebBackForwardList(list);
    }

    public void saveWebArchive(String filename) {
        sysView.saveWebArchive(filename);
    }

    public void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
        sysView.saveWebArchive(basename, autoname, callback == null ? null : callback::onReceiveValue);
    }

    public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        sysView.setHttpAuthUsernamePassword(host, realm, username, password);
    }

    public String[] getHttpAuthUsernamePassword(String host, String realm) {
        return sysView.getHttpAuthUsernamePassword(host, realm);
    }

    public void clearHistory() {
        sysView.clearHistory();
    }

    public void clearCache(boolean includeDiskFiles) {
        sysView.clearCache(includeDiskFiles);
    }

    public void clearFormData() {
        sysView.clearFormData();
    }

    public void onResume() {
        sysView.onResume();
    }

    public void onPause() {
        sysView.onPause();
    }

    public void destroy() {
        sysView.setWebViewClient(new android.webkit.WebViewClient());
        sysView.setWebChromeClient(null);
        sysView.destroy();
    }

    private final class SysWebView extends android.webkit.WebView {
        SysWebView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            onSysWebViewScrollChange(l, t, oldl, oldt);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                       int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            boolean ret = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent);
            WebView.this.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                    maxOverScrollX, maxOverScrollY, isTouchEvent);
            return ret;
        }
    }

    private static final class Request implements WebResourceRequest {
        private final android.webkit.WebResourceRequest sys;

        Request(android.webkit.WebResourceRequest sys) {
            this.sys = sys;
        }

        @Override public Uri getUrl() { return sys.getUrl(); }
        @Override public boolean isForMainFrame() { return sys.isForMainFrame(); }
        @Override public boolean isRedirect() { return sys.isRedirect(); }
        @Override public boolean hasGesture() { return sys.hasGesture(); }
        @Override public String getMethod() { return sys.getMethod(); }
        @Override public Map<String, String> getRequestHeaders() { return sys.getRequestHeaders(); }
    }

    /** Hands the system WebView's page events on to the SDK client. */
    private final class SysClient extends android.webkit.WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
            return webViewClient != null && webViewClient.shouldOverrideUrlLoading(WebView.this, new Request(request));
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            if (webViewClient != null) webViewClient.onPageStarted(WebView.this, url, favicon);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            if (webViewClient != null) webViewClient.onPageFinished(WebView.this, url);
        }

        @Override
        public void onLoadResource(android.webkit.WebView view, String url) {
            if (webViewClient != null) webViewClient.onLoadResource(WebView.this, url);
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
            if (webViewClient == null) return null;
            WebResourceResponse r = webViewClient.shouldInterceptRequest(WebView.this, new Request(request));
            return r == null ? null : r.sys;
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
            if (webViewClient != null) webViewClient.onReceivedError(WebView.this, new Request(request), new WebResourceError(error));
        }

        @Override
        public void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend) {
            if (webViewClient != null) webViewClient.onFormResubmission(WebView.this, dontResend, resend);
            else dontResend.sendToTarget();
        }

        @Override
        public void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) {
            if (webViewClient != null) webViewClient.doUpdateVisitedHistory(WebView.this, url, isReload);
        }

        @Override
        public void onReceivedSslError(android.webkit.WebView view, android.webkit.SslErrorHandler handler, SslError error) {
            if (webViewClient != null) webViewClient.onReceivedSslError(WebView.this, new SslErrorHandler(handler), error);
            else handler.cancel();
        }

        @Override
        public void onReceivedHttpAuthRequest(android.webkit.WebView view, android.webkit.HttpAuthHandler handler, String host, String realm) {
            if (webViewClient != null) webViewClient.onReceivedHttpAuthRequest(WebView.this, new HttpAuthHandler(handler), host, realm);
            else handler.cancel();
        }

        @Override
        public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
            if (webViewClient != null) webViewClient.onScaleChanged(WebView.this, oldScale, newScale);
        }
    }

    /** Hands the system WebView's browser-UI events on to the SDK client. */
    private final class SysChromeClient extends android.webkit.WebChromeClient {
        @Override
        public void onProgressChanged(android.webkit.WebView view, int newProgress) {
            if (webChromeClient != null) webChromeClient.onProgressChanged(WebView.this, newProgress);
        }

        @Override
        public void onReceivedTitle(android.webkit.WebView view, String title) {
            if (webChromeClient != null) webChromeClient.onReceivedTitle(WebView.this, title);
        }

        @Override
        public void onReceivedIcon(android.webkit.WebView view, Bitmap icon) {
            if (webChromeClient != null) webChromeClient.onReceivedIcon(WebView.this, icon);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (webChromeClient != null) webChromeClient.onShowCustomView(view, callback::onCustomViewHidden);
        }

        @Override
        public void onHideCustomView() {
            if (webChromeClient != null) webChromeClient.onHideCustomView();
        }

        @Override
        public boolean onCreateWindow(android.webkit.WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (webChromeClient == null) return false;
            if (resultMsg != null && resultMsg.obj instanceof android.webkit.WebView.WebViewTransport) {
                resultMsg.obj = new WebViewTransport(resultMsg, (android.webkit.WebView.WebViewTransport) resultMsg.obj);
            }
            return webChromeClient.onCreateWindow(WebView.this, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onCloseWindow(android.webkit.WebView window) {
            if (webChromeClient != null) webChromeClient.onCloseWindow(WebView.this);
        }

        @Override
        public boolean onJsAlert(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
            return webChromeClient != null && webChromeClient.onJsAlert(WebView.this, url, message, new JsResult(result));
        }

        @Override
        public boolean onJsConfirm(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
            return webChromeClient != null && webChromeClient.onJsConfirm(WebView.this, url, message, new JsResult(result));
        }

        @Override
        public boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result) {
            return webChromeClient != null && webChromeClient.onJsPrompt(WebView.this, url, message, defaultValue, new JsPromptResult(result));
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
            if (webChromeClient != null) webChromeClient.onGeolocationPermissionsShowPrompt(origin, callback::invoke);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (webChromeClient != null) webChromeClient.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
            if (webChromeClient == null) return false;
            webChromeClient.onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
            // With a client set, this stub reports every console message as handled, so the system
            // WebView does not log it itself, and the message level is dropped on the way;
            // android.webkit.WebChromeClient's default also hands the message to the
            // three-argument onConsoleMessage but returns false.
            return true;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return webChromeClient == null ? null : webChromeClient.getDefaultVideoPoster();
        }

        @Override
        public View getVideoLoadingProgressView() {
            return webChromeClient == null ? null : webChromeClient.getVideoLoadingProgressView();
        }

        @Override
        public boolean onShowFileChooser(android.webkit.WebView webView, android.webkit.ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            return webChromeClient != null && webChromeClient.onShowFileChooser(WebView.this,
                    filePathCallback == null ? null : filePathCallback::onReceiveValue,
                    fileChooserParams == null ? null : new WebChromeClient.FileChooserParams(fileChooserParams));
        }
    }
}
