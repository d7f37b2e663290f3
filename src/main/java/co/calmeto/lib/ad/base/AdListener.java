package co.calmeto.lib.ad.base;

/**
 * Receives lifecycle events for one AdItem, and BannerAd calls loaded, failed and clicked.
 */
public interface AdListener {
    void onAdItemChanged(AdItem adItem);

    void onAdOpened();

    void onAdClosed();

    void onAdShown();

    void onAdClicked();

    void onAdLoaded();

    void onAdFailed();

    /**
     * An interstitial reloads by itself after it was closed.
     */
    void onAutoReload(AdItem adItem);
}
