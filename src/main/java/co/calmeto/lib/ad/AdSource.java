package co.calmeto.lib.ad;

import co.calmeto.lib.ad.base.AdItem;

/**
 * One ad provider, checked per AdItem and per placement name before loading.
 */
public interface AdSource {
    /**
     * Tên của nguồn quảng cáo này
     */
    String getName();

    int getPriority();


    boolean canLoad(AdItem adItem, int prioritizeScale);

    boolean isAvailable(String placementName);

    /**
     * Load quảng cáo
     */
    void load(AdItem adItem);

    int getAdCount(int maxCount);
}
