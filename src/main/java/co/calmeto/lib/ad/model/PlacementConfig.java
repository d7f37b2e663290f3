/*
 * Plain data for one placement: its ad id configs, enabled flag and frequency. toString returns
 * just the placement name when the list is null and never includes enabled or frequency.
 */
package co.calmeto.lib.ad.model;

import java.util.List;

public class PlacementConfig {
    public String placementName;
    public List<AdIdConfig> placementAdModeList;
    public boolean enabled;
    public int frequency;


    public String toString() {
        if (placementAdModeList == null) return placementName;
        String s = placementName
                + " / placementAdModeList " + placementAdModeList.toString();
        return s;
    }

}
