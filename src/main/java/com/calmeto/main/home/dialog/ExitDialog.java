/*
 * Builds a fixed-width confirmation dialog with a title, a message, up to two buttons and an
 * optional looping Lottie animation. The constructor only stores the texts and the right-button
 * callback. onCreate sizes the window and then binds and fills the views in initViews. A button
 * appears and is wired only when its label is non-empty. show resets the button selection and
 * focus after the dialog is displayed.
 */
package com.calmeto.main.home.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.common.unit.AnalyticsReporter;
import com.common.unit.ui.DensityUtil;
import com.common.unit.ui.DrawableUtil;
import com.syrenor.process.AnalyticsFacade;

import free.speedvpn.video.downloader.R;

public class ExitDialog extends Dialog {

    private RelativeLayout rlRootBg;
    private TextView tvTitle;
    private TextView tvMsg;
    private Button btnLeft;
    private Button btnRight;
    private Context mContext;
    private RelativeLayout rlIconBg;
    private ImageView iv;
    private String title;
    private String leftText;
    private String rightText;
    private String msg;
    private LottieAnimationView lottie;
    private View.OnClickListener rightClickListener;
    private ProgressBar pb;
    private int imageColor;

    private String animationName;

    public ExitDialog(Context context, String title, String msg, String leftText, String rightText,
                      int imageColor, String animationName, View.OnClickListener onClickListener) {
        // Nothing is inflated here; the stored values are applied in initViews once onCreate runs
        // on the first show.
        super(context, R.style.dialog);
        this.mContext = context;
        this.title = title;
        this.leftText = leftText;
        this.rightText = rightText;
        this.msg = msg;
        this.rightClickListener = onClickListener;
        this.imageColor = imageColor;
        this.animationName = animationName;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_exit);
        Window window = this.getWindow();
        // The width is fixed at 280dp, converted to pixels.
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = DensityUtil.dip2px(mContext, 280f);
        window.setAttributes(lp);
        // Only taps outside the dialog are ignored; cancelling with the back key is left at the
        // Dialog default.
        this.setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        iv = findViewById(R.id.iv);
        tvTitle = findViewById(R.id.tvTitle);
        btnLeft = findViewById(R.id.btnLeft);
        btnRight = findViewById(R.id.btnRight);
        tvMsg = findViewById(R.id.tvMsg);
        rlRootBg = findViewById(R.id.rlRootBg);
        rlIconBg = findViewById(R.id.rlIconBg);
        pb = findViewById(R.id.pb);
        lottie = findViewById(R.id.lottie);
        GradientDrawable rootDrawable = DrawableUtil.createRoundDrawable(mContext, 4f, "#fafafa");
        rlRootBg.setBackground(rootDrawable);
        GradientDrawable imageBg = DrawableUtil.createRoundDrawable(mContext, 4f, "#ffebee");
        rlIconBg.setBackground(imageBg);
        startLottieAnimation();
        // An empty title or message keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }

        if (!TextUtils.isEmpty(msg)) {
            tvMsg.setText(msg);
        }
        // The left button logs the cancel event, dismisses the dialog and sets the analytics user
        // id. The right button stays unwired when no callback was given.
        if (!TextUtils.isEmpty(leftText)) {
            btnLeft.setText(leftText);
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsReporter.logEvent("dl_exit_confirm_cancel");
                    dismiss();
                    AnalyticsFacade.setUserId("sd_all_exit_cancel");
                }
            });
        }
        if (!TextUtils.isEmpty(rightText)) {
            btnRight.setText(rightText);
            btnRight.setVisibility(View.VISIBLE);
            // Dismiss runs before the callback, so the callback acts on a dialog that is already
            // closing.
            if (rightClickListener != null) {
                btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (rightClickListener != null) {
                            rightClickListener.onClick(v);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void show() {
        // On the first display super.show runs onCreate, so the buttons are bound by the time
        // their selection and focus are cleared.
        super.show();
        if (btnRight != null) {
            btnRight.setSelected(false);
            btnRight.clearFocus();
        }
        if (btnRight != null) {
            btnLeft.setSelected(false);
            btnLeft.clearFocus();
        }
    }

    /**
     * Needs lottie bound by initViews, so it must not run before onCreate. An empty name returns
     * early and leaves the view as the layout set it. Otherwise the animation loops forever, with
     * image assets loaded from the images folder.
     */
    public void startLottieAnimation() {
        if (TextUtils.isEmpty(animationName)) {
            return;
        }
        lottie.setAnimation(animationName);
        lottie.setImageAssetsFolder("images/");
        lottie.setVisibility(View.VISIBLE);
        lottie.setRepeatCount(LottieDrawable.INFINITE);
        lottie.playAnimation();
    }


}
