/*
 * Wraps a Google Mobile Ads InterstitialAd as an AdItem. init() builds a fresh SDK object with
 * this unit id and an InterstitialListener, load() sends a request, and isReady() shows a loaded
 * ad. The SDK then calls the listener, which records each event through AdItem, forwards it to the
 * listener and owner fields, keeps the displayed flag, and sets AdConfigManager's
 * finish-on-background flag. The constructor's init() must run before any load, show or state
 * check, since those read interstitial.
 */
package co.calmeto.lib.ad.interstitial;

import android.content.Context;

import co.calmeto.lib.ad.AdConfigManager;
import co.calmeto.lib.ad.AdLoader;
import co.calmeto.lib.ad.base.AdEventCallback;
import co.calmeto.lib.ad.base.AdItem;
import co.calmeto.lib.ad.base.AdListener;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import us.zaltemex.common.cache.Prefs;
import us.zaltemex.common.b.Logger;

public final class AdmobInterstitialAd extends AdItem {
  public static final Companion Companion = new Companion();
  /**
   * Replaced by each init() call, so expiry and reload discard the previous SDK object together
   * with its listener.
   */
  private InterstitialAd interstitial;
  /**
   * Set only by the SDK callbacks below: true from onAdOpened until onAdClosed.
   */
  private boolean displayed;
  /**
   * Returned as the ad id, and used as the prefix of the Prefs keys that store error timestamps.
   */
  private final String adUnitId;

  @Override
  public String getAdId() {
    return this.adUnitId;
  }

  /**
   * context is stored before init() because init() passes it to the InterstitialAd constructor.
   */
  public AdmobInterstitialAd(Context context, String unitId) {
    super();
    this.context = context;
    this.adUnitId = unitId;
    this.init();
  }

  private final void init() {
    this.interstitial = new InterstitialAd(this.context);
    InterstitialAd ad = this.interstitial;
    if (ad != null) {
      ad.setAdUnitId(this.getAdId());
    }

    ad = this.interstitial;
    if (ad != null) {
      ad.setAdListener(new AdmobInterstitialAd.InterstitialListener());
    }

  }

  /**
   * After super.load() and the displayed check, an expired ad ends its load record, gets a fresh
   * SDK object and is tagged "auto_load_after_expired" before the request goes out;
   * recordLoadStart follows the request. Any Throwable from these steps is caught and dropped.
   */
  @Override
  public void load() {
    super.load();
    // No new request while an ad is on screen; onAdClosed clears the flag.
    if (this.displayed) {
      return;
    }
    try {
      if (this.isExpired()) {
        this.recordLoadEnd();
        this.init();
        this.setOwnerPlacement("auto_load_after_expired");
      }

      // Drops any listener set earlier, so a listener has to be attached after load() returns to
      // hear this request's result.
      this.listener = (AdListener)null;
      Logger.warn("ad_admob_interstitial", "load %s ad, id %s, placement %s", this.getAdType(), this.getAdId(), this.getPlacementName());
      InterstitialAd ad = this.interstitial;
      if (ad != null) {
        ad.loadAd((new AdRequest.Builder()).build());
      }

      this.recordLoadStart();
    } catch (Throwable ignored) {
    }
  }

  /**
   * Despite its name, this shows the ad: when the SDK reports it loaded, it records a show, sets
   * finish-on-background, calls show() and returns true. It returns false when nothing is loaded
   * or when showing throws.
   */
  @Override
  public boolean isReady() {
    InterstitialAd ad = this.interstitial;
    if (ad != null && ad.isLoaded()) {
      try {
        this.recordShow(null);
        Context context = this.context;
        if (context != null) {
          AdConfigManager resourceManager = AdConfigManager.Companion.getInstance(context);
          if (resourceManager != null) {
            // Set to true before showing. onAdClicked, onAdClosed and onAdOpened set it back to false.
            resourceManager.setFinishOnBackground(true);
          }
        }

        InterstitialAd shownAd = this.interstitial;
        if (shownAd != null) {
          shownAd.show();
        }

        return true;
      } catch (Throwable e) {
        return false;
      }
    }
    return false;
  }

  /**
   * True while an ad is on screen, or when the SDK holds a loaded ad that has not expired.
   */
  @Override
  public boolean isLoaded() {
    return this.displayed || (this.interstitial != null && this.interstitial.isLoaded() && !this.isExpired());
  }

  @Override
  public boolean isLoading() {
    return this.interstitial != null && this.interstitial.isLoading();
  }

  /**
   * Rebuilds the SDK object and loads again, except while displayed; super.reload() runs either
   * way.
   */
  @Override
  public void reload() {
    super.reload();
    if (!this.displayed) {
      this.init();
      this.load();
    }

  }

  @Override
  public boolean isShowBlocked() {
    return false;
  }

  @Override
  public String getAdType() {
    return "admob_interstitial";
  }

  public static final class Companion {
    private Companion() {
    }
  }

  /**
   * Attached to the InterstitialAd of one init() call; turns each SDK event into AdItem records,
   * calls on listener and owner, and changes to displayed and state.
   */
  private final class InterstitialListener extends com.google.android.gms.ads.AdListener {
    public InterstitialListener() {
    }

    @Override
    public void onAdLoaded() {
      Logger.warn("ad_admob_interstitial", "load %s ad success, id %s, placement %s", AdmobInterstitialAd.this.getAdType(), AdmobInterstitialAd.this.getAdId(), AdmobInterstitialAd.this.getPlacementName());
      AdmobInterstitialAd.this.recordLoadSuccess();
      AdmobInterstitialAd.this.state = 0;
      if (AdmobInterstitialAd.this.listener != null) {
        AdListener adListener = AdmobInterstitialAd.this.listener;
        if (adListener != null) {
          adListener.onAdLoaded();
        }
      }

      if (AdmobInterstitialAd.this.owner != null) {
        AdEventCallback owner = AdmobInterstitialAd.this.owner;
        if (owner != null) {
          owner.onAdLoaded((AdItem)AdmobInterstitialAd.this);
        }
      }

    }

    /**
     * This overload only logs the code and message; it notifies no listener, records no error and
     * starts no retry.
     */
    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
      super.onAdFailedToLoad(adError);
      Logger.warn("ad_admob_interstitial", "load %s ad error %d, message %s, id %s, placement %s",
              AdmobInterstitialAd.this.getAdType(),
              adError != null ? Integer.valueOf(adError.getCode()) : null,
              adError != null ? adError.getMessage() : null,
              AdmobInterstitialAd.this.getAdId(), AdmobInterstitialAd.this.getPlacementName());
    }

    /**
     * Tells the listener first, then records the code as a string, then picks a retry or a
     * timestamp by the code below.
     */
    @Override
    public void onAdFailedToLoad(int errorCode) {
      Logger.warn("ad_admob_interstitial", "load %s ad error %d, id %s, placement %s", AdmobInterstitialAd.this.getAdType(), errorCode, AdmobInterstitialAd.this.getAdId(), AdmobInterstitialAd.this.getPlacementName());

      try {
        if (AdmobInterstitialAd.this.listener != null) {
          AdListener adListener = AdmobInterstitialAd.this.listener;
          if (adListener != null) {
            adListener.onAdFailed();
          }
        }

        AdmobInterstitialAd.this.recordLoadError(String.valueOf(errorCode));
        // Codes 1 and 2 retry through load() while state < order, and onAdLoaded resets state to 0. For
        // example, with order 2 a run of failures gets at most 2 extra requests. load() still
        // skips them while displayed.
        if (errorCode == 2 || errorCode == 1) {
          if (AdmobInterstitialAd.this.state < AdmobInterstitialAd.this.order) {
            AdmobInterstitialAd ad = AdmobInterstitialAd.this;
            ad.state = ad.state + 1;
            AdmobInterstitialAd.this.load();
          }
        } else {
          // Other codes store the current time under the unit id plus "/" and the code, for
          // example adUnitId + "/3" for code 3.
          Prefs.putLong(AdmobInterstitialAd.this.getAdId() + "/" + errorCode, System.currentTimeMillis());
        }
      } catch (OutOfMemoryError e) {
        // Only OutOfMemoryError is caught here; other throwables leave the callback.
        AdLoader.helper.onOutOfMemory();
      }

    }

    @Override
    public void onAdClicked() {
      Logger.warn("ad_admob_interstitial", "click %s ad, id %s, placement %s", AdmobInterstitialAd.this.getAdType(), AdmobInterstitialAd.this.getAdId(), AdmobInterstitialAd.this.getPlacementName());
      Context context = AdmobInterstitialAd.this.context;
      if (context != null) {
        AdConfigManager manager = AdConfigManager.Companion.getInstance(context);
        if (manager != null) {
          manager.setFinishOnBackground(false);
        }
      }

      AdmobInterstitialAd.this.recordClick();
      if (AdmobInterstitialAd.this.listener != null) {
        AdListener adListener = AdmobInterstitialAd.this.listener;
        if (adListener != null) {
          adListener.onAdClicked();
        }
      }

    }

    /**
     * Clears displayed before the reload so that load() does not return early. When active, the
     * listener hears onAutoReload, the placement becomes "auto_load_after_show" and a new request
     * starts.
     */
    @Override
    public void onAdClosed() {
      Logger.warn("ad_admob_interstitial", "close %s ad, id %s, placement %s", AdmobInterstitialAd.this.getAdType(), AdmobInterstitialAd.this.getAdId(), AdmobInterstitialAd.this.getPlacementName());
      Context context = AdmobInterstitialAd.this.context;
      if (context != null) {
        AdConfigManager manager = AdConfigManager.Companion.getInstance(context);
        if (manager != null) {
          manager.setFinishOnBackground(false);
        }
      }

      AdmobInterstitialAd.this.displayed = false;
      if (AdmobInterstitialAd.this.listener != null) {
        AdListener adListener = AdmobInterstitialAd.this.listener;
        if (adListener != null) {
          adListener.onAdClosed();
        }
      }

      if (AdmobInterstitialAd.this.active) {
        if (AdmobInterstitialAd.this.listener != null) {
          AdListener adListener = AdmobInterstitialAd.this.listener;
          if (adListener != null) {
            adListener.onAutoReload((AdItem)AdmobInterstitialAd.this);
          }
        }

        AdmobInterstitialAd.this.setOwnerPlacement("auto_load_after_show");
        AdmobInterstitialAd.this.load();
      }

      // Runs after load(), which has already cleared it, so no listener stays attached once the ad
      // closes.
      AdmobInterstitialAd.this.listener = (AdListener)null;
    }

    /**
     * Clears finish-on-background, records the show, then notifies the listener and
     * owner.onAdShown.
     */
    @Override
    public void onAdOpened() {
      Logger.warn("ad_admob_interstitial", "display %s ad, id %s, placement %s", AdmobInterstitialAd.this.getAdType(), AdmobInterstitialAd.this.getAdId(), AdmobInterstitialAd.this.getPlacementName());
      Context context = AdmobInterstitialAd.this.context;
      if (context != null) {
        AdConfigManager manager = AdConfigManager.Companion.getInstance(context);
        if (manager != null) {
          manager.setFinishOnBackground(false);
        }
      }

      AdmobInterstitialAd.this.recordShow(null);
      // Blocks load() and reload() and keeps isLoaded() true until onAdClosed runs.
      AdmobInterstitialAd.this.displayed = true;
      if (AdmobInterstitialAd.this.listener != null) {
        AdListener adListener = AdmobInterstitialAd.this.listener;
        if (adListener != null) {
          adListener.onAdOpened();
        }
      }

      if (AdmobInterstitialAd.this.owner != null) {
        AdEventCallback owner = AdmobInterstitialAd.this.owner;
        if (owner != null) {
          owner.onAdShown((AdItem)AdmobInterstitialAd.this);
        }
      }

    }
  }
}
