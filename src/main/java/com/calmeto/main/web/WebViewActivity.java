/*
 * Hosts a swipe-dismissable web page whose address comes from the launching intent's "URL" extra,
 * with JavaScript enabled and a bridge object named toMainPage that passes a string from page
 * script to BrowserNavigator.INSTANCE.openUrl. Before loading, one hard-coded sign-in address
 * triggers a wipe of history, form data, cache and cookies, and one hard-coded watch address gets
 * the "VIDEO_ID" extra appended. onPause and onResume share the paused flag so that, when the
 * "FINISH" extra is set, coming back to the screen closes it. onTokenResult either reloads the
 * page or finishes the activity, depending on loadAfterLogin.
 */
package com.calmeto.main.web;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.syrenor.process.BrowserNavigator;
import com.syrenor.spn.account.UserBean;
import com.syrenor.spn.account.YoutubeTokenDetector;
import com.common.unit.DebugConfig;
import com.common.unit.GuardedHandler;
import com.calmeto.main.swipefinish.SwipeBackActivity;
import com.calmeto.main.swipefinish.SwipeBackLayout;
import com.tx.webkit.CookieManager;

import free.speedvpn.video.downloader.R;

public class WebViewActivity extends SwipeBackActivity implements YoutubeTokenDetector.TokenCallback {

    private com.tx.webkit.WebView webView;
    private ProgressBar progressBar;
    private LinearLayout loginLayout;
    /**
     * Starts empty and is replaced by the intent extra, which can be null, hence the null checks
     * before each comparison below.
     */
    private String url = "";

    private GuardedHandler handler = new GuardedHandler();

    /**
     * Chooses the branch taken in onTokenResult.
     */
    private boolean loadAfterLogin;
    /**
     * Set from the "FINISH" extra and read only in onResume.
     */
    private boolean finishOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        webView = (com.tx.webkit.WebView) findViewById(R.id.webview);
        progressBar = findViewById(R.id.myProgressBar);
        loginLayout = findViewById(R.id.loginning_layout);

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("URL");
            finishOnResume = intent.getBooleanExtra("FINISH", false);
        }

        if (webView.getSettings() != null) {
            webView.getSettings().setJavaScriptEnabled(true);
        }
        // Page script can call toMainPage.guide(url); the call is forwarded with this activity as
        // the context.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void guide(String param) {
                BrowserNavigator.INSTANCE.openUrl(WebViewActivity.this, param);
            }
        }, "toMainPage");

        if (url != null && url.equals("https://accounts.google.com/ServiceLogin?service=youtube&ltmpl=mobile&uilel=3&continue=https%3A%2F%2Fm.youtube.com%2Fsignin%3Fapp%3Dm%26noapp%3D1%26action_handle_signin%3Dtrue")) {
            if (webView.getSettings() != null) {
                webView.getSettings().setCacheMode(2);
                webView.getSettings().setBlockNetworkImage(true);
            }

            // History, form data, cache and every cookie are cleared so the sign-in page starts
            // without stored state from earlier browsing.
            webView.clearHistory();
            webView.clearFormData();
            webView.clearCache(true);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
        }

        if (url != null && url.equals("https://www.youtube.com/watch?")) {
            // Reaching this branch implies intent was non-null, since url otherwise keeps its
            // empty default; the extra is appended as the v query parameter, so a missing extra
            // yields "v=null".
            String vid = intent.getStringExtra("VIDEO_ID");
            url += "v=" + vid;
        }

        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }

        setupWebView();
    }

    private void setupWebView() {
    }

    /**
     * Set by the first onPause and never reset, so the onResume right after creation does not
     * finish, but every later one does when finishOnResume is true.
     */
    boolean paused = false;
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused && finishOnResume) {
            finish();
        }
    }

    @Override
    public void onTokenResult(UserBean userBean) {
        // When true, the token result only reloads the stored url.
        if (loadAfterLogin == true) {
            webView.loadUrl(url);
            setupWebView();
        } else {
            DebugConfig.log("200717s-WebViewActivity-onGetAccount-userBean->" + userBean);
            // RESULT_OK is set only when no user came back; otherwise the result is left unchanged
            // before finishing.
            if (userBean == null) {
                setResult(RESULT_OK);
            }

            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.setBlocked(true);
        }
    }

}
