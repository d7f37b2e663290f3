/*
 * Shows one web page in a browser tab's web view inside a plain activity, set up from intent
 * extras: URL, optional inline HTML, title, theme color and an analytics event. onCreate reads the
 * extras, binds the views, builds the tab, then logs the show event and applies the color. getUrl
 * must run before bindViews and setupWebView, because it sets showTitleBar, which decides whether
 * the title bar is hidden and a floating back button is added. The web view and chrome client
 * callbacks forward to protected hooks that subclasses can override, and the web view stays
 * invisible until a page finishes loading. Lifecycle callbacks attach, detach and destroy the tab,
 * and back navigation walks the tab's history before finishing.
 */
package com.syrenor.spn.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.Unit;

import com.syrenor.util.DisplayUtils;
import com.syrenor.util.StatusBarUtils;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.BaseSplashActivity;
import com.syrenor.spn.locationbar.UrlProgressBar;
import com.syrenor.spn.tab.CustomWebView;
import com.syrenor.spn.tab.TabChromeClient;
import com.syrenor.spn.tab.TabWebViewClient;
import com.syrenor.spn.tab.WebViewTab;
import com.syrenor.spn.tab.BrowserTab;
import com.syrenor.spn.ui.TitleLayout;
import com.tx.webkit.JsResult;
import com.tx.webkit.WebResourceError;
import com.tx.webkit.WebResourceRequest;

import free.speedvpn.video.downloader.R;

/**
 * Implements OnClickListener only for the floating back button that is created when the title bar
 * is hidden.
 */
public class TxSimpleWebActivity extends BaseSplashActivity implements View.OnClickListener {

    private View titleLayoutView;
    private TitleLayout titleLayout;
    private UrlProgressBar progressBar;
    /**
     * Created in setupWebView; the lifecycle methods still check it for null before use.
     */
    private BrowserTab tab = null;
    protected String mUrl = null;
    /**
     * HTML from extra_web_content; when non-empty it is loaded with mUrl as base URL instead of
     * fetching mUrl.
     */
    private String webContent = null;
    private TextView loadStateText;
    /**
     * The title extra; when it is non-null, the page's own title never replaces it (see
     * onReceivedTitle).
     */
    private String title = null;
    private boolean vpnEnabled = false;

    private boolean pendingFlag = false;
    /**
     * Set by getUrl from the URL's title query parameter, and read afterwards by bindViews and
     * addBackButton.
     */
    private boolean showTitleBar = true;
    /**
     * Created only when showTitleBar is false; otherwise it stays null.
     */
    private ImageView backButton;
    private String titleExtra = null;
    private ViewGroup contentContainer;
    /**
     * -1 means no color extra was passed; any other value recolors the header, content area and
     * status bar.
     */
    private int themeColor = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeColor = getIntent().getIntExtra("extra_color", -1);
        setContentView(R.layout.common_tab_activity);
        // Must come before bindViews and setupWebView, since getUrl also decides showTitleBar.
        mUrl = getUrl();
        title = getTitleExtra();
        webContent = getIntent().getStringExtra("extra_web_content");
        titleExtra = getIntent().getStringExtra("extra_title");
        vpnEnabled = getIntent().getBooleanExtra("extra_vpn", false);
        bindViews();
        // Needs contentContainer, which bindViews has just looked up.
        setupWebView();
        sendShowEvent();
        // Runs after bindViews because it paints the views bound there.
        applyThemeColor();
    }

    private void applyThemeColor() {
        // With a color, the title and back icon turn white for contrast, and the light-status-bar
        // flag is cleared to suit the colored background.
        if (themeColor != -1) {
            titleLayoutView.setBackgroundColor(themeColor);
            titleLayout.setBackgroundColor(themeColor);
            contentContainer.setBackgroundColor(themeColor);
            titleLayout.setTitleColor(getResources().getColor(R.color.white));
            titleLayout.setBackIcon(R.drawable.abc_flow_back_d);
            setStatusBarColor2(themeColor);
            StatusBarUtils.INSTANCE.setLightStatusBar(this, false);
        }
    }

    @Override
    protected boolean shouldExtendUnderStatusBar() {
        // Content is drawn under the status bar only when a theme color paints the header.
        return themeColor != -1;
    }

    private void sendShowEvent(){
        String event = getIntent().getStringExtra("extra_event");
        String curPage = getIntent().getStringExtra("extra_curpage");
        // Logged only when both the event name and the current page extras are non-empty.
        if (!TextUtils.isEmpty(event) && !TextUtils.isEmpty(curPage)) {
            AnalyticsFacade.logEventContext(this, event, "show", curPage);
        }
    }

    protected String getTitleExtra() {
        String string = getIntent().getStringExtra("extra_title");
        if (string != null) {
            return string;
        }
        return null;
    }

    /**
     * Returns extra_url unchanged, or "" when it is absent, in which case showTitleBar keeps its
     * default of true.
     */
    protected String getUrl() {
        String url = getIntent().getStringExtra("extra_url");
        if (url != null) {
            // A "title=0" query parameter hides the title bar
            Uri uri = Uri.parse(url);
            String titleParam = uri.getQueryParameter("title");
            // Example: "...?title=0" hides the bar; "title=1" or no title parameter gives null or
            // another value, so the bar stays.
            showTitleBar = !"0".equalsIgnoreCase(titleParam);
            return url;
        }
        return "";
    }

    /**
     * Overload taking a String; it does nothing before bindViews has set titleLayout.
     */
    protected void setTitle(String title) {
        if (titleLayout != null) {
            titleLayout.setTitle(title);
        }
    }

    private void setupWebView(){
        // The tab's current node is cast to WebViewTab, and the same node is passed to both
        // clients below.
        tab = BrowserTab.Companion.createTab(this);
        CustomWebView webView = ((WebViewTab) tab.getCurrentNode()).getWebView();
        webView.getSettings().setSupportMultipleWindows(false);
        contentContainer.addView(webView);
        // Added after the web view, so the back button sits above it in the container's drawing
        // order.
        addBackButton();
        // Kept hidden until onPageFinished, so the loading text shows instead of a partly drawn
        // page.
        webView.setVisibility(View.INVISIBLE);
        // With inline HTML, mUrl serves as both the base URL for relative links and the history
        // URL; otherwise mUrl is loaded directly, and it is "" when extra_url is absent.
        if (!TextUtils.isEmpty(webContent)) {
            webView.loadDataWithBaseURL(mUrl, webContent, "text/html", "UTF-8", mUrl);
        } else {
            webView.loadUrl(mUrl);
        }
        // Keeps TabWebViewClient's behavior except where overridden; both onReceivedError variants
        // route to onLoadError.
        webView.setWebViewClient(new TabWebViewClient(this,tab,(WebViewTab) tab.getCurrentNode()){

            @Override
            public void onPageStarted(com.tx.webkit.WebView view, String url, Bitmap favicon) {
                TxSimpleWebActivity.this.onPageStarted(view,url,favicon);
            }

            @Override
            public void onPageFinished(com.tx.webkit.WebView view, String url) {
                TxSimpleWebActivity.this.onPageFinished(view,url);
            }

            @Override
            public void onReceivedError(com.tx.webkit.WebView view, int errorCode, String description, String failingUrl) {
                TxSimpleWebActivity.this.onLoadError(view);
            }

            @Override
            public void onReceivedError(com.tx.webkit.WebView webView1, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                TxSimpleWebActivity.this.onLoadError(webView1);
            }

            @Override
            public boolean shouldOverrideUrlLoading(com.tx.webkit.WebView view, String url) {
                // onUrlLoading only observes the URL; the override decision still comes from the
                // superclass.
                TxSimpleWebActivity.this.onUrlLoading(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
        webView.setWebChromeClient(new TabChromeClient(this,tab,(WebViewTab) tab.getCurrentNode()){
            @Override
            public void onProgressChanged(com.tx.webkit.WebView view, int newProgress) {
                TxSimpleWebActivity.this.onProgressChanged(view,newProgress);
            }

            @Override
            public void onReceivedTitle(com.tx.webkit.WebView view, String title) {
                TxSimpleWebActivity.this.onReceivedTitle(view,title);
            }

            // Empty body: received favicons are ignored.
            @Override
            public void onReceivedIcon(com.tx.webkit.WebView view, Bitmap icon) {
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                super.onConsoleMessage(message, lineNumber, sourceID);
            }

            @Override
            public boolean onJsAlert(com.tx.webkit.WebView view, String url, String message, JsResult result) {
                super.onJsAlert(view, url, message, result);
                return false;
            }

            @Override
            public boolean onJsConfirm(com.tx.webkit.WebView view, String url, String message, JsResult result) {
                super.onJsConfirm(view, url, message, result);
                return true;
            }
        });
        if (!showTitleBar) {
            // Without a title bar the floating back button scrolls away with the first 50dp of the page
            ((CustomWebView)webView).setScrollListener(new CustomWebView.OverScrollListener() {
                @Override
                public void onOverScrolled(CustomWebView view, int scrollX, int scrollY, int clampedX, int clampedY, int maxOverScrollX, int maxOverScrollY) {
                    // Example: where 50dp is 150px, scrollY 60 shifts the button's content up
                    // 60px; from 150 on, no update is made, so the last offset stays. Negative
                    // overscroll is clamped to 0.
                    if (scrollY < DisplayUtils.dpToPx(TxSimpleWebActivity.this, 50)) {
                        backButton.scrollTo(0, Math.max(0, scrollY));
                    }
                }
            });
        }
    }

    private void addBackButton() {
        // Only without a title bar, where this button takes over the title bar's back action.
        if (showTitleBar) return;

        backButton = new ImageView(this);
        backButton.setImageResource(R.drawable.abc_common_back_white_d);
        backButton.setOnClickListener(this);
        // 16dp of top-left padding inside the 40dp square leaves 24dp for the icon.
        backButton.setPadding(DisplayUtils.dpToPx(this, 16), DisplayUtils.dpToPx(this, 16), 0, 0);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtils.dpToPx(this, 40), DisplayUtils.dpToPx(this, 40));
        contentContainer.addView(backButton, params);
    }

    protected void onPageStarted(com.tx.webkit.WebView view, String url, Bitmap favicon) {
        progressBar.setProgress((int) 1);
        loadStateText.setText(getResources().getString(R.string.theme_loading));
    }

    protected void onPageFinished(com.tx.webkit.WebView view, String url) {
        // Forces the bar to full, whatever the last reported progress was.
        progressBar.setProgress((int) 100);
        // After the first finished load, the web view becomes visible and stays visible.
        loadStateText.setVisibility(View.GONE);
        ((WebViewTab) tab.getCurrentNode()).getWebView().setVisibility(View.VISIBLE);
    }

    protected void onProgressChanged(com.tx.webkit.WebView view, int newProgress) {
        progressBar.setProgress((int) newProgress);
    }

    /**
     * The page's title is used only when no title extra was given.
     */
    protected void onReceivedTitle(com.tx.webkit.WebView view, String title) {
        if (this.title == null) {
            setTitle(title);
        }
    }

    /**
     * Empty hook for subclasses, reached from both error callback forms.
     */
    protected void onLoadError(com.tx.webkit.WebView view) {

    }

    /**
     * Empty hook for subclasses, called with each URL before the superclass decides whether to
     * override loading.
     */
    protected void onUrlLoading(String url) {

    }

    private void bindViews() {
        titleLayoutView = findViewById(R.id.title_layout);
        titleLayout = (TitleLayout) findViewById(R.id.title_bar).findViewById(R.id.title_bar);
        // Relies on showTitleBar having already been set by getUrl in onCreate.
        if (!showTitleBar) {
            titleLayoutView.setVisibility(View.GONE);
        } else {
            // The title bar's back arrow goes through onBackPressed, so it walks the same history
            // as the system back key.
            titleLayout.setBackClickListener(this::goBack);
            titleLayout.setTitle(title);
        }

        contentContainer = (ViewGroup) findViewById(R.id.content);

        progressBar = (UrlProgressBar) findViewById(R.id.fans_progressbar);
        progressBar.setBackgroundColor(getResources().getColor(R.color.transparent));
        loadStateText = (TextView) findViewById(R.id.load_state_text);
        loadStateText.setTextColor(getResources().getColor(R.color.common_text_light));
    }

    /**
     * Returns Unit to fit the Kotlin function type that setBackClickListener takes.
     */
    private Unit goBack() {
        onBackPressed();
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // attach and detach follow the activity's foreground state; onDestroy releases the tab for
        // good.
        if (tab != null) tab.attach();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (tab != null) tab.detach();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tab != null) tab.destroy();
    }

    @Override
    public void onBackPressed() {
        // Steps back through the tab's history while there is any, and finishes only from the
        // first page.
        if (tab != null && tab.canGoBack()) {
            tab.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the floating back button is registered with this listener.
        if (v == backButton) {
            onBackPressed();
        }
    }
}
