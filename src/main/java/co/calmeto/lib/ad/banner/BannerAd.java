/*
 * Wraps an AdMob AdView as an AdItem of type admob_banner. The constructor sets the ad unit id and
 * attaches an inner SDK listener. load() asks the AdView for an ad, and the listener's callbacks
 * then update the loaded flag, record success, failure or click through AdItem's record methods,
 * and forward the event to the AdItem's listener. The inherited state and order fields drive a
 * retry loop: some load failures bump state and call load() again until state reaches order, and a
 * successful load resets state to 0. resume, pause and destroy only forward to the AdView.
 */
package co.calmeto.lib.ad.banner;

import android.content.Context;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import co.calmeto.lib.ad.AdLoader;
import co.calmeto.lib.ad.base.AdItem;
import co.calmeto.lib.ad.base.AdListener;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import us.zaltemex.common.b.Logger;

public final class BannerAd extends AdItem {
    public static final BannerAd.Companion Companion = new BannerAd.Companion((DefaultConstructorMarker) null);
    /**
     * May be null; each use is guarded, so with a null view the AdView calls are skipped.
     */
    private final AdView adView;
    private final String adId;
    /**
     * Set true only by the SDK's load callback, and cleared when a new load starts or a load
     * fails.
     */
    private boolean loaded;

    private final class BannerAdListener extends com.google.android.gms.ads.AdListener {
        public BannerAdListener() {
        }

        @Override
        public void onAdFailedToLoad(int err) {
            Logger.warn("ad_admob_banner", "load %s ad error %d, id %s, placement %s", BannerAd.this.getAdType(),
                    Integer.valueOf(err), BannerAd.this.getAdId(), BannerAd.this.getPlacementName());
            BannerAd.this.loaded = false;

            try {
                if (BannerAd.this.listener != null) {
                    AdListener adListener = BannerAd.this.listener;
                    if (adListener != null) {
                        adListener.onAdFailed();
                    }
                }

                BannerAd.this.recordLoadError(String.valueOf(err));
                // Only error codes 1 and 2 retry, and each retry bumps state. With order 2 and
                // state 0, two failures reload at state 1 and then at state 2, and a third failure
                // stops because 2 is not below 2.
                if (err == 2 || err == 1) {
                    if (BannerAd.this.state < BannerAd.this.order) {
                        BannerAd bannerAd = BannerAd.this;
                        ++bannerAd.state;
                        BannerAd.this.load();
                    }
                }
            } catch (OutOfMemoryError error) {
                // An out-of-memory error during failure handling goes to AdLoader.helper instead
                // of escaping into the SDK callback.
                AdLoader.helper.onOutOfMemory();
            }

        }

        @Override
        public void onAdFailedToLoad(LoadAdError errorCode) {

            // This overload only logs the code and message; the retry, listener call and error
            // recording live in the int overload.
            super.onAdFailedToLoad(errorCode);
            Logger.warn("ad_admob_banner", "load %s ad error %d, message %s, id %s, placement %s", BannerAd.this.getAdType(),
                    errorCode != null ? errorCode.getCode() : null, errorCode != null ? errorCode.getMessage() : null
                    , BannerAd.this.getAdId(), BannerAd.this.getPlacementName());
        }

        @Override
        public void onAdLoaded() {
            Logger.warn("ad_admob_banner", "load %s ad success, id %s, placement %s", BannerAd.this.getAdType(), BannerAd.this.getAdId(), BannerAd.this.getPlacementName());
            BannerAd.this.loaded = true;
            BannerAd.this.recordLoadSuccess();
            // Resetting state gives the next run of failures its full number of retries.
            BannerAd.this.state = 0;
            if (BannerAd.this.listener != null) {
                AdListener adListener = BannerAd.this.listener;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            Logger.warn("ad_admob_banner", "click %s ad, id %s, placement %s", BannerAd.this.getAdType(), BannerAd.this.getAdId(), BannerAd.this.getPlacementName());
            BannerAd.this.recordClick();
            if (BannerAd.this.listener != null) {
                AdListener adListener = BannerAd.this.listener;
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }

        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public BannerAd(Context context, AdView adView, String adId) {
        Intrinsics.checkNotNullParameter(adId, "adId");

        this.context = context;
        this.adView = adView;
        this.adId = adId;
        if (adView != null) {
            adView.setAdUnitId(getAdId());
        }

        if (adView != null) {
            adView.setAdListener(new BannerAdListener());
        }

    }

    @Override
    public String getAdId() {
        return this.adId;
    }

    @Override
    public boolean isLoaded() {
        return this.loaded;
    }

    @Override
    public void load() {
        // super.load() runs before the in-progress check, so it is called even when this request
        // is skipped.
        super.load();

        loadBlock: {
            try {
                // A load already in progress is left alone, so repeated calls don't start a second
                // request.
                if (this.isLoading()) {
                    break loadBlock;
                }

                this.loaded = false;
                Logger.warn("ad_admob_banner", "load %s ad, id %s, placement %s", this.getAdType(), this.getAdId(), this.getPlacementName());
                AdView adView = this.adView;
                if (adView != null) {
                    adView.loadAd(new AdRequest.Builder().build());
                }

                this.recordLoadStart();
            } catch (Throwable e) {
                break loadBlock;
            }

        }

    }

    @Override
    public boolean isReady() {
        // Always returns false, and records a show failure on every call.
        this.recordShowFailure(null);
        return false;
    }

    @Override
    public boolean isLoading() {
        AdView adView = this.adView;
        return adView != null ? adView.isLoading() : false;
    }

    public final void resume() {
        AdView adView = this.adView;
        if (adView != null) {
            adView.resume();
        }

    }

    public final void pause() {
        AdView adView = this.adView;
        if (adView != null) {
            adView.pause();
        }

    }

    public final void destroy() {
        AdView adView = this.adView;
        if (adView != null) {
            adView.destroy();
        }

    }

    /**
     * Only changes visibility; it neither loads nor attaches the view.
     */
    public final void show() {
        AdView adView = this.adView;
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public String getAdType() {
        return "admob_banner";
    }

    public final View getView() {
        return (View) this.adView;
    }
}
