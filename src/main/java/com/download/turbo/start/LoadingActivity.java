/*
 * Launch screen that records a first-launch time, starts several remote config and rule fetches,
 * logs a launch event, requests a "launch" ad and then routes the user. A plain launch reaches
 * MainActivity through a delayed runnable after 1.5 s, and the activity then finishes. A launch
 * with action MAIN and extras source "fcm", type "url" and non-empty content starts MainActivity
 * at once and passes the URL to BrowserNavigator. onDestroy removes the pending runnable, so
 * leaving during the wait stops the delayed entry.
 */
package com.download.turbo.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import co.calmeto.lib.ad.AdLoader;
import co.calmeto.lib.ad.country.CountryCodes;

import com.syrenor.process.BrowserNavigator;
import com.syrenor.process.MainActivity;
import com.syrenor.spn.browser.WebJsInjector;
import com.common.unit.AnalyticsReporter;
import com.common.unit.ApmTracker;
import com.common.unit.AppHelper;
import com.calmeto.main.OnlineConfigManager;
import com.calmeto.main.adblock.AdBlockRules;
import com.calmeto.main.adconfig.AdConfigManager;
import com.calmeto.main.search2.SqContentManager;
import com.calmeto.main.start.BottomNavActivity;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.Prefs;

public class LoadingActivity extends Activity {

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main looper.
     */
    private Handler handler = new Handler();
    /**
     * One shared instance, because onDestroy can only cancel the delayed entry with
     * removeCallbacks when it passes the same object that enterMain posted.
     */
    private final Runnable enterMainRunnable = new Runnable() {
        @Override
        public void run() {
            startMainActivity();
            finish();
        }
    };


    /**
     * Makes onAttachedToWindow compute the enabled flag only once for each activity instance.
     */
    private boolean isFirstAttach = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // -1 is the "never stored" default, so only the first launch writes the current time and
        // later launches keep that first value.
        if (Prefs.getLong("rate_us_first_show_date", -1) == -1) {
            Prefs.putLong("rate_us_first_show_date", System.currentTimeMillis());
        }

        hideSystemUi();
        initViews();
        initSdks();
        AnalyticsReporter.logEvent("dl_app_launch");

        // Every route below ends in finish(), either right away or after the 1.5 s delay.
        handleIntent(getIntent());

        //Preload ad
        loadAd();
    }

    /**
     * Only starts the ad request with a country-code source tag; routing does not wait for it.
     */
    private void loadAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this);
        AdLoader loader = builder.setSourceTag(CountryCodes.INSTANCE.getCountryCode(getApplicationContext()))
                .setPlacement("launch")
                .build();
        loader.load();

    }

    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        final String from = intent.getStringExtra("source");
        Log.d("FCM", "handleIntent: action = " + action);
        // Only an exact MAIN action together with source "fcm" goes on to the notification path;
        // for example, a normal launcher tap with no "source" extra takes the delayed route.
        if (TextUtils.isEmpty(action)
                || !Intent.ACTION_MAIN.equals(action)
                || TextUtils.isEmpty(from)
                || !"fcm".equals(from)) {
            enterMain();
            return;
        }
        Log.d("FCM", "handleIntent: from = " + from);
        dealFcmMessage(intent);
        // Set only on the "fcm" path, after the message has been routed.
        BaseApplication.versionCode = 20;
    }

    private void dealFcmMessage(Intent intent) {
        final String type = intent.getStringExtra("type");
        final String content = intent.getStringExtra("content");
        Log.d("FCM", "dealFcmMessage: type = " + type);
        Log.d("FCM", "dealFcmMessage: content = " + content);
        // Only type "url" opens a page; a null type or any other value falls back to the delayed
        // main screen.
        if (type != null && "url".equals(type)) {
            parseUrlData(content);
            return;
        }
        enterMain();
    }

    /**
     * Starts MainActivity first and then hands the URL to BrowserNavigator, with no delay, before
     * finishing. An empty or null URL takes the 1.5 s route instead.
     */
    private void parseUrlData(String url) {
        if (TextUtils.isEmpty(url)) {
            enterMain();
            return;
        }
        Log.d("FCM", "parseUrlData: yes");
        startMainActivity();
        BrowserNavigator.INSTANCE.openUrl(this, url);
        finish();
    }

    /**
     * setSystemUiVisibility replaces the whole flag set, so the light status bar flag is the only
     * flag left on.
     */
    public void hideSystemUi() {
        final Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private void enterMain() {
        Log.d("FCM", "enterMain: ");
        // The 1500 ms wait is the splash time; enterMainRunnable then starts MainActivity and
        // finishes.
        handler.postDelayed(enterMainRunnable, 1500L);
    }

    /**
     * Only MainActivity is launched here.
     */
    private void startMainActivity() {
        new Intent(this, BottomNavActivity.class);
        startActivity(new Intent(this, MainActivity.class));
        Log.d("FCM", "startMainActivity: ");
    }


    private void initViews() {
    }

    /**
     * Five requests fired in this order; none of them is awaited before routing.
     */
    private void initSdks() {
        OnlineConfigManager.getInstance().fetchConfig();

        SqContentManager.getInstance().updateIfNeeded();

        AdBlockRules.getInstance().fetchRules();

        AdConfigManager.getInstance().fetchConfigs();

        WebJsInjector.getInstance().requestWebJsAllSites();
    }

    @Override
    protected void onResume() {
        // Tracker marks placed before and after super.onResume, with labels built by the static
        // helpers below.
        ApmTracker.track(() -> getResumeTrackingStart());
        super.onResume();
        ApmTracker.track(() -> getResumeTrackingEnd());
    }

    @Override
    protected void onPause() {
        ApmTracker.track(() -> getPauseTrackingStart());
        super.onPause();
        ApmTracker.track(() -> getPauseTrackingEnd());
    }

    @Override
    protected void onDestroy() {
        // Removes a still-pending delayed entry, for example when back is pressed inside the 1.5 s
        // wait, so MainActivity is not started after this screen is gone.
        handler.removeCallbacks(enterMainRunnable);
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isFirstAttach) {
            isFirstAttach = false;
            // The result goes into a static field of BottomNavActivity.
            BottomNavActivity.enabledFlag = AppHelper.getEnabledFlag(this);
        }
    }

    //----------------------- Tracker code line start -----------------------
    private static String getResumeTrackingStart() {
        // The four labels differ only in the lifecycle method and the 01/99 suffix, which mark the
        // calls made before and after the super call.
        return "210110s-" + LoadingActivity.class.getSimpleName() + "-onResume-01";
    }

    private static String getResumeTrackingEnd() {
        return "210110s-" + LoadingActivity.class.getSimpleName() + "-" + "onResume-99";
    }

    private static String getPauseTrackingStart() {
        return "210110s-" + LoadingActivity.class.getSimpleName() + "-onPause-01";
    }

    private static String getPauseTrackingEnd() {
        return "210110s-" + LoadingActivity.class.getSimpleName() + "-" + "onPause-99";
    }
    //----------------------- Tracker code line end -----------------------
}
