// Stand-in for the WebView SDK's com.tx.webkit.WebSettings; hands on to android.webkit.WebSettings.
// Settings the system WebView dropped (app cache, render priority, light touch, save password) are kept
// here only.
package com.tx.webkit;

@SuppressWarnings("deprecation")
public class WebSettings {
    public enum RenderPriority { NORMAL, HIGH, LOW }

    public enum LayoutAlgorithm { NORMAL, SINGLE_COLUMN, NARROW_COLUMNS, TEXT_AUTOSIZING }

    final android.webkit.WebSettings sys;
    private boolean appCacheEnabled;
    private String appCachePath;
    private long appCacheMaxSize;
    private RenderPriority renderPriority = RenderPriority.NORMAL;
    private boolean lightTouchEnabled;
    private boolean savePassword;

    WebSettings(android.webkit.WebSettings sys) {
        this.sys = sys;
    }

    public void setAllowContentAccess(boolean allow) { sys.setAllowContentAccess(allow); }
    public void setAllowFileAccess(boolean allow) { sys.setAllowFileAccess(allow); }
    public void setAllowFileAccessFromFileURLs(boolean flag) { sys.setAllowFileAccessFromFileURLs(flag); }
    public void setAllowUniversalAccessFromFileURLs(boolean flag) { sys.setAllowUniversalAccessFromFileURLs(flag); }
    public void setAppCacheEnabled(boolean flag) { appCacheEnabled = flag; }
    public void setAppCacheMaxSize(long size) { appCacheMaxSize = size; }
    public void setAppCachePath(String path) { appCachePath = path; }
    public void setBlockNetworkImage(boolean flag) { sys.setBlockNetworkImage(flag); }
    public void setBuiltInZoomControls(boolean enabled) { sys.setBuiltInZoomControls(enabled); }
    public void setCacheMode(int mode) { sys.setCacheMode(mode); }
    public void setDatabaseEnabled(boolean flag) { sys.setDatabaseEnabled(flag); }
    public void setDatabasePath(String path) { }
    public void setDefaultFixedFontSize(int size) { sys.setDefaultFixedFontSize(size); }
    public void setDefaultFontSize(int size) { sys.setDefaultFontSize(size); }
    public void setDefaultTextEncodingName(String encoding) { sys.setDefaultTextEncodingName(encoding); }
    public void setDisplayZoomControls(boolean enabled) { sys.setDisplayZoomControls(enabled); }
    public void setDomStorageEnabled(boolean flag) { sys.setDomStorageEnabled(flag); }
    public void setGeolocationDatabasePath(String path) { }
    public void setGeolocationEnabled(boolean flag) { sys.setGeolocationEnabled(flag); }
    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) { sys.setJavaScriptCanOpenWindowsAutomatically(flag); }
    public void setJavaScriptEnabled(boolean flag) { sys.setJavaScriptEnabled(flag); }
    public boolean getJavaScriptEnabled() { return sys.getJavaScriptEnabled(); }

    public void setLayoutAlgorithm(LayoutAlgorithm l) {
        sys.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.valueOf(l.name()));
    }

    public void setLightTouchEnabled(boolean enabled) { lightTouchEnabled = enabled; }
    public void setLoadWithOverviewMode(boolean overview) { sys.setLoadWithOverviewMode(overview); }
    public void setMediaPlaybackRequiresUserGesture(boolean require) { sys.setMediaPlaybackRequiresUserGesture(require); }
    public void setMixedContentMode(int mode) { sys.setMixedContentMode(mode); }
    public void setNeedInitialFocus(boolean flag) { sys.setNeedInitialFocus(flag); }
    public void setRenderPriority(RenderPriority priority) { renderPriority = priority; }
    public void setSavePassword(boolean save) { savePassword = save; }
    public void setSupportMultipleWindows(boolean support) { sys.setSupportMultipleWindows(support); }
    public void setSupportZoom(boolean support) { sys.setSupportZoom(support); }
    public void setTextZoom(int textZoom) { sys.setTextZoom(textZoom); }
    public int getTextZoom() { return sys.getTextZoom(); }
    public void setUseWideViewPort(boolean use) { sys.setUseWideViewPort(use); }
    public void setUserAgentString(String ua) { sys.setUserAgentString(ua); }
    public String getUserAgentString() { return sys.getUserAgentString(); }
}
