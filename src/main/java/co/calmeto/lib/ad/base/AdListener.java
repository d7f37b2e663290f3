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
}
