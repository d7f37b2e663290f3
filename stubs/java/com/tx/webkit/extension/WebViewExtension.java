// Stand-in for the WebView SDK's com.tx.webkit.extension.WebViewExtension: a WebView's SDK-only members.
// The hit test hands on to android.webkit.WebView; the rest (top and bottom controls, text selection, async
// image data) has no android.webkit twin and stays plain.
package com.tx.webkit.extension;

import com.tx.webkit.WebView;

public class WebViewExtension {
    public static class HitTestResultExt extends WebView.HitTestResult {
        public HitTestResultExt(int type, String extra) {
            super(type, extra);
        }

        /** The link target of an anchor hit. */
        public String getFocusAnchorUrl() {
            return getType() == SRC_ANCHOR_TYPE || getType() == SRC_IMAGE_ANCHOR_TYPE ? getExtra() : null;
        }
    }

    private final WebView webView;
    private WebViewExtensionClient webViewClient;
    private String nativePageScheme;
    private int bottomControlsHeight;
    private int bottomBarHeight;
    private int topControlsHeight;

    public WebViewExtension(WebView webView) {
        this.webView = webView;
    }

    public void setWebViewClient(WebViewExtensionClient client) {
        webViewClient = client;
    }

    public WebViewExtensionClient getWebViewClient() {
        return webViewClient;
    }

    public void setNativePageScheme(String scheme) {
        nativePageScheme = scheme;
    }

    public HitTestResultExt getHitTestResult() {
        WebView.HitTestResult r = webView.getHitTestResult();
        return r == null ? null : new HitTestResultExt(r.getType(), r.getExtra());
    }

    public void forceRedraw(boolean all) {
        webView.invalidate();
    }

    public int getBottomControlsHeight() { return bottomControlsHeight; }
    public void setBottomControlsHeight(int h) { bottomControlsHeight = h; }
    public int getBottomBarHeight() { return bottomBarHeight; }
    public void setBottomBarHeight(int h) { bottomBarHeight = h; }
    public int getTopControlsHeight() { return topControlsHeight; }
    public void setTopControlsHeight(int h) { topControlsHeight = h; }
    public int getTopContentOffsetY() { return 0; }
    public int getTopControlsOffsetY() { return 0; }
    public void updateTopControlsState(int constraints, int current, boolean animate) { }
    public void cancelFling() { }
    public void selectCopy() { }
    public void selectAll() { }
    public void copySelected() { }
    public void pasteClipboard() { }
    public void dismissTextHandles() { }
    public void unSelect() { }
    public void asyncGetImageDataForUrl(String url) { }
}
