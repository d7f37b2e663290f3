/*
 * Starts from the settings screen and taps its rate-us row. The test sends a touch to the left
 * edge of the dialog's rating bar and follows the feedback button. The intent that records is then
 * used to build the feedback page, whose WebView shadow reports the loaded URL.
 */
package com.calmeto.main.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.calmeto.main.request.ServerApi;
import com.calmeto.main.view.RateUsDialog;
import com.syrenor.spn.activity.SpnSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import free.speedvpn.video.downloader.R;

/**
 * Rate us and feedback: from the browser settings, a low rating in the rate-us dialog leads
 * to the feedback page, which loads the backend's feedback URL and tells it the rating.
 */
@RunWith(RobolectricTestRunner.class)
public class WebFeedBackActivityTest {
    @Test
    public void lowRatingOpensTheFeedbackPageWithTheRating() {
        SpnSettingActivity settings = Robolectric.buildActivity(SpnSettingActivity.class).setup().get();
        settings.findViewById(R.id.RateUs).performClick();
        // The rate-us row is expected to show a RateUsDialog; the cast fails otherwise.
        RateUsDialog dialog = (RateUsDialog) ShadowDialog.getLatestDialog();
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at x 1, on the bar's left edge, sets the lowest rating, which the user
        // agent below reports as 1.0. Down time and event time are both now.
        dialog.findViewById(R.id.rate_us_rating_bar)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0));
        dialog.findViewById(R.id.rate_us_to_feedback).performClick();

        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebFeedBackActivity.class.getName(), opened.getComponent().getClassName());
        // The expected URL comes from ServerApi itself, so the test and the app use the same
        // builder.
        assertEquals(ServerApi.buildFeedbackUrl(), opened.getStringExtra("URL"));

        WebFeedBackActivity page = Robolectric.buildActivity(WebFeedBackActivity.class, opened).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        // The WebView's shadow records loadUrl, which shows the page opened the URL it was given.
        assertEquals(opened.getStringExtra("URL"), shadowOf(webView).getLastLoadedUrl());
        // The rating travels at the end of the user agent string.
        assertTrue(webView.getSettings().getUserAgentString().endsWith("&rating=1.0"));
    }
}
