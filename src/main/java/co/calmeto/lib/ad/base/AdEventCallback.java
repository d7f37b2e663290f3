package co.calmeto.lib.ad.base;

/**
 * Told when an ad has loaded, when its load failed, and when it is shown.
 */
public interface AdEventCallback {
    void onAdLoaded(AdItem ad);

    void onAdFailed(AdItem ad);

    default void onAdShown(AdItem ad) {
    }
}
