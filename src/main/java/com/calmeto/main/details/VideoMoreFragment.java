/*
 * Shows a frameless dialog anchored to the bottom of the screen with three tappable text options:
 * resolution, subtitle and speed. onStart sizes the window to the full display width with a height
 * that wraps the content. show adds the dialog through its own transaction under the caller's tag,
 * allowing state loss.
 */
package com.calmeto.main.details;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import free.speedvpn.video.downloader.R;

public class VideoMoreFragment extends DialogFragment {

    private TextView resolutionText;
    private TextView subtitleText;
    private TextView speedText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CustomDialog style without a frame; the window itself is configured later in onStart,
        // once the dialog exists.
        setStyle(STYLE_NO_FRAME, R.style.CustomDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is bottom-aligned, animates with the AnimaDialogAdd style and gets a
        // transparent background, so only the inflated layout is visible.
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.AnimaDialogAdd);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics d = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(d); // 获取屏幕宽、高
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // Width comes from the default display's metrics, and the height ends as WRAP_CONTENT so
        // the dialog is only as tall as its three options.
        p.width = d.widthPixels; // 宽度设置为屏幕宽度
        p.height = d.heightPixels;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(p);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_video_details_more, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The three option views are looked up by id once the view exists, and each gets its own
        // click listener.
        resolutionText = view.findViewById(R.id.tv_resolution);
        resolutionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        subtitleText = view.findViewById(R.id.tv_subtitle);
        subtitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        speedText = view.findViewById(R.id.tv_speed);
        speedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Adds the dialog with the caller's tag and commitAllowingStateLoss, so the call works even
     * after the host saved its state. Exceptions from the transaction, such as adding an instance
     * that is already added, are printed rather than thrown.
     */
    @Override
    public void show(FragmentManager fm, String tag) {
        try {

            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
