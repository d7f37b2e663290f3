/*
 * Holds a placement's name, frequency and AdEntry list, and decides whether the placement may show
 * yet.
 */
package co.calmeto.lib.ad.base;

import co.calmeto.lib.ad.model.AdEntry;

import java.util.ArrayList;
import java.util.List;

public class AdPlacement {

    private String placementName;
    private int frequency;
    private List<AdEntry> ads = new ArrayList<>();

    public AdPlacement() {
    }


    public List<AdEntry> getAds() {
        return ads;
    }

    public void setAds(List<AdEntry> ads) {
        this.ads = ads;
    }

    /**
     * Compares the shared static AdItem.totalShowCount with this placement's frequency. With
     * frequency 3 it is false at counts 0 to 2 and true from 3 on. The default frequency of 0
     * makes it always true.
     */
    public boolean isShowable() {
        return AdItem.totalShowCount >= frequency;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    @Override
    public String toString() {
        String s = placementName;
        if (ads != null) {
            s += " / ads " + ads.toString();
        }
        return s;
    }
}
