/*
 * Builds the settings screen. initViews reads each stored setting into its row and sends clicks to
 * onClick, which either toggles a value in place, opens an options dialog whose callback refreshes
 * the row, or starts the language screen. The switch listeners write their new state to Prefs and
 * log an analytics event. A shared clickCount lets three taps on the mode text arm two rows: the
 * download-directory row then opens the mode screen, and the language row opens a code-entry
 * dialog. A separate list of tap times on another view counts rapid taps that end in a thrown
 * exception.
 */
package com.calmeto.main.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrenor.util.KeyboardUtils;
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher;
import com.syrenor.spn.download.DownloadTaskManager;
import com.syrenor.spn.event.AppPreferences;
import com.common.unit.AnalyticsReporter;
import com.common.unit.AppHelper;
import com.common.unit.DebugConfig;
import com.common.unit.firebase.RemoteConfigHelper;
import com.common.unit.google.GoogleControlHolder;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.ui.EventBus;
import com.calmeto.main.floatwindow.FloatWindowManager;
import com.calmeto.main.request.ServerApi;
import com.calmeto.main.settings.mode.SettingsModeActivity;
import com.calmeto.main.settings.model.LanguageItem;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.start.SettingActivity;
import com.calmeto.main.util2.CacheSizeUtil;
import com.calmeto.main.util2.ResourceUtil;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import free.speedvpn.video.downloader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.AssetReader;
import us.zaltemex.common.cache.Prefs;
import us.zaltemex.common.cache.SharedPrefs;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    private ImageView backBtn;
    private RelativeLayout downloadDirectoryRl;
    private ImageView useWifiCheck;
    private TextView maxDownloadNumView;
    private RelativeLayout maxDownloadNumRl;
    private TextView playQualityView;
    private RelativeLayout playQualityRl;
    private TextView cacheNumView;
    private RelativeLayout clearCacheRl;
    private TextView settingDownloadPathView;
    private TextView settingModeView;
    /**
     * This counts taps on the mode text. Any other row except the directory row resets it to zero,
     * and at three or more it arms the directory and language rows.
     */
    private int clickCount;
    private RelativeLayout notifyRl;
    private RelativeLayout languageRl;
    private TextView languageValueView;
    private Switch adultSwitch;
    private Switch autoplaySwitch;

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }


    private void initViews(View view) {
        backBtn = view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        downloadDirectoryRl = view.findViewById(R.id.download_directory_rl);
        downloadDirectoryRl.setOnClickListener(this);

        useWifiCheck = view.findViewById(R.id.use_wifi_download_check);
        useWifiCheck.setOnClickListener(this);

        maxDownloadNumView = view.findViewById(R.id.max_download_num);
        // Stored values come back as Object, so the count is joined to an empty string to show it;
        // 3 is shown when nothing has been saved.
        maxDownloadNumView.setText("" + SharedPrefs.getDownData(getActivity(), "KEY_SETTING_MAX_DOWNLOAD_NUM", 3));

        maxDownloadNumRl = view.findViewById(R.id.max_download_num_rl);
        maxDownloadNumRl.setOnClickListener(this);

        languageRl = view.findViewById(R.id.rlLanguage);
        languageRl.setOnClickListener(this);

        languageValueView = view.findViewById(R.id.tvLanguageValue);
        refreshLanguageLabel();

        notifyRl = view.findViewById(R.id.rlNotify);
        // The notify option is shown on Android 8.0 up to 9 only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The row is only made visible here; on other versions it keeps the visibility the
            // layout gives it.
            notifyRl.setVisibility(View.VISIBLE);
        }
        notifyRl.setOnClickListener(this);

        playQualityRl = view.findViewById(R.id.play_quality_rl);
        playQualityRl.setOnClickListener(this);

        playQualityView = view.findViewById(R.id.play_quality);
        // The stored quality is cast to int and given a "P" suffix, so 720 becomes "720P".
        playQualityView.setText((int) SharedPrefs.getDownData(getActivity(), "KEY_SETTING_PLAY_QUALITY", 720) + "P");

        cacheNumView = view.findViewById(R.id.cache_num);
        clearCacheRl = view.findViewById(R.id.clear_cache);
        clearCacheRl.setOnClickListener(this);
        // If measuring the cache fails, the exception is printed and the label keeps the text it
        // already has, so the screen still builds.
        try {
            cacheNumView.setText(CacheSizeUtil.getCacheSize(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The icon is chosen from the stored Wi-Fi-only flag, which defaults to false, so it shows
        // off when nothing has been saved.
        if ((boolean) SharedPrefs.getDownData(getActivity(), "KEY_SETTING_ONLY_WIFI", false)) {
            useWifiCheck.setImageResource(R.drawable.selection_control_switch_on);
        } else {
            useWifiCheck.setImageResource(R.drawable.selection_control_switch_off);
        }

        settingDownloadPathView = view.findViewById(R.id.setting_download_path);
        settingDownloadPathView.setText(AppPreferences.INSTANCE.getDefaultDownloadDir());

        settingModeView = view.findViewById(R.id.setting_mode);
        settingModeView.setOnClickListener(this);

        adultSwitch = view.findViewById(R.id.switch_adult);
        initAdultSwitch();

        autoplaySwitch = view.findViewById(R.id.switch_video_autoplay);
        initAutoplaySwitch();

        // The tap listener is attached only when this flag is on, so the tap-count path below is
        // reached only in that case.
        if (AppHelper.isOtherIdEnabled) {
            view.findViewById(R.id.other_id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOtherIdTapped();
                }
            });
        }

        if (AppHelper.isAbTestEnabled(BaseApplication.getInstance())) {
            DebugConfig.d("SettingsActivity", "ABTest : " + RemoteConfigHelper.getInstance().getTestConfigValue());
            // Only group "B" hides the clear-cache row; any other value shows it. When the A/B
            // check is off, the row keeps its layout visibility.
            if ("B".equalsIgnoreCase(RemoteConfigHelper.getInstance().getTestConfigValue())) {
                // setting 页面Clear cache 不展示
                clearCacheRl.setVisibility(View.GONE);
            } else {
                clearCacheRl.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This keeps the times of the last seven taps at most, oldest first, as a sliding window.
     */
    private List<Long> tapTimestamps = new ArrayList<>();

    private void onOtherIdTapped() {
        // Seven taps within 2.6 seconds trigger a deliberate crash
        tapTimestamps.add(System.currentTimeMillis());
        // Trimming after each add keeps the window at the latest seven taps.
        if (tapTimestamps.size() > 7) {
            tapTimestamps.remove(0);
        }
        // For example, taps at 0, 400, 800, 1200, 1600, 2000 and 2400 ms span 2400 ms, which is
        // under 2600, so the crash runs. The list is cleared first, so counting starts over.
        if (tapTimestamps.size() == 7) {
            long duration = tapTimestamps.get(6) - tapTimestamps.get(0);
            if (duration < 2600) {
                tapTimestamps.clear();
                triggerCrash();
            }
        }
    }

    private void triggerCrash() {
        // Deliberately throws a NullPointerException
        Integer crashTrigger = null;
        crashTrigger.byteValue();
    }

    /**
     * The stored key and the same asset list as the language screen are read again, and the label
     * is set to the matching item's name. If nothing matches, the label keeps its layout text.
     * This runs only from initViews, so the label updates when the view is rebuilt.
     */
    private void refreshLanguageLabel() {
        String selectedKey = Prefs.getString("mmkv_key_language_user_selected", "en");
        Gson gson = new Gson();
        String languages = AssetReader.readAssetJoined(DvbApplication.getContext(), "conf_language.txt");
        List<LanguageItem> languageList = gson.fromJson(languages, new TypeToken<List<LanguageItem>>() {
        }.getType());
        if (!TextUtils.isEmpty(selectedKey) && null != languageList && !languageList.isEmpty()) {
            for (LanguageItem item : languageList) {
                // The loop does not stop at a match, so with duplicate keys the last matching name
                // wins.
                if (selectedKey.equalsIgnoreCase(item.getKey())) {
                    languageValueView.setText(item.getName());
                }
            }
        }
    }

    private void initAdultSwitch() {
        // The checked state is set before the listener is attached, so restoring it does not call
        // onAdultSwitchChanged or write Prefs. The current state is still logged once each time
        // the screen is built.
        boolean isSwitchOn = Prefs.getBoolean("mmkv_key_need_show_ses_content_switch", false);
        adultSwitch.setChecked(isSwitchOn);
        HashMap<String, String> params = new HashMap<>();
        params.put("condition", isSwitchOn ? "on" : "off");
        AnalyticsReporter.logEventWithParams("dl_adult_switch", params);
        adultSwitch.setOnCheckedChangeListener(this::onAdultSwitchChanged);
    }

    private void onAdultSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // The user's choice is always saved. The derived show flag and the notifications change
        // only when the ..._cloud flag is on.
        Prefs.putBoolean("mmkv_key_need_show_ses_content_switch", isChecked);
        boolean needShow = Prefs.getBoolean("mmkv_key_need_show_ses_content_cloud");
        if (needShow) {
            // The derived flag is the opposite of the switch: checked stores false and unchecked
            // stores true.
            if (isChecked) {
                Prefs.putBoolean("mmkv_key_need_show_ses_content", false);
            } else {
                Prefs.putBoolean("mmkv_key_need_show_ses_content", true);
            }
            sendAdultSettingNotify(isChecked);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("condition", isChecked ? "on" : "off");
        AnalyticsReporter.logEventWithParams("dl_adult_switch", params);
    }

    private void initAutoplaySwitch() {
        // Autoplay counts as on when nothing has been stored.
        boolean isSwitchOn = Prefs.getBoolean("mmkv_key_switch_video_auto_play", true);
        autoplaySwitch.setChecked(isSwitchOn);
        // A static method reference works here because the handler uses no fragment state, only
        // Prefs and analytics.
        autoplaySwitch.setOnCheckedChangeListener(SettingsFragment::onAutoplaySwitchChanged);
    }

    private static void onAutoplaySwitchChanged(CompoundButton buttonView, boolean isChecked) {
        Prefs.putBoolean("mmkv_key_switch_video_auto_play", isChecked);
        HashMap<String, String> params = new HashMap<>();
        params.put("condition", isChecked ? "on" : "off");
        AnalyticsReporter.logEventWithParams("dl_autoplay_switch", params);
    }

    private void sendAdultSettingNotify(boolean isSwitchOn) {
        // Listeners learn of the change in two ways: a local broadcast carrying the new state, and
        // an EventBus event with no payload.
        Intent intent = new Intent("action_adult_ses_switch_notify");
        intent.putExtra("extra_adult_ses_refresh_notify", isSwitchOn);
        LocalBroadcastManager.getInstance(DvbApplication.getContext()).sendBroadcast(intent);
        EventBus.post(new GoogleControlHolder.ContentSwitchEvent());
    }

    @Override
    public void onClick(View v) {
        // The directory row does nothing by itself. After three mode-text taps, it opens the mode
        // screen and resets the count; then the switch below falls through to default.
        if (v.getId() == R.id.download_directory_rl) {
            if (clickCount >= 3) {
                startActivity(new Intent(getContext(), SettingsModeActivity.class));
                clickCount = 0;
            }
        } else {
            // With the count armed, the language row opens the code dialog and returns early, so
            // the language screen does not open on that tap.
            if (v.getId() == R.id.rlLanguage && clickCount >= 3) {
                showIpCheckDialog();
                clickCount = 0;
                return;
            }
            // Every other row apart from the mode text resets the count, so the three taps must
            // not be broken by a tap on any other row except the directory row.
            if (v.getId() != R.id.setting_mode) {
                clickCount = 0;
            }
        }


        switch (v.getId()) {
            case R.id.back_btn:
                // The screen closes only when it is hosted by SettingActivity; in other hosts the
                // back button does nothing.
                if (getActivity() != null && getActivity() instanceof SettingActivity) {
                    ((SettingActivity) getActivity()).finish();
                }
                break;

            case R.id.use_wifi_download_check:
                // The toggle writes the negation of the stored value, then reads it back to choose
                // the icon, so the icon follows what was actually stored.
                SharedPrefs.saveDownData(getActivity(), "KEY_SETTING_ONLY_WIFI", !(Boolean) SharedPrefs.getDownData(getActivity(), "KEY_SETTING_ONLY_WIFI", false));
                if ((Boolean) SharedPrefs.getDownData(getActivity(), "KEY_SETTING_ONLY_WIFI", false)) {
                    useWifiCheck.setImageResource(R.drawable.selection_control_switch_on);
                } else {
                    useWifiCheck.setImageResource(R.drawable.selection_control_switch_off);
                }
                break;

            case R.id.max_download_num_rl: {
                SettingOptionsDialog dialog = new SettingOptionsDialog(getActivity());
                dialog.setTitle("max num")
                        .showMaxDownloadOptions()
                        .setOnSettingSelectedListener(new SettingOptionsDialog.OnSettingSelectedListener() {
                            @Override
                            public void onSettingSelected(OptionItem item) {
                                if (maxDownloadNumView != null) {
                                    // The callback ignores item and reads the stored count again,
                                    // with default 3. It uses that count to set the dispatcher's
                                    // parallel limit, to update the task manager and to refresh
                                    // the label.
                                    DownloadDispatcher.setMaxParallelRunningCount(
                                            (Integer) SharedPrefs.getDownData(getActivity(), "KEY_SETTING_MAX_DOWNLOAD_NUM", 3)
                                    );
                                    DownloadTaskManager.INSTANCE.updateMaxDownloadNum();
                                    maxDownloadNumView.setText("" + SharedPrefs.getDownData(getActivity(), "KEY_SETTING_MAX_DOWNLOAD_NUM", 3));
                                }
                            }
                        })
                        .showDialog();
            }

            break;

            case R.id.play_quality_rl: {
                SettingOptionsDialog dialog = new SettingOptionsDialog(getActivity());
                dialog.setTitle("play_quality")
                        .showPlayQualityOptions()
                        .setOnSettingSelectedListener(new SettingOptionsDialog.OnSettingSelectedListener() {
                            @Override
                            public void onSettingSelected(OptionItem item) {
                                if (playQualityView != null) {
                                    // As with the count, item is ignored and the stored quality is
                                    // read again, with default 720, to redraw the label.
                                    playQualityView.setText((int) SharedPrefs.getDownData(getActivity(), "KEY_SETTING_PLAY_QUALITY", 720) + "P");
                                }
                            }
                        })
                        .showDialog();
            }

            break;

            case R.id.rlLanguage: {
                // This is reached only when the count was not armed; an armed count returns
                // earlier with the code dialog.
                SetLanguageActivity.start(getContext());
            }
            break;

            case R.id.rlNotify: {
                SettingOptionsDialog dialog = new SettingOptionsDialog(getActivity());
                dialog.setTitle(ResourceUtil.getString(R.string.notify))
                        .showNotifyOptions()
                        .setOnSettingSelectedListener(new SettingOptionsDialog.OnSettingSelectedListener() {
                            @Override
                            public void onSettingSelected(OptionItem item) {
                                // The selected option is passed on, and onNotifyOptionSelected
                                // decides whether the host activity closes.
                                onNotifyOptionSelected(item);
                            }
                        })
                        .showDialog();
            }

            break;

            case R.id.clear_cache:
                // The size label is read again only when clearing reports success; a failed clear
                // leaves the old figure.
                if (CacheSizeUtil.clearCache(getActivity())) {
                    try {
                        cacheNumView.setText(CacheSizeUtil.getCacheSize(getActivity()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case R.id.setting_mode:
                // The mode text does nothing except advance the counter that arms the two hidden
                // actions.
                clickCount++;
                break;
            default:

                break;
        }
    }

    private void onNotifyOptionSelected(OptionItem item) {
        // The method returns early in debug mode, for a null item, or for an empty key; otherwise
        // it closes the host activity.
        if (AppHelper.isDebugMode()) {
            return;
        }
        if (item == null) {
            return;
        }
        if (TextUtils.isEmpty(item.key)) {
            return;
        }

        String key = item.key;

        getActivity().finish();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 273 is forwarded to FloatWindowManager, with tag "S"; other results
        // are ignored.
        if (requestCode == 273) {
            FloatWindowManager.getInstance().handleResult(getActivity(), "S");
        }
    }

    private void showIpCheckDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(getContext(), R.style.dialog);
        View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_check_ip_layout, null);
        build.setView(dialogView);
        AlertDialog alertDialog = build.create();
        // Touching outside does not close the dialog; the ok handler dismisses it only after a
        // successful check.
        alertDialog.setCanceledOnTouchOutside(false);

        TextInputEditText ipInput = dialogView.findViewById(R.id.password_edit_filed);

        dialogView.findViewById(R.id.ok_tv).setOnClickListener((v) -> {
            checkIpAndUnlock(ipInput, alertDialog, v);
        });

        alertDialog.show();
    }


    private void checkIpAndUnlock(TextInputEditText ipInput, AlertDialog alertDialog, View v) {
        // An empty entry sends no request. The typed text is passed as the code to check, and the
        // reply is handled on the callback.
        if (!TextUtils.isEmpty(ipInput.getText())) {
            ServerApi.checkVerificationCode(new DefaultRequestCallback() {
                @Override
                public void onResponse(String response) {
                    DebugConfig.logInfo("201110i-" + "MainActivity" + "-" + "getCheckIp" + ">" + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply counts only when code is 0 and data.status equals "1". In that
                        // case, the keyboard is hidden, the flag is stored as true and the dialog
                        // closes. Any other reply leaves the dialog open.
                        if (jsonObject.getInt("code") == 0) {
                            String status = jsonObject.optJSONObject("data").optString("status");
                            if (!TextUtils.isEmpty(status) && status.equals("1")) {
                                KeyboardUtils.hideKeyboard(ipInput);
                                Prefs.putBoolean("china_lp_switch_key", true);
                                alertDialog.dismiss();

                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply or a missing code field is only printed, and the
                        // dialog stays open for another try.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    // Network or server errors are only logged; the dialog stays open.
                    DebugConfig.logInfo("201110i-MainActivity-getCheckIp onFailure>" + msg + "code:" + code);
                }
            }, (ipInput.getText().toString()));
        }
    }
}
