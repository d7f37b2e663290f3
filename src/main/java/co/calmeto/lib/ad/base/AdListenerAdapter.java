/*
 * Gives every AdListener callback an empty body, so a subclass overrides only the events it needs
 * and the rest are ignored.
 */
package co.calmeto.lib.ad.base;

public abstract class AdListenerAdapter implements AdListener {
    @Override
    public void onAdItemChanged(AdItem adItem) {

    }

    @Override
    public void onAdOpened() {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdShown() {

    }

    @Override
    public void onAdClicked() {

    }

    public void onAdLoaded() {

    }

    public void onAdFailed() {

    }

    @Override
    public void onAutoReload(AdItem adItem) {

    }
}
