/*
 * Pairs one non-null AdItem with the AdMode chosen from an integer code.
 */
package co.calmeto.lib.ad.model;

import kotlin.jvm.internal.Intrinsics;

import co.calmeto.lib.ad.base.AdItem;

public final class AdEntry {
    private AdItem ad;
    /**
     * Public and mutable, unlike ad, which changes only through the null-checked setter.
     */
    public AdMode adMode;

    /**
     * @param adMode 0 : HIGH, 1 : CAROUSEL, còn lại : LOW
     */
    public AdEntry(AdItem ad, int adMode) {
        Intrinsics.checkNotNullParameter(ad, "ad");


        this.ad = ad;
        AdMode mode;
        switch (adMode) {
            case 0:
                mode = AdMode.HIGH;
                break;
            case 1:
                mode = AdMode.CAROUSEL;
                break;
            // Any other code, such as 2, 5 or -1, falls back to LOW.
            default:
                mode = AdMode.LOW;
        }

        this.adMode = mode;
    }

    public final void setAd(AdItem ad) {
        Intrinsics.checkNotNullParameter(ad, "<set-?>");

        this.ad = ad;
    }

    public final AdItem getAd() {
        return this.ad;
    }

    public String toString() {
        return "ad " + this.ad + " / adMode " + this.adMode;
    }


}
