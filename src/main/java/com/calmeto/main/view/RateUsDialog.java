/*
 * Asks the user for a star rating and reports it when the dialog is left. onCreate logs a display
 * event with the caller's source, may run a once-per-version star animation, and routes rating
 * changes to updateRating, which swaps image and text, reveals the feedback link for 1 to 4 stars
 * and opens the store page for 5. The rating field is shared state read by the back button, the
 * feedback link and the back key through submitRating.
 */
package com.calmeto.main.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.syrenor.process.AnalyticsFacade;
import com.common.unit.AnalyticsReporter;
import com.common.unit.DebugConfig;
import com.common.unit.report.ReportPayload;
import com.common.unit.ui.Logger;
import com.common.unit.ui.ResUtils;
import com.calmeto.main.my.WebFeedBackActivity;
import com.calmeto.main.request.ServerApi;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.util.RateUsHelper;
import com.calmeto.main.web.WebViewActivity;

import free.speedvpn.video.downloader.R;

import java.util.HashMap;

import us.zaltemex.common.cache.Prefs;

public class RateUsDialog extends Dialog {

    private Context mContext;

    /**
     * Latest value from the rating bar; stays 0 until the user picks a star, which submitRating
     * treats as nothing to report.
     */
    private float rating;//打分

    /**
     * Cleared after the first back-key callback so a single back press submits only once.
     */
    private boolean submitOnBack = true;

    private String source;//点击来源

    public RateUsDialog(Context context, String source) {
        super(context);
        mContext = context;
        this.source = source;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate_us);
        setCanceledOnTouchOutside(false);
        HashMap<String,String> maps = new HashMap<>();
        maps.put("source",source);
        AnalyticsReporter.logEventWithParams("dl_rating_display",maps);
        ImageView rateUsImg = findViewById(R.id.rate_us_img);
        RatingBar ratingBar = findViewById(R.id.rate_us_rating_bar);
        TextView rateUsContent = findViewById(R.id.rate_us_content);
        TextView rateUs2feedback = findViewById(R.id.rate_us_to_feedback);
        playStarAnimation(ratingBar);
        ratingBar.setAnimate(false);
        ratingBar.setOnRatingChangeListener(rating -> updateRating(rateUsImg, rateUsContent, rateUs2feedback, rating));
        findViewById(R.id.rate_us_back).setOnClickListener(this::onBackClicked);
        rateUs2feedback.setOnClickListener(this::onFeedbackClicked);
        setOnKeyListener(this::onRateKey);
        // Counts another showing through RateUsHelper each time the dialog is created.
        RateUsHelper.incrementShowDayNum();
    }

    /**
     * Example: 3 stars shows the bad image with the middle text and reveals the feedback link; 4.5
     * shows the nice image but matches neither visibility branch, so the link keeps its current
     * state.
     */
    private void updateRating(ImageView rateUsImg, TextView rateUsContent, TextView rateUs2feedback, float rating) {
        this.rating = rating;
        if (rating <= 2f) {
            rateUsImg.setImageResource(R.drawable.ic_rate_us_bad);
            rateUsContent.setText(R.string.rate_us_content_bad);
        } else if (rating == 3f) {
            rateUsImg.setImageResource(R.drawable.ic_rate_us_bad);
            rateUsContent.setText(R.string.rate_us_content_middle);
        } else if (rating > 3f) {
            rateUsImg.setImageResource(R.drawable.ic_rate_us_nice);
            rateUsContent.setText(R.string.rate_us_content_nice);
        }
        if (rating >= 1 && rating <= 4) {
            if (rateUs2feedback.getVisibility() == View.GONE) {
                rateUs2feedback.setVisibility(View.VISIBLE);
            }
        } else if (rating >= 5) {
            // Five stars open the app's store listing inside WebViewActivity, built from the
            // package name, and close the dialog without calling submitRating.
            Logger.d("mtest","跳转到gp商店页面");
            Intent intent = new Intent(mContext, WebViewActivity.class);
            String url = "https://play.app.goo.gl/?link=https://play.google.com/store/apps/details?id=" +
                    (mContext == null ? DvbApplication.getContext() : mContext).getPackageName();
            DebugConfig.log(() -> logRateUrl(url));
            intent.putExtra("URL", url);
            intent.putExtra("FINISH", true);
            mContext.startActivity(intent);
            dismiss();
        }
        // Once any star is chosen the rate_us_can_auto_popup preference is written false, and
        // nothing in this dialog sets it back.
        if (rating > 0) {
            Prefs.putBoolean("rate_us_can_auto_popup", false);
        }
    }

    private static String logRateUrl(String url) {
        return "-RateUsDialog-onCreate-will_url->" + url;
    }

    /**
     * The in-dialog back button reports the current rating, if any, before closing.
     */
    private void onBackClicked(View v) {
        submitRating();
        dismiss();
    }

    private void onFeedbackClicked(View v) {
        submitRating();
        AnalyticsReporter.logEvent("dl_rating_gotofeedback");
        AnalyticsFacade.setUserId("sd_all_rating_gotofeedback");
        Intent i = new Intent(mContext, WebFeedBackActivity.class);
        i.putExtra("TITLE", ResUtils.getString(getContext(), R.string.feedback));
        i.putExtra("URL", ServerApi.buildFeedbackUrl());
        // The rating travels as a float extra, so the feedback page receives 0 when no star was
        // chosen.
        i.putExtra("rating", rating);
        mContext.startActivity(i);
        dismiss();
    }

    /**
     * The key listener fires for both the down and up events of a back press; returning false lets
     * the dialog's default back handling still cancel it, while submitOnBack keeps the report to
     * one.
     */
    private boolean onRateKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && submitOnBack) {
            submitOnBack = false;
            submitRating();
        }
        return false;
    }

    /**
     * Plays only once per app version, since the flag key is prefixed with the version name and
     * written false on first use.
     */
    private void playStarAnimation(RatingBar ratingBar) {
        String versionName = ServerApi.getVersion(DvbApplication.getContext());
        if (Prefs.getBoolean(versionName + "rate_us_star_anim", true)) {
            Prefs.putBoolean(versionName + "rate_us_star_anim", false);
            LottieAnimationView animationView = findViewById(R.id.rate_us_rating_bar_anim);
            animationView.setAnimation("rate_us_star.json");
            animationView.setImageAssetsFolder("images");
            ratingBar.setShowGuide(true);
            // Stars are set to 1 through 5 at 760, 840, 920, 1000 and 1080 ms, then reset to 0
            // with the guide hidden at 1800 ms.
            animationView.postDelayed(() -> setStarOne(ratingBar), 760);
            animationView.postDelayed(() -> setStarTwo(ratingBar), 760 + 80);
            animationView.postDelayed(() -> setStarThree(ratingBar), 760 + 80 * 2);
            animationView.postDelayed(() -> setStarFour(ratingBar), 760 + 80 * 3);
            animationView.postDelayed(() -> setStarFive(ratingBar), 760 + 80 * 4);
            animationView.postDelayed(() -> resetStarRating(ratingBar), 1800);
            animationView.playAnimation();
        }
    }

    private static void setStarOne(RatingBar ratingBar) {
        ratingBar.setStar(1f);
    }

    private static void setStarTwo(RatingBar ratingBar) {
        ratingBar.setStar(2f);
    }

    private static void setStarThree(RatingBar ratingBar) {
        ratingBar.setStar(3f);
    }

    private static void setStarFour(RatingBar ratingBar) {
        ratingBar.setStar(4f);
    }

    private static void setStarFive(RatingBar ratingBar) {
        ratingBar.setStar(5f);
    }

    private static void resetStarRating(RatingBar ratingBar) {
        ratingBar.setStar(0f);
        ratingBar.setShowGuide(false);
    }

    private void submitRating() {
        // Nothing is reported until a star has been chosen.
        if (rating == 0f) return;
        HashMap<String, String> params = new HashMap<>();
        params.put("rating", String.valueOf(rating));
        AnalyticsReporter.logEventWithParams("dl_rating_submit", params);
        // The value is sent as text, so 4 stars becomes "4.0", to both the reporter event and the
        // AnalyticsFacade segment.
        AnalyticsFacade.registerListener("sd_all_rating_submit", new ReportPayload.ReportEvent.Segment(String.valueOf(rating)));
    }
}
