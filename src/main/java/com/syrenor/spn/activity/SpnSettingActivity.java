/*
 * Shows the app's settings screen and keeps each row in step with the stored preferences in
 * AppPreferences.INSTANCE. onCreate reads every toggle's stored value into its row, wires the rows
 * to onClick, fills in the download folder and the language name, and registers on the event bus.
 * onClick flips a toggle's view and writes the new value back, or opens the screen that goes with
 * the row. Results and later changes come back through onActivityResult (download folder),
 * onResume (search engine label) and the relaunch event, which closes the screen. Seven quick taps
 * on the title open SettingActivity.
 */
package com.syrenor.spn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import com.syrenor.util.StringChecker;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.BaseSplashActivity;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.ui.CommonForwardItemView;
import com.syrenor.spn.ui.CommonToggleItemView;
import com.syrenor.spn.ui.TitleLayout;
import com.syrenor.spn.ui.ToastHelper;
import com.common.unit.report.ReportPayload;
import com.common.unit.ui.BusRegistrar;
import com.calmeto.main.home.bean.EventbusEvents;
import com.calmeto.main.my.AboutActivity;
import com.calmeto.main.my.WebFeedBackActivity;
import com.calmeto.main.settings.SetLanguageActivity;
import com.calmeto.main.settings.model.LanguageItem;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.start.SettingActivity;
import com.calmeto.main.view.RateUsDialog;
import com.google.gson.Gson;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import us.zaltemex.common.cache.AssetReader;
import us.zaltemex.common.cache.Prefs;

public final class SpnSettingActivity extends BaseSplashActivity implements View.OnClickListener {
    /**
     * Assigned at the start of onCreate. Every read is followed by a check that throws if the
     * field is still null, so it must not be used before onCreate runs.
     */
    private AppPreferences settings;

    /**
     * Holds the timestamps in milliseconds of the most recent title taps, oldest first.
     * countTitleTaps keeps at most seven.
     */
    private final ArrayList<Long> clickTimes = new ArrayList<>();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the BusRegistrar.register call at the end of onCreate, so the relaunch event
        // stops reaching a destroyed screen.
        BusRegistrar.unregister(this);
    }

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        AppPreferences appPreferences = AppPreferences.INSTANCE;
        // Must come before the toggle rows below, because each row reads its starting state from
        // this field.
        this.settings = appPreferences;
        setContentView(R.layout.activity_setting_common);
        ((TitleLayout)findViewById(R.id.title_bar)).setTitle(getResources().getString(R.string.setting));
        // The title bar's back arrow closes this screen
        final class BackClickAction extends Lambda implements Function0 {
            BackClickAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                closeScreen();
                return Unit.INSTANCE;
            }

            public final void closeScreen() {
                SpnSettingActivity.this.finish();
            }
        }
        ((TitleLayout)findViewById(R.id.title_bar)).setBackClickListener(new BackClickAction());
        ((TitleLayout)findViewById(R.id.title_bar)).setTitleClickListener(p->{
            countTitleTaps();
        });
        ((CommonForwardItemView)findViewById(R.id.setting_font_view)).setForwardVisibility(View.GONE);
        ((CommonForwardItemView)findViewById(R.id.setting_font_view)).hideLine();
        ((CommonForwardItemView)findViewById(R.id.setting_font_view)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.setting_download_view)).setOnClickListener(this);
        // Each toggle row shows the stored value here. onClick later sets the opposite of what the
        // view shows and saves it, so the view and the preference stay equal only if nothing else
        // changes either one while this screen is open.
        AppPreferences appPreferences1 = this.settings;
        if (appPreferences1 == null)
            Intrinsics.throwUninitializedPropertyAccessException("mSettings");
        ((CommonToggleItemView)findViewById(R.id.setting_restore_page_view)).setToggleState(appPreferences1.getRestoreLastUnclosedTab());
        ((CommonToggleItemView)findViewById(R.id.setting_restore_page_view)).setOnClickListener(this);
        // This row keeps its state and listener but is hidden. Making it
        // visible needs no other change.
        CommonToggleItemView commonToggleItemView = findViewById(R.id.setting_restore_page_view);
        Intrinsics.checkNotNullExpressionValue(commonToggleItemView, "setting_restore_page_view");
        commonToggleItemView.setVisibility(View.GONE);
        AppPreferences appPreferences2 = this.settings;
        if (appPreferences2 == null)
            Intrinsics.throwUninitializedPropertyAccessException("mSettings");
        ((CommonToggleItemView)findViewById(R.id.setting_gesture_switch_view)).setToggleState(appPreferences2.getGestureSwipeSwitch());
        ((CommonToggleItemView)findViewById(R.id.setting_gesture_switch_view)).setOnClickListener(this);
        ((CommonToggleItemView)findViewById(R.id.setting_gesture_switch_view)).hideLine();
        AppPreferences appPreferences3 = this.settings;
        if (appPreferences3 == null)
            Intrinsics.throwUninitializedPropertyAccessException("mSettings");
        ((CommonToggleItemView)findViewById(R.id.setting_bottom_discolor_follow_webpage)).setToggleState(appPreferences3.getAutoBottomBarDiscolorFollowWebpage());
        ((CommonToggleItemView)findViewById(R.id.setting_bottom_discolor_follow_webpage)).setOnClickListener(this);
        ((CommonToggleItemView)findViewById(R.id.setting_bottom_discolor_follow_webpage)).hideLine();
        AppPreferences appPreferences4 = this.settings;
        if (appPreferences4 == null)
            Intrinsics.throwUninitializedPropertyAccessException("mSettings");
        ((CommonToggleItemView)findViewById(R.id.setting_bottom_collapse_switch_view)).setToggleState(appPreferences4.isAutoBottomBarCollapseAllowed());
        ((CommonToggleItemView)findViewById(R.id.setting_bottom_collapse_switch_view)).setOnClickListener(this);
        ((CommonToggleItemView)findViewById(R.id.setting_bottom_collapse_switch_view)).hideLine();
        ((CommonForwardItemView)findViewById(R.id.setting_clear_trace_view)).setForwardVisibility(View.GONE);
        ((CommonForwardItemView)findViewById(R.id.setting_clear_trace_view)).hideLine();
        ((CommonForwardItemView)findViewById(R.id.setting_clear_trace_view)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.setting_search_engine_view)).setOnClickListener(this);
        AppPreferences appPreferences5 = this.settings;
        if (appPreferences5 == null)
            Intrinsics.throwUninitializedPropertyAccessException("mSettings");
        ((CommonToggleItemView)findViewById(R.id.setting_ad_filter_view)).setToggleState(appPreferences5.getPreUserAdBlock());
        ((CommonToggleItemView)findViewById(R.id.setting_ad_filter_view)).setOnClickListener(this);
        ((CommonToggleItemView)findViewById(R.id.setting_ad_filter_view)).hideLine();
        AppPreferences appPreferences6 = this.settings;
        if (appPreferences6 == null)
            Intrinsics.throwUninitializedPropertyAccessException("mSettings");
        ((CommonToggleItemView)findViewById(R.id.setting_search_history_view)).setToggleState(appPreferences6.getSearchHistoryToggle());
        ((CommonToggleItemView)findViewById(R.id.setting_search_history_view)).setOnClickListener(this);
        ((CommonToggleItemView)findViewById(R.id.setting_search_history_view)).hideLine();
        ((RelativeLayout)findViewById(R.id.setting_user_login_view)).setOnClickListener(this);
        ((TextView)findViewById(R.id.setting_about)).setOnClickListener(this);
        ((TextView)findViewById(R.id.Privacy)).setOnClickListener(this);
        ((TextView)findViewById(R.id.RateUs)).setOnClickListener(this);
        ((CommonToggleItemView)findViewById(R.id.setting_set_default_browser)).setOnClickListener(this);
        ((TextView)findViewById(R.id.setting_use_help)).setOnClickListener(this);
        // The download folder text is filled in through post, so it is set later on the main
        // thread after the current work, not inline. onActivityResult overwrites the same view
        // when a new folder is picked.
        TextView textView = findViewById(R.id.setting_download_tips_tv);
        textView.post(new Runnable() {
            public final void run() {
                StringChecker.setText((TextView) SpnSettingActivity.this.findViewById(R.id.setting_download_tips_tv), AppPreferences.INSTANCE.getDefaultDownloadDir());
            }
        });
        // Logs one "show" event each time the screen is created, including after a recreation.
        AnalyticsFacade.logEventContext(this, "sdj_settings", "show", "settings");
        // This runs before register, so no bus event can arrive while the language row is still
        // being set up.
        setupLanguageView();
        BusRegistrar.register(this);
    }

    private void setupLanguageView() {
        // The user's saved language key; "en" is used when none has been stored.
        String currentLanguage = Prefs.getString("mmkv_key_language_user_selected", "en");
        // Reads the whole language list from the asset file each time the screen is created and
        // parses it with the list type from LanguageListTypeToken.
        Object gson = new Gson().fromJson(AssetReader.readAssetJoined(DvbApplication.getContext(), "conf_language.txt"), new LanguageListTypeToken().getType());
        // Throws if Gson returns null, as it does for empty input, so a missing or empty list ends
        // onCreate here rather than in the check below.
        Intrinsics.checkNotNullExpressionValue(gson, "Gson().fromJson(FileUtil\u2026uageEntity?>?>() {}.type)");
        List<LanguageItem> languages = (List<LanguageItem>) gson;
        // The row gets a click listener only when there is a key and at least one language.
        // Otherwise the value text keeps its layout default and tapping the row does nothing.
        if (!TextUtils.isEmpty(currentLanguage) && languages != null && !languages.isEmpty()) {
            for (LanguageItem item : languages) {
                // The key is compared without regard to case, so "EN" matches "en". The loop does
                // not stop at a match, so if several items match, the last one's name is shown.
                if (StringsKt.equals(currentLanguage, item.getKey(), true))
                    ((TextView)findViewById(R.id.tvLanguageValue)).setText((CharSequence)item.getName());
            }
            ((LinearLayout)findViewById(R.id.llLanguage)).setOnClickListener(a-> {
                // Opens the language picker. The new choice is shown only once this screen is
                // created again, since setupLanguageView runs only from onCreate.
                SetLanguageActivity.start(this);
            });
        }
    }

    // Seven title taps within 2.6 seconds open the hidden settings screen
    private final void countTitleTaps() {
        // Each tap adds the current time, then the list is trimmed back to the seven newest
        // entries.
        clickTimes.add(System.currentTimeMillis());
        // Only one entry is removed per tap, which is enough because the list can grow by at most
        // one at a time.
        if (clickTimes.size() > 7)
            clickTimes.remove(0);
        // Compares the newest and oldest of the last seven taps. For example, taps at 0, 400, ...,
        // 2400 ms span 2400 ms, which is under the limit and opens the screen. If the seventh tap
        // comes at 2600 ms, nothing opens and the window keeps sliding.
        if (clickTimes.size() == 7) {
            Long f = clickTimes.get(6);
            Intrinsics.checkNotNull(f);
            long nt = (f - clickTimes.get(0).longValue());
            if (nt < 2600) {
                // The window is cleared before the launch, so seven new taps are needed to open
                // the screen again. A tap just after a launch cannot trigger a second one.
                clickTimes.clear();
                // If the launch throws, the exception is swallowed: nothing is shown and the
                // screen stays as it is.
                try {
                    startActivity(new Intent(this, SettingActivity.class));
                } catch (Exception exception) {}
            }
        }

    }

    protected void onResume() {
        // The search engine label is refreshed on every resume, so a choice made in
        // SpnSearchEngineActivity shows up when the user comes back.
        super.onResume();
        ((TextView)findViewById(R.id.setting_search_engine_tips)).setText(AppPreferences.INSTANCE.getSearchEngineType().getNameResId());
    }

    @Override
    public void onClick(View v) {
        // Each toggle case below follows the same steps: read the view's state, set the opposite,
        // then save that value. Some cases also log an on or off event.
        Intrinsics.checkNotNullParameter(v, "v");
        // A view whose id matches no case does nothing.
        switch (v.getId()) {
            // Opens the privacy policy page in WebFeedBackActivity, which reads the address from
            // the "URL" extra.
            case R.id.Privacy: {
                Intent webViewIntent = new Intent(this, WebFeedBackActivity.class);
                webViewIntent.putExtra("URL", "http://privacy.example/gp/privacy_policy.html");
                startActivity(webViewIntent);
                break;
            }
            case R.id.RateUs: {
                // The rating analytics event is sent before the dialog is shown, tagged as coming
                // from the menu.
                AnalyticsFacade.registerListener("sd_all_rating_show", new ReportPayload.ReportEvent.Segment("menu"));
                RateUsDialog rateUsDialog = new RateUsDialog(this, "click");
                rateUsDialog.show();
                break;
            }
            case R.id.setting_about: {
                AnalyticsFacade.logEventFull(this, "sdj_settings", "click", "settings", "about");
                startActivity(new Intent(this, AboutActivity.class));
                break;
            }
            case R.id.setting_ad_filter_view: {
                // The new value is derived from the view, not from settings. Tapping a row that
                // shows on saves false.
                boolean opened = !((CommonToggleItemView)findViewById(R.id.setting_ad_filter_view)).getToggleState();
                ((CommonToggleItemView)findViewById(R.id.setting_ad_filter_view)).setToggleState(opened);
                AppPreferences appPreferences = this.settings;
                if (appPreferences == null)
                    Intrinsics.throwUninitializedPropertyAccessException("mSettings");
                appPreferences.setPreUserAdBlock(opened);
                break;
            }
            case R.id.setting_bottom_collapse_switch_view: {
                    boolean opened = !((CommonToggleItemView)findViewById(R.id.setting_bottom_collapse_switch_view)).getToggleState();
                    ((CommonToggleItemView)findViewById(R.id.setting_bottom_collapse_switch_view)).setToggleState(opened);
                    AppPreferences appPreferences = this.settings;
                    if (appPreferences == null)
                        Intrinsics.throwUninitializedPropertyAccessException("mSettings");
                    appPreferences.setAutoBottomBarCollapseToggle(opened);
                    // The event name depends on the value just saved, so turning the toggle on
                    // logs set_auto_close_toolbar_on.
                    AnalyticsFacade.logEventFull(this, "sdj_settings", "click", "settings", opened ? "set_auto_close_toolbar_on" : "set_auto_close_toolbar_off");
                    break;
            }
            case R.id.setting_bottom_discolor_follow_webpage: {
                    boolean opened = !((CommonToggleItemView)findViewById(R.id.setting_bottom_discolor_follow_webpage)).getToggleState();
                    ((CommonToggleItemView)findViewById(R.id.setting_bottom_discolor_follow_webpage)).setToggleState(opened);
                    AppPreferences appPreferences = this.settings;
                    if (appPreferences == null)
                        Intrinsics.throwUninitializedPropertyAccessException("mSettings");
                    appPreferences.setAutoBottomBarDiscolorFollowWebpage(opened);
                    AnalyticsFacade.logEventFull(this, "sdj_settings", "click", "settings", opened ? "set_toolbar_chameleon_on" : "set_toolbar_chameleon_off");
                    break;
            }
            case R.id.setting_clear_trace_view: {
                    AnalyticsFacade.logEventFull(this, "sdj_settings", "click", "settings", "cleandata");
                    startActivity(new Intent(SpnSettingActivity.this, SpnClearTraceActivity.class));
                    break;
            }
            case R.id.setting_download_view: {
                    AnalyticsFacade.logEventFull(SpnSettingActivity.this, "sdj_settings", "click", "settings", "downloadfiles");
                    // Environment.getExternalStorageState returns "mounted" when external storage
                    // is available. In any other state a toast is shown and no picker opens.
                    if (!Intrinsics.areEqual(Environment.getExternalStorageState(), "mounted")) {
                        ToastHelper.showMessageById(this, R.string.download_no_sdcard);
                    } else {
                        Intent intent = new Intent(SpnSettingActivity.this, SpnPathSelectActivity.class);
                        intent.putExtra("changeDir", true);
                        intent.putExtra("defaultDirSetting", true);
                        // Request code 4 is the one onActivityResult checks, so changing it here
                        // means changing it there too.
                        SpnSettingActivity.this.startActivityForResult(intent, 4);
                    }
                    break;
            }
            case R.id.setting_font_view: {
                    AnalyticsFacade.logEventFull(this, "sdj_settings", "click", "settings", "fontsettings");
                    startActivity(new Intent(this, SpnFontSizeActivity.class));
                    break;
            }
            case R.id.setting_gesture_switch_view: {
                    boolean opened = !((CommonToggleItemView)findViewById(R.id.setting_gesture_switch_view)).getToggleState();
                    ((CommonToggleItemView)findViewById(R.id.setting_gesture_switch_view)).setToggleState(opened);
                    AppPreferences appPreferences = this.settings;
                    if (appPreferences == null)
                        Intrinsics.throwUninitializedPropertyAccessException("mSettings");
                    appPreferences.setGestureSwipeSwitch(opened);
                    break;
            }
            case R.id.setting_restore_page_view: {
                    boolean opened = !((CommonToggleItemView)findViewById(R.id.setting_restore_page_view)).getToggleState();
                    ((CommonToggleItemView)findViewById(R.id.setting_restore_page_view)).setToggleState(opened);
                    AppPreferences appPreferences = this.settings;
                    if (appPreferences == null)
                        Intrinsics.throwUninitializedPropertyAccessException("mSettings");
                    appPreferences.setRestoreLastUnclosedTab(opened);
                    if (opened)
                        AnalyticsFacade.logEventFull(this, "sdj_settings", "click", "settings", "launchrecover_on");
                    else
                        AnalyticsFacade.logEventFull(this, "sdj_settings", "click", "settings", "launchrecover_off");
                    break;
            }
            case R.id.setting_search_engine_view: {
                    AnalyticsFacade.logEventFull(this, "sdj_settings", "click", "settings", "searchlist");
                    startActivity(new Intent(this, SpnSearchEngineActivity.class));
                    break;
            }
            case R.id.setting_search_history_view: {
                    boolean opened = !((CommonToggleItemView)findViewById(R.id.setting_search_history_view)).getToggleState();
                    ((CommonToggleItemView)findViewById(R.id.setting_search_history_view)).setToggleState(opened);
                    AppPreferences appPreferences = this.settings;
                    if (appPreferences == null)
                        Intrinsics.throwUninitializedPropertyAccessException("mSettings");
                    appPreferences.setSearchHistoryToggle(opened);
                    if (opened)
                        AnalyticsFacade.logEventFull(this, "sdj_settings", "click", "settings", "history_on");
                    else
                        AnalyticsFacade.logEventFull(this, "sdj_settings", "click", "settings", "history_off");

                    break;
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request 4 that comes back as RESULT_OK (-1) updates the label. A
        // cancelled picker leaves the old folder text.
        if (requestCode == 4 && resultCode == -1) {
            String stringExtra;
            if (data != null) {
                // The picker returns the chosen folder's name under this key. When no Intent comes
                // back, null is passed on to StringChecker.setText.
                stringExtra = data.getStringExtra("key_download_folder_parent_name");
            } else {
                stringExtra = null;
            }
            StringChecker.setText((TextView)findViewById(R.id.setting_download_tips_tv), stringExtra);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(EventbusEvents.RelaunchAppEvent event) {
        // Runs on the main thread because of the annotation. A relaunch event closes this screen,
        // and a null event is ignored.
        if (event == null)
            return;
        finish();
    }


}
