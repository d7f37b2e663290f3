/*
 * Checks how the tab's WebView clients answer what a page asks for: the long-press link menu,
 * script prompt and confirm, the file chooser, certificate errors, HTTP sign-in and links to other
 * apps. setUp builds MainActivity against the stub backend, loads PAGE in the current tab and
 * keeps that tab's system WebView. Each test then calls the WebView's chrome or WebView client
 * directly, as the engine would, passing hand-made handlers that record what the app answers.
 * Dialogs and popups are found through Robolectric's latest-dialog and latest-popup lookups and
 * clicked by view id. Several are saved as screenshots, drawn with real pixels under native
 * graphics mode. FocusNodeWebView replaces requestFocusNodeHref for the WebViews in this class, so
 * the long-press menu can learn the link under the touch.
 */
package com.syrenor.spn.tab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.download.turbo.start.LoadingActivityStartTest;
import com.syrenor.process.MainActivity;

import free.speedvpn.video.downloader.R;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.backend.BackendServer;
import us.zaltemex.common.cache.Prefs;

/** The web long-press menu and what a page asks of the user (file, certificate, login, other app). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPageDialogsJobTest.FocusNodeWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPageDialogsJobTest {
    /** As the web engine does: requestFocusNodeHref answers with the link under the last touch. */
    @Implements(WebView.class)
    public static class FocusNodeWebView extends ShadowWebView {
        /**
         * Reads the extra of the hit-test result a test set on the shadow, so the link handed back
         * matches that result; sendToTarget delivers the message to its waiting handler.
         */
        @Implementation
        protected void requestFocusNodeHref(Message hrefMsg) {
            hrefMsg.getData().putString("url", getHitTestResult().getExtra());
            hrefMsg.sendToTarget();
        }
    }

    /**
     * The page loaded in setUp; tests also pass it as the page URL of script dialogs.
     */
    private static final String PAGE = "https://page.example/";
    private final TabController tabs = TabController.INSTANCE;
    private BackendServer server;
    private ActivityController<MainActivity> main;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        Prefs.putString("v2mate_debug_server_key", server.baseUrl());
        // The same Application rewiring as TabJobTest, done before the activity is built.
        TabJobTest.trackThisApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // With false as the second argument the one tab is reused, so the link test's later count
        // of 2 means exactly one tab was added.
        tabs.loadUrlInTab(PAGE, false, false, null);
        ShadowLooper.idleMainLooper();
        // The WebView of the tab that is current after this load; tests reach its clients through
        // its shadow.
        web = tabs.getCurrentTab().getWebView().getSystemWebView();
    }

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void longPressOnALinkOpensItInANewTab() throws Exception {
        // An anchor hit with the link as extra; FocusNodeWebView hands this URL back when the menu
        // asks for the link.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://linked.example/"));
        // WebView's long press hands on to the engine, which opens the view's context menu.
        web.showContextMenu();
        ShadowLooper.idleMainLooper();
        // The menu is a popup window, not a dialog, so it is read from the application's latest
        // popup.
        android.view.View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        LoadingActivityStartTest.screenshot(menu, "web_menu");
        ListView items = menu.findViewById(R.id.list_content);
        // The adapter builds the row at position 0 with no view to reuse, and the row is clicked
        // directly.
        items.getAdapter().getView(0, null, items).performClick(); // "open in new window"
        ShadowLooper.idleMainLooper();
        // A second tab now exists, is current, and loaded the pressed link.
        assertEquals(2, tabs.getTabCount());
        assertEquals("https://linked.example/", shadowOf(tabs.getCurrentTab().getWebView().getSystemWebView()).getLastLoadedUrl());
    }

    @Test
    public void scriptPromptAndConfirmGetTheUsersAnswer() throws Exception {
        boolean[] done = new boolean[1];
        // The receiver takes the engine's place; done turns true once the dialog reports an
        // answer.
        JsPromptResult prompt = new JsPromptResult(r -> done[0] = true);
        // True means the app shows its own dialog and answers the result later.
        assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, PAGE, "Your name?", "ann", prompt));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LoadingActivityStartTest.screenshot(dialog.getWindow().getDecorView(), "js_prompt");
        ((EditText) dialog.findViewById(R.id.js_prompt_value)).setText("bob");
        // Confirming passes the edited text, not the default "ann", as the string result, and
        // marks the result confirmed.
        dialog.findViewById(R.id.custom_dialog_btn_confirm).performClick();
        assertTrue(done[0] && prompt.getResult());
        assertEquals("bob", prompt.getStringResult());

        // Confirm's receiver does nothing; the shadow records whether cancel was called.
        JsResult confirm = new JsResult(r -> { });
        shadowOf(web).getWebChromeClient().onJsConfirm(web, PAGE, "Leave?", confirm);
        ShadowLooper.idleMainLooper();
        LoadingActivityStartTest.screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "js_confirm");
        // Cancel on the confirm dialog must cancel the JsResult, as wasCancelled checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_btn_cancel).performClick();
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void fileChosenInThePickerGoesBackToThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Uri[][] picked = new Uri[1][];
        // Gives single-file open mode, image types and no capture; createIntent returns null, and
        // the picker the activity started is read back below.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        }));
        // The chooser must have started an activity for result; its intent is what the result is
        // delivered against.
        Intent picker = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Delivers a picked image as the result's data with RESULT_OK.
        shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        ShadowLooper.idleMainLooper();
        // The page's callback receives exactly one URI, the picked one.
        assertArrayEquals(new Uri[] {photo}, picked[0]);
    }

    @Test
    public void certificateErrorGoesOnOnlyAfterTheUserAgreesThenIsRemembered() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        // Any real certificate will do for building the error, so the first accepted issuer from
        // the platform's default trust store is used.
        X509Certificate cert = ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()[0];
        SslError error = new SslError(SslError.SSL_UNTRUSTED, cert, "https://bad.example/");
        String[] answers = new String[2];
        shadowOf(web).getWebViewClient().onReceivedSslError(web, sslAnswer(answers, 0), error);
        ShadowLooper.idleMainLooper();
        // Both slots are still null after idling: the first error waits on the user and is neither
        // allowed nor refused on its own.
        assertArrayEquals(new String[2], answers);
        LoadingActivityStartTest.screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ssl_error");
        // Agreeing lets slot 0's load proceed.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_btn_confirm).performClick();
        // The same error again with no idle in between: slot 1 gets proceed at once, so the choice
        // was remembered and no dialog was needed.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, sslAnswer(answers, 1), error);
        assertArrayEquals(new String[] {"proceed", "proceed"}, answers);
    }

    @Test
    public void backOnTheCertificateViewCancelsTheLoad() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509Certificate cert = ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()[0];
        String[] answers = new String[1];
        shadowOf(web).getWebViewClient().onReceivedSslError(web, sslAnswer(answers, 0), new SslError(SslError.SSL_UNTRUSTED, cert, "https://bad.example/"));
        ShadowLooper.idleMainLooper();
        // The neutral button opens the certificate view as a further dialog, which becomes the
        // latest one.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_btn_neutral).performClick();
        ShadowLooper.idleMainLooper();
        // Back on that view must refuse the load, so the only answer recorded is cancel.
        ShadowDialog.getLatestDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] {"cancel"}, answers);
    }

    private static SslErrorHandler sslAnswer(String[] answers, int i) {
        // Records proceed or cancel into answers[i], so a test can give each error its own slot
        // and see which ones were answered.
        return new SslErrorHandler() {
            @Override
            public void proceed() {
                answers[i] = "proceed";
            }

            @Override
            public void cancel() {
                answers[i] = "cancel";
            }
        };
    }

    @Test
    public void httpAuthSendsTheNameAndPasswordTyped() throws Exception {
        String[] sent = new String[2];
        // The handler offers no stored credentials, so the app has to ask; proceed records what it
        // is sent.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return false;
            }

            @Override
            public void proceed(String username, String password) {
                sent[0] = username;
                sent[1] = password;
            }
        }, "intranet.example", "Staff");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title joins host and realm as "Sign in to host (realm)".
        assertEquals("Sign in to intranet.example (Staff)", shadowOf(dialog).getTitle().toString());
        LoadingActivityStartTest.screenshot(dialog.getWindow().getDecorView(), "http_auth");
        ((EditText) dialog.findViewById(R.id.username_edit)).setText("ann");
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("pw");
        // The positive button sends both fields as typed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] {"ann", "pw"}, sent);
    }

    @Test
    public void anotherAppsLinkOpensThatAppOnceTheUserAgrees() throws Exception {
        // Registers a store activity with a VIEW filter for the market scheme, BROWSABLE and
        // DEFAULT, so the package manager can resolve the link to it.
        ComponentName store = new ComponentName("store.example", "store.example.Details");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);

        String link = "market://details?id=app.example";
        // True means the WebView does not load the market link itself; the app asks the user
        // first.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, linkTap(link)));
        ShadowLooper.idleMainLooper();
        // The question is shown in a popup window; its positive button opens the other app.
        android.view.View ask = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        LoadingActivityStartTest.screenshot(ask.getRootView(), "open_app");
        ask.findViewById(R.id.positive_tv).performClick();
        // The started activity carries the link unchanged as its data.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse(link), opened.getData());
    }

    /** A tap on a link to the URL, as the page engine reports it to the tab's client. */
    public static WebResourceRequest linkTap(String url) {
        // Main frame, not a redirect, with a user gesture, GET and no headers: a plain tap on a
        // link as shouldOverrideUrlLoading sees it.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
