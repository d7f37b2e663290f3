/*
 * Shows the privacy policy layout as a screen that closes by swiping from the left edge or by
 * tapping the toolbar navigation icon, which simply finishes the activity.
 */
package com.calmeto.main.my;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.calmeto.main.swipefinish.SwipeBackActivity;
import com.calmeto.main.swipefinish.SwipeBackLayout;

import free.speedvpn.video.downloader.R;

public class PrivacyPolicyActivity extends SwipeBackActivity implements View.OnClickListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        // Only the left edge starts the swipe-to-close gesture.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        toolbar=(Toolbar)findViewById(R.id.privacy_policy_toolbar);
        toolbar.setNavigationOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
