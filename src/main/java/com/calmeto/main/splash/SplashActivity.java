/*
 * Base activity that shows a splash fragment on each onStart once the app reports a background
 * timeout, and lets the splash remove itself through the SplashHost removeSplash call. The
 * fragment goes into the container view that a subclass sets with setSplashLayoutContainer and is
 * found again by the tag "splash". A destroyed flag stops removal from touching the fragment
 * manager after onDestroy.
 */
package com.calmeto.main.splash;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.calmeto.lib.ad.analytics.AdAnalytics;

import com.syrenor.process.SplashFragment;
import com.calmeto.main.start.DvbApplication;

public class SplashActivity extends AppCompatActivity implements SplashHost {

    private boolean activityDestroyed;
    private View splashLayoutContainer;

    protected final View getSplashLayoutContainer() {
        return splashLayoutContainer;
    }

    protected final void setSplashLayoutContainer(View splashLayoutContainer) {
        this.splashLayoutContainer = splashLayoutContainer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityDestroyed = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every start, so a return from the background can show the splash again when
        // the timeout applies.
        showSplash();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityDestroyed = true;
    }

    private void showSplash() {
        if (!DvbApplication.isBackgroundTimeout()) return;

        // Logged before the checks below, so it is recorded even when a splash is already shown or
        // no container is set.
        AdAnalytics.instance.logShowExpected("back_app");
        FragmentManager fragmentManager = getSupportFragmentManager();
        // An existing splash fragment, for example one from the previous start, prevents a second
        // one from being added.
        if (fragmentManager.findFragmentByTag("splash") != null) return;

        View container = splashLayoutContainer;
        if (container != null) {
            container.setVisibility(View.VISIBLE);
            Fragment splashFragment = new SplashFragment();
            splashFragment.setArguments(new Bundle());
            fragmentManager.beginTransaction()
                    .add(container.getId(), splashFragment, "splash")
                    .commitAllowingStateLoss();
        }
    }

    // isImmediate commits the removal synchronously instead of scheduling it
    @Override
    public void removeSplash(boolean isImmediate) {
        // After onDestroy the fragment manager is no longer used, so a late call from the splash
        // does nothing.
        if (!activityDestroyed) {
            View container = splashLayoutContainer;
            if (container != null) {
                // The container is hidden even when no splash fragment is found.
                container.setVisibility(View.GONE);
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment splash = fragmentManager.findFragmentByTag("splash");
            if (splash != null) {
                if (isImmediate) {
                    fragmentManager.beginTransaction()
                            .remove(splash)
                            .commitNowAllowingStateLoss();
                } else {
                    fragmentManager.beginTransaction()
                            .remove(splash)
                            .commitAllowingStateLoss();
                }
            }
        }
    }
}
