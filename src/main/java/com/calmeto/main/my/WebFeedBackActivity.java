/*
 * Shows a web page in a swipe-back screen, using the URL, title and optional rating from the
 * launching intent. onCreate configures the WebView, appends app and device fields to its user
 * agent, loads the URL, and installs a chrome client. That client drives the progress bar and
 * answers page file choosers by opening a system picker with request code 16. onActivityResult
 * passes the picked URIs back through the stored filePathCallback and then clears it, so each
 * chooser request gets one answer. onDestroy hides the keyboard and shuts down the shared handler.
 */
package com.calmeto.main.my;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrenor.process.AnalyticsFacade;
import com.common.unit.GuardedHandler;
import com.calmeto.main.request.ServerApi;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.swipefinish.SwipeBackActivity;
import com.calmeto.main.swipefinish.SwipeBackLayout;
import com.calmeto.main.util2.DeviceInfoUtil;
import com.calmeto.main.util2.DeviceUtil;
import com.calmeto.main.util2.ResourceUtil;

import free.speedvpn.video.downloader.R;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.UidProvider;

public class WebFeedBackActivity extends SwipeBackActivity {
    /**
     * Callback of the chooser request still waiting for an answer, or null when none is pending.
     * It is set in onShowFileChooser and cleared after every answer.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private WebView webView;
    /**
     * Both are replaced by getStringExtra, which can return null, so later checks test for null as
     * well as empty.
     */
    private String url = "", title = "";
    private ProgressBar progressBar;
    private LinearLayout loadingLayout;
    /**
     * Holds -1 when the intent had no rating; that value keeps the rating field out of the user
     * agent.
     */
    private float rating;
    /**
     * Has its callbacks removed and is marked blocked in onDestroy.
     */
    private GuardedHandler handler = new GuardedHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_feedback);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        AnalyticsFacade.setUserId("sd_all_feedback_click");

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("URL");
            title = intent.getStringExtra("TITLE");
            // The -1 default is the "no rating" marker compared against in the user-agent step.
            rating = intent.getFloatExtra("rating", -1);
        }

        initTitleBar();

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.myProgressBar);
        loadingLayout = findViewById(R.id.loginning_layout);
        //加载webview
        if (webView.getSettings() != null) {
            WebSettings settings = webView.getSettings();
            webView.getSettings().setJavaScriptEnabled(true);
            settings.setAppCachePath(getFilesDir().getAbsolutePath() + "cache/");
            settings.setAppCacheMaxSize(20 * 1024 * 1024);//20M
            settings.setJavaScriptEnabled(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(true);
            settings.setUseWideViewPort(true);
            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAppCacheEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportZoom(true);
            settings.setLoadWithOverviewMode(true);
            settings.setBuiltInZoomControls(true);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            settings.setBlockNetworkImage(false);
            // Mixed-content mode exists only from API 21, hence the guard.
            if (Build.VERSION.SDK_INT >= 21) {
                webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            // The fields below travel in the user agent, not in the loaded URL. Each step extends
            // the previous string, starting with "?ver=<app version>".
            String userAgent = webView.getSettings().getUserAgentString();//	获取默认的userAgent
            String appVersion = "?ver=" + ServerApi.getVersion(DvbApplication.getContext());//添加 版本号
            String systemVer = appVersion + "&systemVer=" + Build.VERSION.RELEASE; //添加 系统版本号
            String deviceInfo = systemVer + "&deviceType=" + DeviceUtil.getDeviceModel();//手机型号
            String channelInfo = deviceInfo + "&channel=" + DeviceInfoUtil.getChannel(DvbApplication.getContext(), false); //渠道id
            String androidid = channelInfo + "&mid=" + UidProvider.getUid(BaseApplication.getInstance());//mid
            // A rating of 4 prints as "&rating=4.0" at the end. Rating -1 leaves the string ending
            // at the mid field.
            String ratingInfo = rating != -1 ? androidid + "&rating=" + rating : androidid;//评论
            // The result is "<default
            // UA>;?ver=…&systemVer=…&deviceType=…&channel=…&mid=…[&rating=…]".
            webView.getSettings().setUserAgentString(userAgent + ";" + ratingInfo);//设置userAgent
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setVerticalScrollBarEnabled(true);
            webView.setScrollbarFadingEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.requestFocus();
        }
        // A null or empty URL leaves the page blank.
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden. Any lower value shows it again if hidden, so a later
                // navigation brings the bar back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            // Only the first accept type picks the picker. A type containing "image" opens the
            // image collection, and one containing "video" opens the video collection.
            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                // Kept so onActivityResult can answer this request once the picker returns.
                WebFeedBackActivity.this.filePathCallback = filePathCallback;
                if (acceptTypes[0].contains("image")) {//加载相册photoPicker
                    Intent intent = null;
                    // Below API 19 a GET_CONTENT intent filtered by MIME type is used; from 19 on,
                    // PICK on the external MediaStore collection is used.
                    if (Build.VERSION.SDK_INT < 19) {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                    } else {
                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }
                    // Code 16 must match the check in onActivityResult, or the callback is never
                    // answered.
                    startActivityForResult(intent, 16);
                } else if (acceptTypes[0].contains("video")) {
                    Intent intent = null;
                    if (Build.VERSION.SDK_INT < 19) {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("video/*");
                    } else {
                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    }
                    startActivityForResult(intent, 16);
                } else if (acceptTypes[0].equals("video/mp4")) {
                    Intent intent = null;
                    if (Build.VERSION.SDK_INT < 19) {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("video/mp4");
                    } else {
                        intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    }
                    startActivityForResult(intent, 16);
                } else {
                    // Unsupported types get an immediate null answer and the slot is cleared, so
                    // the page is not left waiting.
                    filePathCallback.onReceiveValue(null);
                    WebFeedBackActivity.this.filePathCallback = null;
                }
                // Returning true tells the WebView the app owns this request, which is why every
                // branch must eventually call onReceiveValue.
                return true;
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // getCurrentFocus can be null. Any exception here is caught, so a failed keyboard hide
        // does not stop teardown.
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Drops anything still queued and marks the handler blocked once the screen is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.setBlocked(true);
        }
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        ImageView iv_close = findViewById(R.id.close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before finishing, as onDestroy also does, with the same catch
                // for a missing focus view.
                try {
                    InputMethodManager imm = (InputMethodManager) WebFeedBackActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
        TextView title_bar = findViewById(R.id.title_bar);
        // A null or empty title falls back to a string resource.
        if (title != null && !title.equals("")) {
            title_bar.setText(title);
        } else {
            title_bar.setText(ResourceUtil.getString(R.string.setting_about_privacy));
        }
        TextView tv_complete = findViewById(R.id.tv_right_orange);
        // The right-side action of the shared title bar is hidden on this screen.
        tv_complete.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker request started by the chooser, code 16, is handled here.
        if (requestCode == 16) {
            // No pending request means there is nothing to answer.
            if (filePathCallback == null) {
                return;
            }
            // A cancelled pick with no data returns null to the page and frees the slot.
            if (data == null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
                return;
            }
            String dataString = data.getDataString();
            ClipData clipData = data.getClipData();
            Uri[] results = null;
            // Multiple selection arrives as ClipData, with one URI per item.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = clipData.getItemAt(i).getUri();  //获取返回所选文件列表
                }
            }
            // A non-empty data string replaces the ClipData array. For example, 3 clip items plus
            // a data string give a single-entry result.
            if (!TextUtils.isEmpty(dataString)) { //获取返回所选文件
                results = new Uri[]{Uri.parse(dataString)};
            }
            // results is null when neither source was present. The callback is cleared after every
            // answer, so a second result does nothing.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }
}
