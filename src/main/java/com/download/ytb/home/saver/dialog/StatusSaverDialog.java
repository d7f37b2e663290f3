/*
 * Shows a dialog with no title that previews one VideoBean's file with Glide and offers cancel or
 * view. Touching outside does not close it. The view button logs two analytics events, opens
 * StatusSaverActivity with fixed origin values and then dismisses. The cancel button only
 * dismisses.
 */
package com.download.ytb.home.saver.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrenor.process.AnalyticsFacade;
import com.syrenor.spn.music.VideoBean;
import com.common.unit.AnalyticsReporter;
import com.download.ytb.home.saver.StatusSaverActivity;

import free.speedvpn.video.downloader.R;

public class StatusSaverDialog extends Dialog {

    private Context mContext;
    private VideoBean item;

    public StatusSaverDialog(@NonNull Context context, VideoBean item) {
        super(context);
        this.mContext = context;
        this.item = item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_status_saver);
        // Only an outside tap is blocked; the back key still cancels, as Dialog allows by default.
        setCanceledOnTouchOutside(false);
        ImageView imgView = findViewById(R.id.status_saver_img);
        TextView cancelView = findViewById(R.id.status_saver_cancel);
        TextView viewView = findViewById(R.id.status_saver_confirm);
        AnalyticsFacade.setUserId("sd_statussaver_dia_show");
        com.bumptech.glide.Glide.with(mContext).load(item.getFileAbsName()).into(imgView);
        cancelView.setOnClickListener(this::onCancelClick);
        viewView.setOnClickListener(this::onViewClick);
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onViewClick(View view) {
        AnalyticsReporter.logEvent("home_newstatus_popup_click_view");
        AnalyticsFacade.setUserId("sd_statussaver_dia_click");
        // The two strings are fixed origin tags handed to StatusSaverActivity.start, and the
        // dialog closes only after the launch call.
        StatusSaverActivity.start(mContext, "popup", "dia");
        dismiss();
    }
}
