// Stand-in for the Google Mobile Ads SDK (not served): a banner view. Plain: a load answers through
// StandInAds; the view shows no creative.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * destroy only drops the listener, so a posted answer still clears loading but calls nothing;
 * pause and resume are empty, unlike the SDK's.
 */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean loading;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        StandInAds.answer(adUnitId, new StandInAds.Answer() {
            @Override
            public void done(boolean loaded) {
                loading = false;
                if (adListener == null) {
                    return;
                }
                if (loaded) {
                    adListener.onAdLoaded();
                } else {
                    StandInAds.reportFailure(adListener);
                }
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        adListener = null;
    }
}
