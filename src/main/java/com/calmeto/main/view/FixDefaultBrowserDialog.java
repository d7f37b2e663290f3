/*
 * Shows a titleless dialog that guides the user to the system default-apps settings, reporting a
 * show event on creation and a click event naming the button pressed. "Not now" only reports and
 * dismisses; the confirm button reports, opens the settings screen on API level 24 and later, and
 * dismisses on every path, including when launching that screen throws.
 */
package com.calmeto.main.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import com.syrenor.process.AnalyticsFacade;
import com.common.unit.AnalyticsReporter;

import free.speedvpn.video.downloader.R;

public class FixDefaultBrowserDialog extends Dialog {

    private Context mContext;

    public FixDefaultBrowserDialog( Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fix_default);
        setCanceledOnTouchOutside(false);
        AnalyticsReporter.logEvent("browser_change_default_guide_show");
        AnalyticsFacade.setUserId("sd_browser_setDefault_show");
        findViewById(R.id.fix_default_cancel).setOnClickListener(this::onNotNowClicked);
        findViewById(R.id.fix_default_confirm).setOnClickListener(this::onSettingsClicked);
    }

    private void onNotNowClicked(View v) {
        AnalyticsReporter.logEventWithParam("browser_change_default_guide_click", "btn_name", "not now");
        dismiss();
    }

    private void onSettingsClicked(View v) {
        try {
            AnalyticsReporter.logEventWithParam("browser_change_default_guide_click", "btn_name", "settings");
            AnalyticsFacade.setUserId("sd_browser_setDefault_click");
            // The default-apps settings action exists only from API 24, so on older devices the
            // click just reports and closes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                mContext.startActivity(intent);
            }
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }
    }

}
