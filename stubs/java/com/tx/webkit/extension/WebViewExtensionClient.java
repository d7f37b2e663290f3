// Stand-in for the WebView SDK's com.tx.webkit.extension.WebViewExtensionClient: the SDK's extra page events
// (controls, taps, media player, selection, password forms). They have no android.webkit twin: this stand-in
// never raises them by itself; the defaults do nothing.
package com.tx.webkit.extension;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.tx.webkit.WebView;

public class WebViewExtensionClient {
    /** Lets the page's password form be filled (proceed) or left empty (cancel). */
    public interface PasswordFormHandler {
        void proceed(String username, String password, String extra);

        void cancel();
    }

    public void onAckedTouchEvent(WebView webView, int action, float x, float y, int result) { }
    public void onSingleTap(WebView webView, boolean consumed) { }
    public void onSingleTapImageNodeUnConsumed(WebView webView, String url) { }
    public void onAsyncQueryImages(WebView webView, String[] urls) { }
    public void onAsyncGetImageDataForUrl(WebView webView, String url, byte[] data) { }
    public void onTopControlsChanged(WebView webView, float topControlsOffsetY, float topContentOffsetY) { }
    public void onBottomBarChanaged(WebView webView, float offsetY, float height) { }
    public boolean onMediaPlayerShouldOverrideStart(WebView webView, int id) { return false; }
    public void onMediaPlayerStartPlay(WebView webView, int id, String url, boolean isHlsMedia) { }
    public void onMediaPlayerRelease(WebView webView, int id) { }
    public void onMediaPlayerSetBrightness(WebView webView, int id, double brightness) { }
    public void onMediaPlayerSetVolume(WebView webView, int id, double volume) { }
    public void onShowAddToHomescreenDialog(WebView webView, String title, String url) { }
    public void onAddHomescreenIcon(WebView webView, Bitmap icon) { }
    public void onMediaPlayerEnterFullscreen(WebView webView, int id) { }
    public void onMediaPlayerExitFullscreen(WebView webView, int id) { }
    public void onPageDistillable(WebView webView, boolean distillable, boolean isLast) { }
    public boolean showSelectionMenu(WebView webView, Rect selectedRect, String selectedText) { return false; }
    public void hideSelectionMenu(WebView webView) { }
    public void onSelectionChanged(WebView webView, String selected) { }
    public void onContentsPaint(WebView webView, boolean newCreated, boolean firstLayout, boolean firstPaint) { }
    public void clearSelection(WebView webView) { }
    public boolean onShowPasteMenu(WebView webView, Rect caretRect, boolean containsAll, boolean canPaste) { return false; }
    public void onHidePasteMenu(WebView webView) { }
    public void onUpdateMeta(WebView webView, String name, String content) { }
    public boolean onPasswordFormRendered(WebView webView, String signonRealm, String origin, String action, PasswordFormHandler handler) { return false; }
    public boolean onPasswordFormSubmitted(WebView webView, String signonRealm, String origin, String action, String username, String password) { return false; }
    public boolean onSaveLoginPassword(WebView webView, WebviewResultHandler handler, String origin, boolean update) { return false; }
    public boolean shouldOverrideMediaControls(WebView webView, String url, boolean isHls) { return false; }
    public void onShareVideo(WebView webView, Bitmap frame) { }
}
