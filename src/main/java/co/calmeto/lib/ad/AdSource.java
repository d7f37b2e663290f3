package co.calmeto.lib.ad;

import co.calmeto.lib.ad.base.AdItem;

/**
 * Where DlBannerAdProxy shows the banners of one placement.
 */
public interface AdSource {
    /**
     * The placement whose ads this source shows.
     */
    String getPlacement();

    /**
     * Banner width in dp; 0 means the full screen width.
     */
    int getAdWidth();

    /**
     * Banner height in dp for the given width; 0 leaves it to the ad SDK.
     */
    int getAdHeight(int width);

    /**
     * Shows a loaded ad at the given priority; true if it was shown.
     */
    boolean onAdLoaded(AdItem adItem, int priority);

    /**
     * Whether ads of this type may be shown here.
     */
    boolean canShow(String adType);

    /**
     * The ad was opened or closed.
     */
    void onAdRemoved(AdItem adItem);
}
