package co.calmeto.lib.ad.base;

/**
 * Told when an ad becomes ready to show and when it expires.
 */
public interface AdEventCallback {
    void onAdReady(AdItem ad);

    void onAdExpired(AdItem ad);
}
