/*
 * Places a BannerAd's view into a parent layout, using an Integer priority stored as the view's
 * tag to decide whether an already shown banner gets replaced.
 */
package co.calmeto.lib.ad.country;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import co.calmeto.lib.ad.R;
import co.calmeto.lib.ad.banner.BannerAd;
import co.calmeto.lib.ad.base.AdItem;
import us.zaltemex.common.b.Logger;

public final class BannerDisplay {
  public static final BannerDisplay instance = new BannerDisplay();

  private BannerDisplay() {
  }

  /**
   * Returns true only when the banner view was attached or shown, and a found view whose tag is
   * not an Integer is never replaced. With a shown priority of 2, priority 1 removes it and goes
   * on, while 2 or 3 return false.
   */
  public static final boolean showBanner(ViewGroup parentLayout, ViewGroup.LayoutParams params, AdItem ad, int priority) {
    Logger.debug("ad-admobBanner", "showBannerAD : " + ad.getAdId() + " -- priority : " + priority);
    View existingView = parentLayout.findViewById(R.id.admobBannerRootView);
    if (existingView != null) {
      Object tag = existingView.getTag();
      // A shown banner is only replaced by one with a lower priority value.
      if (!(tag instanceof Integer) || ((Integer) tag).intValue() <= priority) {
        return false;
      }

      parentLayout.removeView(existingView);
    }

    Logger.debug("ad-admobBanner", "showBannerAD : show -- " + ad.getAdId());
    if (!(ad instanceof BannerAd)) {
      return false;
    } else {
      BannerAd bannerAd = (BannerAd)ad;
      View adView = bannerAd.getView();
      ViewParent parent;
      if (adView != null) {
        parent = adView.getParent();
      } else {
        parent = null;
      }

      // A view that already has a parent is shown through the ad instead of being added a second
      // time.
      if (parent != null) {
        bannerAd.show();
      } else {
        parentLayout.addView(adView, params);
      }

      if (adView != null) {
        adView.setTag(priority);
      }

      return true;
    }
  }
}
