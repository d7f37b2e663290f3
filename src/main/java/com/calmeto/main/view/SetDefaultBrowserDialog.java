/*
 * Offers to make the app the default browser in a titleless dialog whose two buttons are reported
 * with browser_set_default_guide_click and a btn_name parameter. Cancel reports and closes;
 * confirm reports, opens the system default-apps screen where API level 24 or higher allows it,
 * and closes the dialog whether or not that launch succeeds.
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

public class SetDefaultBrowserDialog extends Dialog {

    private Context mContext;

    public SetDefaultBrowserDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_default);
        // Touches outside the window are ignored, so only a button or the back key closes it.
        setCanceledOnTouchOutside(false);
        AnalyticsReporter.logEvent("browser_set_default_guide_show");
        AnalyticsFacade.setUserId("sd_browser_setDefault_show");
        findViewById(R.id.set_default_cancel).setOnClickListener(this::onNotNowClicked);
        findViewById(R.id.set_default_confirm).setOnClickListener(this::onSetDefaultClicked);
    }

    private void onNotNowClicked(View v) {
        AnalyticsReporter.logEventWithParam("browser_set_default_guide_click", "btn_name", "not now");
        dismiss();
    }

    private void onSetDefaultClicked(View v) {
        try {
            AnalyticsReporter.logEventWithParam("browser_set_default_guide_click", "btn_name", "set as default");
            AnalyticsFacade.setUserId("sd_browser_setDefault_click");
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
