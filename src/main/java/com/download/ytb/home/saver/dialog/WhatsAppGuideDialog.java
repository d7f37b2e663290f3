/*
 * Shows a guide dialog with no title and logs a view event tagged with the caller's source. Its
 * open button launches the app named by whatsAppPackage when the package manager finds that
 * package. If the package is not found, it shows a long toast and stays open. The install check is
 * static and uses the application's package manager, so it needs no dialog instance.
 */
package com.download.ytb.home.saver.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.common.unit.AnalyticsReporter;

import free.speedvpn.video.downloader.R;

import java.util.HashMap;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.ProcessInfo;

public class WhatsAppGuideDialog extends Dialog {

    /**
     * This is public and not final, so any code may change which package the open button checks
     * and launches.
     */
    public static String whatsAppPackage = "com.whatsapp";
    private Context mContext;
    private String source;

    public WhatsAppGuideDialog(@NonNull Context context, String source) {
        super(context);
        this.mContext = context;
        this.source = source;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature must be requested before content is added, so this call comes before
        // setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_status_whats);
        ImageView cancelView = findViewById(R.id.status_whats_cancel);
        TextView btn = findViewById(R.id.status_whats_btn);
        cancelView.setOnClickListener(this::onCancelClick);
        btn.setOnClickListener(this::onOpenClick);
        HashMap<String, String> dto = new HashMap<>();
        dto.put("source", source);
        AnalyticsReporter.logEventWithParams("how_to_use_popup_view", dto);
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onOpenClick(View view) {
        AnalyticsReporter.logEvent("how_to_use_popup_click_open_wa");
        if (isAppInstalled(whatsAppPackage)) {
            Intent intent = ProcessInfo.buildLaunchIntent(
                    whatsAppPackage,
                    mContext,
                    ProcessInfo.getLaunchActivity(whatsAppPackage)
            );
            mContext.startActivity(intent);
            dismiss();
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.main_status_saver_detail_toast), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 根据包名检查是否存在指定的包，存在则返回 true
     */
    public static boolean isAppInstalled(String packageName) {
        // A package that is not found raises NameNotFoundException, which is caught and turns into
        // false; a found package returns true.
        PackageInfo packageInfo;
        try {
            packageInfo = BaseApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        return packageInfo != null;
    }
}
