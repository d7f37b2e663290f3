/*
 * Represents a page tab whose CustomWebView is built lazily on the first getWebView call and then
 * reused. A saved Bundle given at construction is split. Its title and url keys move into the
 * node's own title and uri, and the rest goes to restoreState when the view is built. Until then
 * getTitle, getUri and isPendingRestore answer from the stored data; afterwards they ask the view.
 * bindTab attaches the clients once, and the snapshot methods record the history size around a
 * navigation so trimHistory can clear history that grew by more than one entry.
 */
package com.syrenor.spn.tab;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.syrenor.process.BrowserNavigator;
import com.syrenor.spn.event.AppPreferences;

import com.tx.webkit.WebBackForwardList;
import com.tx.webkit.WebHistoryItem;
import com.tx.webkit.WebSettings;
import com.tx.webkit.WebView;
import com.tx.webkit.extension.WebSettingsExtension;
import com.tx.webkit.extension.WebViewExtension;
import com.tx.webkit.extension.WebViewStaticsExtension;

import free.speedvpn.video.downloader.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class WebViewTab extends TabNode {
    private final Context context;
    /**
     * Restore bundle from the constructor or setRestoreData. The constructor strips the title and
     * url keys from the first one, and getWebView reads it only when the view is first built.
     */
    private Bundle savedState;
    /**
     * Null until getWebView first runs; reload, bindTab and the history methods all call
     * getWebView, so they create the view as a side effect.
     */
    private CustomWebView webView;
    private TabChromeClient chromeClient;
    private TabWebViewClient webClient;
    private TabExtensionClient extensionClient;
    /**
     * Back-forward list copied by the previous hasHistoryChanged call, null before the first call.
     */
    private WebBackForwardList lastHistory;
    /**
     * Set by recordSnapshot and read by trimHistory; only clearSnapshot with a matching URL resets
     * it.
     */
    private HistorySnapshot pendingSnapshot;
    /**
     * Set by the first bindTab so later calls do not build a second set of clients; nothing here
     * resets it.
     */
    private boolean attached;

    public static final WebViewFactory factory = new WebViewFactory(null);

    public WebViewTab(Context context) {
        this(context, null);
    }

    /**
     * Both lookups read and then remove their key from the very bundle the caller passed, so the
     * caller's bundle changes too. Example: a bundle holding title, url and view state gives the
     * node its title and uri and leaves only the view state for restoreState.
     */
    public WebViewTab(Context context, Bundle bundle) {
        super();
        this.context = context;
        this.savedState = bundle;

        // extract title and uri
        Bundle restoreData = getRestoreData();
        if (restoreData != null) {
            String title = restoreData.getString("node_store_title_key");
            if (title != null) {
                setTitle(title);
                Bundle restoreData2 = getRestoreData();
                if (restoreData2 != null) {
                    restoreData2.remove("node_store_title_key");
                }
            }
        }

        Bundle bundle3 = getRestoreData();
        if (bundle3 != null) {
            String url = bundle3.getString("node_store_url_key");
            if (url != null) {
                setUri(url);
                Bundle restoreData3 = getRestoreData();
                if (restoreData3 != null) {
                    restoreData3.remove("node_store_url_key");
                }
            }
        }
    }

    // Uses a null bundle when bit 2 of mask is set.
    public WebViewTab(Context context, Bundle bundle, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : bundle);
    }

    @Override
    public void setRestoreData(Bundle bundle) {
        // Only matters before the view exists, since getWebView applies the bundle once, at
        // creation; it also decides isPendingRestore.
        this.savedState = bundle;
    }

    @Override
    public Bundle getRestoreData() {
        return this.savedState;
    }

    @Override
    public TabContent getNativeView() {
        return getWebView();
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.PageNodeType.instance;
    }

    @Override
    public void onDestroy() {
        // Releases the view and the two clients that have a destroy step; the fields keep their
        // references.
        CustomWebView customWebView = this.webView;
        if (customWebView != null) {
            customWebView.releaseView();
        }

        TabChromeClient tabChromeClient = this.chromeClient;
        if (tabChromeClient != null) {
            tabChromeClient.destroy();
        }

        TabWebViewClient tabWebViewClient = this.webClient;
        if (tabWebViewClient != null) {
            tabWebViewClient.destroy();
        }
    }

    @Override
    public String getTitle() {
        // Before the view exists this returns the node's stored title, such as one taken from the
        // restore bundle; afterwards it returns the live page title with null mapped to an empty
        // string.
        if (this.webView == null) {
            return super.getTitle();
        } else {
            String title = getWebView().getTitle();
            if (title == null) {
                return "";
            }
            return title;
        }
    }

    @Override
    public String getUri() {
        // Same rule as getTitle, applied to the URL.
        if (this.webView == null) {
            return super.getUri();
        } else {
            String url = getWebView().getUrl();
            if (url == null) {
                return "";
            }
            return url;
        }
    }

    /**
     * On first call the shared factory builds the view and the restore bundle is applied once;
     * later calls return the same instance and never apply the bundle again.
     */
    public final CustomWebView getWebView() {
        CustomWebView result;
        if (webView != null) {
            result = webView;
        } else {
            webView = factory.create(context);
            result = webView;

            Bundle restoreData = getRestoreData();
            if (restoreData != null) {
                result.restoreState(restoreData);
            }
        }
        return result;
    }

    /**
     * When the view has no history and no URL, as with a freshly built view, this loads the node's
     * stored uri instead. It calls super.getUri() because this.getUri() would return the view's
     * empty URL.
     */
    public final void reload() {
        WebBackForwardList bfl = getWebView().copyBackForwardList();
        if (bfl.getSize() == 0) {
            String url = getWebView().getUrl();
            if (url == null || url.length() == 0) {
                getWebView().stopLoading();
                getWebView().loadUrl(super.getUri());
            } else {
                getWebView().reload();
            }
        } else {
            getWebView().reload();
        }
    }

    /**
     * True only between construction with a bundle and the first getWebView call, because creating
     * the view is what applies the bundle.
     */
    public final boolean isPendingRestore() {
        return webView == null && getRestoreData() != null;
    }

    /**
     * Compares the current back-forward list with the one from the previous call. It reports a
     * change on the first call or whenever the size differs. With equal sizes it reports one only
     * when the current index moved forward onto the last entry and that entry differs. Example:
     * old size 3 at index 1, new size 3 at index 2 with a different last page gives true; moving
     * back from index 2 to 1 gives false.
     */
    public final boolean hasHistoryChanged() {
        WebBackForwardList newList = getWebView().copyBackForwardList();
        WebBackForwardList oldList = this.lastHistory;
        // Stored before comparing, so even a false result moves the baseline forward.
        this.lastHistory = newList;

        if (oldList != null && newList.getSize() == oldList.getSize()) {
            int lastIndex = newList.getSize() - 1;

            if (newList.getCurrentIndex() > oldList.getCurrentIndex() && newList.getCurrentIndex() == lastIndex) {
                WebHistoryItem newItem = newList.getItemAtIndex(lastIndex);
                WebHistoryItem oldItem = oldList.getItemAtIndex(lastIndex);

                return !isSameItem(newItem, oldItem);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Pairs the URL with the current history size so trimHistory can tell how many entries were
     * added since.
     */
    public final void recordSnapshot(String url) {
        WebBackForwardList list = getWebView().copyBackForwardList();
        pendingSnapshot = new HistorySnapshot(url, list.getSize(), HistorySnapshot.SnapshotKind.SnapshotKindDefault.INSTANCE);
    }

    /**
     * Does nothing without a snapshot. Example: recorded at size 4, now size 6, gives count 2, and
     * a matching link clears all history; size 5 gives count 1 and nothing happens. The snapshot
     * is kept either way.
     */
    public final void trimHistory(String link) {
        HistorySnapshot snapshot = pendingSnapshot;
        if (snapshot != null) {
            WebBackForwardList newList = getWebView().copyBackForwardList();
            int count = newList.getSize() - snapshot.getHistorySize();
            if (count > 1 && Intrinsics.areEqual(link, snapshot.getUrl())) {
                getWebView().clearHistory();
            }
        }
    }

    /**
     * Drops the snapshot only for its own URL, so a call for another URL leaves it in place.
     */
    public final void clearSnapshot(String url) {
        HistorySnapshot pendingTrace = this.pendingSnapshot;
        if (pendingTrace != null && Intrinsics.areEqual(pendingTrace.getUrl(), url)) {
            pendingSnapshot = null;
        }
    }

    /**
     * Entries match only if url, original url and title are all equal, each compared null-safely.
     */
    private final boolean isSameItem(WebHistoryItem newItem, WebHistoryItem oldItem) {
        return (Intrinsics.areEqual(newItem.getUrl(), oldItem.getUrl()) &&
                Intrinsics.areEqual(newItem.getOriginalUrl(), oldItem.getOriginalUrl()) &&
                Intrinsics.areEqual(newItem.getTitle(), oldItem.getTitle()));
    }

    /**
     * The tab also becomes the download listener. Later calls return at once, so the clients built
     * on the first call stay in place.
     */
    public final void bindTab(BrowserTab tab) {
        if (attached) {
            return;
        }

        attached = true;

        chromeClient = new TabChromeClient(context, tab, this);
        webClient = new TabWebViewClient(context, tab, this);
        extensionClient = new TabExtensionClient(tab, this);

        CustomWebView webView = getWebView();

        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(chromeClient);

        // When the view offers no extension, the extension client is still created but never
        // attached.
        WebViewExtension extension = webView.getWebViewExtension();
        if (extension != null) {
            extension.setWebViewClient(extensionClient);
        }

        webView.setDownloadListener(tab);
    }

    public final void clearDescription() {
        TabExtensionClient client = this.extensionClient;
        if (client != null) {
            client.setDescription(null);
        }
    }

    public final TabExtensionClient getExtensionClient() {
        return extensionClient;
    }

    /**
     * Value object for one recorded navigation; equality covers url, history size and kind, so two
     * snapshots at the same URL and size are equal.
     */
    private static final class HistorySnapshot {
        private final String url;
        private final int historySize;
        private final SnapshotKind kind;

        public HistorySnapshot(String url, int historySize, SnapshotKind kind) {
            Intrinsics.checkNotNullParameter(url, "url");
            Intrinsics.checkNotNullParameter(kind, "type");
            this.url = url;
            this.historySize = historySize;
            this.kind = kind;
        }

        public final int getHistorySize() {
            return this.historySize;
        }

        public final String getUrl() {
            return this.url;
        }

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof HistorySnapshot) {
                    HistorySnapshot traceEntry = (HistorySnapshot) obj;
                    return (Intrinsics.areEqual(this.url, traceEntry.url) &&
                            this.historySize == traceEntry.historySize &&
                            Intrinsics.areEqual(this.kind, traceEntry.kind));
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Example of the 31-based mix: (urlHash * 31 + historySize) * 31 + kindHash, with null
            // fields counting as 0.
            return ((this.url != null ? this.url.hashCode() : 0) * 31 + this.historySize) * 31 + (this.kind != null ? this.kind.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "WvTrace(url=" + this.url + ", historySize=" + this.historySize + ", type=" + this.kind + ")";
        }

        /**
         * Private constructor keeps subclasses inside this class; SnapshotKindDefault, a
         * singleton, is the one subtype declared here and the kind recordSnapshot uses.
         */
        public static abstract class SnapshotKind {
            private SnapshotKind() {
            }

            public SnapshotKind(DefaultConstructorMarker marker) {
                this();
            }

            public static final class SnapshotKindDefault extends SnapshotKind {

                private SnapshotKindDefault() {
                    super(null);
                }

                public static final SnapshotKindDefault INSTANCE = new SnapshotKindDefault();
            }
        }
    }

    public static final class WebViewFactory {
        private WebViewFactory() {
        }

        public WebViewFactory(DefaultConstructorMarker marker) {
            this();
        }

        public final CustomWebView create(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");

            CustomWebView wv = new CustomWebView(context);

            WebViewExtension webViewExtension = wv.getWebViewExtension();
            if (webViewExtension != null) {
                webViewExtension.setNativePageScheme(BrowserNavigator.INSTANCE.getNativeScheme());
            }

            wv.setScrollbarFadingEnabled(true);
            wv.setScrollBarStyle(33554432);
            wv.setMapTrackballToArrowKeys(false);
            // A static call not tied to wv: debugging follows the app's debuggable flag and is set
            // again on every view creation.
            WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

            WebSettings settings = wv.getSettings();
            Intrinsics.checkNotNullExpressionValue(settings, "wv.settings");
            configureSettings(settings, context);

            return wv;
        }

        /**
         * Applies fixed values to the standard and extension settings; only text zoom, the storage
         * directories and the refresh colours depend on outside values.
         */
        private final void configureSettings(WebSettings settings, Context context) {
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setDefaultFontSize(16);
            settings.setDefaultFixedFontSize(13);
            settings.setSupportMultipleWindows(true);
            settings.setNeedInitialFocus(false);
            settings.setAllowContentAccess(false);

            settings.setAppCacheEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);

            // Each getDir call returns a directory in the app's private data area, creating it if
            // needed; mode 0 is Context.MODE_PRIVATE.
            File cachePath = context.getDir("appcache", 0);
            String appCachePath = cachePath.getPath();

            if (!TextUtils.isEmpty(appCachePath)) {
                settings.setAppCachePath(appCachePath);
            }

            File databasePath = context.getDir("databases", 0);
            settings.setDatabasePath(databasePath.getPath());

            File locationPath = context.getDir("geolocation", 0);
            settings.setGeolocationDatabasePath(locationPath.getPath());

            // Disable cross origin for file uris.
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);

            WebSettingsExtension extSettings = WebSettingsExtension.get(settings);
            Intrinsics.checkNotNullExpressionValue(extSettings, "extSettings");

            extSettings.setPageCacheEnabled(false);
            extSettings.setSavePasswordEnabled(true);
            extSettings.setSwipeRefreshEnabled(true);
            extSettings.setSwipeRefreshColors(context.getResources().getColor(R.color.white),
                    context.getResources().getColor(R.color.new_green));
            extSettings.setFastScrollbarEnabled(true);

            settings.setJavaScriptEnabled(true);
            settings.setGeolocationEnabled(true);

            settings.setLightTouchEnabled(false);
            settings.setDefaultTextEncodingName("GBK");

            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSavePassword(false);
            settings.setUseWideViewPort(true);

            // Text zoom comes from the user's text size preference as it stands when the view is
            // created.
            settings.setTextZoom(AppPreferences.INSTANCE.getTextSizeFloat());
            settings.setMixedContentMode(2);

            settings.setMediaPlaybackRequiresUserGesture(false);

            extSettings.setReadModeEnabled(false);
            extSettings.setWebAppEnabled(true);
            extSettings.setUseSystemMediaPlayer(true);
            extSettings.setAdaptiveVideoEnabled(true);

            WebViewStaticsExtension.setEphemeralCookie(false);
        }
    }
}
