/*
 * Receives web engine extension callbacks for one BrowserTab and sends each one down one of three
 * routes: to a per-tab listener set through the setters, to every client that
 * TabController.instance.getExtensionClients() yields, or into local handling of page metadata,
 * password forms and video sharing. For the global route, the current-tab check is made afresh on
 * each event, and a background tab's events are dropped, not stored. Boolean callbacks OR together
 * the answers of all global clients. Password saving runs through a dialog whose confirm, cancel
 * and dismiss callbacks are the small action classes in this package.
 */
package com.syrenor.spn.tab;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import com.syrenor.util.DisplayUtils;
import com.syrenor.spn.login.LoginAuthManager;
import com.syrenor.spn.share.ShareConfig;
import com.syrenor.spn.ui.CustomDialog;
import com.tx.webkit.WebView;
import com.tx.webkit.extension.WebViewExtensionClient;
import com.tx.webkit.extension.WebviewResultHandler;

import free.speedvpn.video.downloader.R;

/**
 * Per-tab extension client. Most events are forwarded to the globally registered
 * extension clients, but only while this tab is the current one.
 */
public final class TabExtensionClient extends WebViewExtensionClient {
    /**
     * Receives top and bottom control changes; it stays null until setControlsListener is called,
     * and while it is null neither this listener nor the global clients hear about top control
     * changes.
     */
    private ControlsListener controlsListener;
    /**
     * Page description, written by setDescription or by a description meta tag in onUpdateMeta;
     * whichever write comes later wins.
     */
    private String description;
    private ImageListener imageListener;
    /**
     * The tab this client serves: it is compared with the controller's current tab to gate
     * forwarding, and it supplies the context, title and URL for password and share handling.
     */
    private final BrowserTab mTab;
    private final TabNode node;
    private TapListener tapListener;
    private TouchListener touchListener;

    public interface ControlsListener {
        void onBottomBarChanged(WebView webView, float f, float f2);

        void onTopControlsChanged(WebView webView, float f, float f2);
    }

    /**
     * Gets image query results and per-URL image bytes; these go to this listener only and never
     * to the global clients, whatever the current tab.
     */
    public interface ImageListener {
        void onAsyncGetImageDataForUrl(WebView webView, String str, byte[] bArr);

        void onAsyncQueryImages(WebView webView, String[] strArr);
    }

    public interface TapListener {
        void handleSingleTap(WebView webView, boolean z);
    }

    /**
     * Gets acknowledged touch events without the WebView argument that the engine passes.
     */
    public interface TouchListener {
        void handleAckedTouch(int i, float f, float f2, int i2);
    }

    public final void setDescription(String str) {
        this.description = str;
    }

    public final void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public final void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
    }

    public final void setControlsListener(ControlsListener controlsListener) {
        this.controlsListener = controlsListener;
    }

    @Override
    public final void onAckedTouchEvent(WebView webView, int i, float f, float f2, int i2) {
        TouchListener touchListener = this.touchListener;
        if (touchListener != null) {
            touchListener.handleAckedTouch(i, f, f2, i2);
        }
    }

    @Override
    public final void onSingleTap(WebView webView, boolean z) {
        TapListener tapListener = this.tapListener;
        if (tapListener != null) {
            tapListener.handleSingleTap(webView, z);
        }
    }

    @Override
    public final void onSingleTapImageNodeUnConsumed(WebView webView, String str) {
        // Forwarding pattern used by most callbacks below: the tab identity is checked on every
        // call and, when it matches, each global client gets the event in the order
        // getExtensionClients yields them.
        if (this.mTab == TabController.instance.getCurrentTab()) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.onSingleTapImageNodeUnConsumed(webView, str);
            }
        }
    }

    @Override
    public final void onAsyncQueryImages(WebView webView, String[] strArr) {
        ImageListener imageListener = this.imageListener;
        if (imageListener != null) {
            imageListener.onAsyncQueryImages(webView, strArr);
        }
    }

    @Override
    public final void onAsyncGetImageDataForUrl(WebView webView, String str, byte[] bArr) {
        ImageListener imageListener = this.imageListener;
        if (imageListener != null) {
            imageListener.onAsyncGetImageDataForUrl(webView, str, bArr);
        }
    }

    @Override
    public final void onTopControlsChanged(WebView webView, float f, float f2) {
        ControlsListener controlsListener = this.controlsListener;
        if (controlsListener != null) {
            controlsListener.onTopControlsChanged(webView, f, f2);
            // Global clients hear top control changes only after a per-tab listener has been set,
            // and only for the current tab; with no listener the event is dropped entirely.
            if (this.mTab == TabController.instance.getCurrentTab()) {
                for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                    client.onTopControlsChanged(webView, f, f2);
                }
            }
        }
    }

    /**
     * Unlike the top controls, bottom bar changes go only to the per-tab listener and never to the
     * global clients.
     */
    @Override
    public final void onBottomBarChanaged(WebView webView, float f, float f2) {
        ControlsListener controlsListener = this.controlsListener;
        if (controlsListener != null) {
            controlsListener.onBottomBarChanged(webView, f, f2);
        }
    }

    @Override
    public final boolean onMediaPlayerShouldOverrideStart(WebView webView, int i) {
        boolean z = false;
        if (this.mTab != TabController.instance.getCurrentTab()) {
            return false;
        }
        // Every client is asked, since |= does not short-circuit, and the result is true if any
        // client says true; for example, answers of false, true, false give true. A background tab
        // returns false without asking anyone.
        for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
            z |= client.onMediaPlayerShouldOverrideStart(webView, i);
        }
        return z;
    }

    @Override
    public final void onMediaPlayerStartPlay(WebView webView, int i, String str, boolean z) {
        // The current-tab check here uses Objects.equals, not reference comparison; the two differ
        // only if BrowserTab overrides equals.
        if (Objects.equals(this.mTab, TabController.instance.getCurrentTab())) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.onMediaPlayerStartPlay(webView, i, str, z);
            }
        }
    }

    @Override
    public final void onMediaPlayerRelease(WebView webView, int i) {
        if (this.mTab == TabController.instance.getCurrentTab()) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.onMediaPlayerRelease(webView, i);
            }
        }
    }

    @Override
    public final void onMediaPlayerSetBrightness(WebView webView, int i, double d) {
        if (this.mTab == TabController.instance.getCurrentTab()) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.onMediaPlayerSetBrightness(webView, i, d);
            }
        }
    }

    @Override
    public final void onMediaPlayerSetVolume(WebView webView, int i, double d) {
        if (this.mTab == TabController.instance.getCurrentTab()) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.onMediaPlayerSetVolume(webView, i, d);
            }
        }
    }

    @Override
    public final void onShowAddToHomescreenDialog(WebView webView, String str, String str2) {
        if (this.mTab == TabController.instance.getCurrentTab()) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.onShowAddToHomescreenDialog(webView, str, str2);
            }
        }
    }

    @Override
    public final void onAddHomescreenIcon(WebView webView, Bitmap bitmap) {
        if (this.mTab == TabController.instance.getCurrentTab()) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.onAddHomescreenIcon(webView, bitmap);
            }
        }
    }

    @Override
    public final void onMediaPlayerEnterFullscreen(WebView webView, int i) {
        if (this.mTab == TabController.instance.getCurrentTab()) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.onMediaPlayerEnterFullscreen(webView, i);
            }
        }
    }

    @Override
    public final void onMediaPlayerExitFullscreen(WebView webView, int i) {
        if (this.mTab == TabController.instance.getCurrentTab()) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.onMediaPlayerExitFullscreen(webView, i);
            }
        }
    }

    @Override
    public final void onPageDistillable(WebView webView, boolean z, boolean z2) {
        if (this.mTab == TabController.instance.getCurrentTab()) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.onPageDistillable(webView, z, z2);
            }
        }
    }

    @Override
    public final boolean showSelectionMenu(WebView webView, Rect rect, String str) {
        boolean z = false;
        if (this.mTab != TabController.instance.getCurrentTab()) {
            return false;
        }
        // As with media start, all clients are asked and their answers are ORed, so true comes
        // back if any client returns true; a background tab gets false.
        for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
            z |= client.showSelectionMenu(webView, rect, str);
        }
        return z;
    }

    @Override
    public final void hideSelectionMenu(WebView webView) {
        if (this.mTab == TabController.instance.getCurrentTab()) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.hideSelectionMenu(webView);
            }
        }
    }

    @Override
    public final void onSelectionChanged(WebView webView, String str) {
        if (this.mTab == TabController.instance.getCurrentTab()) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.onSelectionChanged(webView, str);
            }
        }
    }

    @Override
    public final void onContentsPaint(WebView webView, boolean z, boolean z2, boolean z3) {
        // This method and clearSelection gate through TabController.isCurrentTab instead of
        // comparing with getCurrentTab; on a match each global client is called, as in the other
        // forwarding methods.
        if (TabController.instance.isCurrentTab(this.mTab)) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.onContentsPaint(webView, z, z2, z3);
            }
        }
    }

    @Override
    public final void clearSelection(WebView webView) {
        if (TabController.instance.isCurrentTab(this.mTab)) {
            for (WebViewExtensionClient client : TabController.instance.getExtensionClients()) {
                client.clearSelection(webView);
            }
        }
    }

    @Override
    public final void onUpdateMeta(WebView webView, String name, String content) {
        // The match ignores case, so both "description" and "Description" are stored; a null name
        // is compared as empty and never matches, while a null content still overwrites the stored
        // description.
        if (kotlin.text.StringsKt.equals("description", name == null ? "" : name, true)) {
            this.description = content;
        }
    }

    @Override
    public final boolean onPasswordFormRendered(WebView webView, String signonRealm, String str2, String str3, PasswordFormHandler passwordFormHandler) {
        // Filling needs both a non-empty signonRealm and a handler. True is returned in every case.
        if (!TextUtils.isEmpty(signonRealm) && passwordFormHandler != null) {
            // Credentials are filled through the shared LoginAuthManager, keyed by the signon
            // realm.
            LoginAuthManager loginAuthManager = LoginAuthManager.shared;
            loginAuthManager.fillCredentials(signonRealm, passwordFormHandler);
        }
        return true;
    }

    @Override
    public final boolean onPasswordFormSubmitted(WebView webView, String signonRealm, String origin, String action, String username, String password) {
        // Without a tab context nothing is saved, yet true is still returned; all five strings go
        // to LoginAuthManager as given, nulls included.
        Context context = this.mTab.getContext();
        if (context != null) {
            LoginAuthManager.shared.saveCredentials(context, signonRealm, origin, action, username, password);
        }
        return true;
    }

    @Override
    public final boolean onSaveLoginPassword(WebView webView, final WebviewResultHandler webviewResultHandler, String str, final boolean update) {
        // The context is wrapped in a Ref.ObjectRef, and that one holder is handed to both
        // callbacks.
        final Ref.ObjectRef<Context> objectRef = new Ref.ObjectRef<>();
        objectRef.element = this.mTab.getContext();
        // The dialog is built only for an Activity context; otherwise no dialog appears, this
        // method sends the result handler neither confirm nor cancel, and true is still returned.
        if (objectRef.element instanceof Activity) {
            final Function1<CustomDialog, Unit> confirmDialogAction = new ConfirmDialogAction(objectRef, update, webviewResultHandler);
            CustomDialog customDialog = new CustomDialog(objectRef.element);
            // update selects the replace wording over the save wording and is handed on to both
            // callbacks.
            customDialog.setTitle(objectRef.element.getString(update ? R.string.replace_account_info : R.string.save_account_info));
            // Cancel reaches the result handler through this dismiss listener, since the cancel
            // button below only dismisses.
            customDialog.setOnDismissListener(new DismissCancelListener(objectRef, update, webviewResultHandler));
            // Only the top margin is set, to 20dp; the others stay 0.
            customDialog.setCustomMargin(0, DisplayUtils.dpToPx(objectRef.element, 20.0f), 0, 0);
            customDialog.setCancelButton(R.string.dialog_cancel, DismissDialogAction.DISMISS);
            // The confirm callback reports confirm and then dismisses, so both buttons end in
            // dismissal.
            customDialog.setConfirmButton(R.string.dialog_save, confirmDialogAction);
            customDialog.showWithTag("path_select_alert");
        }
        return true;
    }

    @Override
    public final boolean shouldOverrideMediaControls(WebView webView, String str, boolean z) {
        boolean shouldOverride = MediaControlPolicy.DEFAULT.shouldOverride(str, webView.getUrl(), z);
        return shouldOverride;
    }

    @Override
    public final void onShareVideo(WebView webView, Bitmap bitmap) {
        // The base class gets the original bitmap before any fallback, and gets it even for a
        // background tab.
        super.onShareVideo(webView, bitmap);
        if (TabController.instance.isCurrentTab(this.mTab)) {
            // Fall back to the bundled share icon when the frame bitmap is unusable
            if (bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                // With inScaled false, the decoded icon keeps its resource pixel size, and the
                // target density set here does not rescale it.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTargetDensity = 480;
                options.inScaled = false;
                bitmap = BitmapFactory.decodeResource(this.mTab.getContext().getResources(), R.drawable.share_icon_v2mate, options);
            }
            // Title and URL are read from the tab when the share fires, so they describe the page
            // shown at that moment.
            ShareConfig.ShareContentBuilder builder = ShareConfig.with(this.mTab.getContext()).setTitle(this.mTab.getTitle()).setBitmap(bitmap);
            String string = this.mTab.getContext().getString(R.string.share_video_description);
            builder.setDescription(string).setCache(false).setType(1005).setUrl(this.mTab.getUrl()).share();
        }
    }

    /**
     * Binds the client to one tab and its TabNode; listeners start null and are attached later
     * through the setters.
     */
    public TabExtensionClient(BrowserTab webViewTab, TabNode tabNode) {
        super();
        this.mTab = webViewTab;
        this.node = tabNode;
    }
}
