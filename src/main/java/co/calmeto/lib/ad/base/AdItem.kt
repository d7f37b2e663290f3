/*
 * Base for every ad item, holding the scheduling, expiry, source-tag and analytics state that
 * AdLoader and subclasses work with. Subclasses supply isLoaded, isLoading, isReady, adId and
 * adType and override load and reload, whose base bodies only create a main-looper Handler shared
 * by all items. scheduleLoad posts delayed loads on that handler and can skip the ad when an
 * earlier ad of its placement is already loaded for the same source. The protected record methods
 * keep the timestamps read by isExpired and isReloadAllowed and forward events to AdAnalytics.
 */
package co.calmeto.lib.ad.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import co.calmeto.lib.ad.AdConfigManager
import co.calmeto.lib.ad.AdLoader
import co.calmeto.lib.ad.analytics.AdAnalytics
import co.calmeto.lib.ad.banner.BannerAd
import co.calmeto.lib.ad.nativead.AdMobNativeAd
import us.zaltemex.common.b.Logger
import us.zaltemex.common.cache.Prefs

abstract class AdItem : Application.ActivityLifecycleCallbacks {
  var name: String? = null
  var desc: String? = null
  var priority: Int = 0
  @JvmField
  var state: Int = 0
  // Minimum seconds since the last load start before a reload is allowed
  var minIntervalSeconds: Int = 0
  var lastShowTime: Long = 0

  private var loadStartTime = 0L
  private var loadEndTime = 0L
  private var analyticsOwner: String? = null
  private var analyticsPlacement: String? = null

  private var pendingResumeTime: Long = 0
  private var pendingShow = false
  @JvmField
  protected var active = false
  var timeoutMs: Long = 0
    private set
  // Expiry time in minutes for the AD
  private var expireMinutes: Int = -1
  // Enable source checking
  private var sourceCheckEnabled = false
  // The source identifier for this AD
  private var sourceTag: String? = null
  // The AD placement name
  var placementName: String? = null
  var ownerPlacement: String? = null
  @JvmField
  var listener: AdListener? = null
  @JvmField
  var owner: AdEventCallback? = null
  private var originalSourceTag: String? = null
  @JvmField
  var order: Int = 0
  private var lastShownPlacement: String? = null
  @JvmField
  protected var context: Context? = null

  abstract val isLoaded: Boolean
  fun onVisibilityChanged(visible: Boolean) {}
  abstract val isReady: Boolean
  open val isShowBlocked: Boolean get() = false
  /**
   * False unless source checking is on and at least one tag is non-empty. Then any difference
   * counts: null against a tag is a change, but null against null is not.
   */
  val isSourceChanged: Boolean get() {
    if (sourceCheckEnabled) {
      if (!TextUtils.isEmpty(originalSourceTag) || !TextUtils.isEmpty(sourceTag)) {
        return originalSourceTag != sourceTag
      }
    }
    return false
  }

  abstract val isLoading: Boolean
  open fun load() {
    // Until some item has run this base body, the shared handler is null, and scheduleLoad's
    // handler?.postDelayed posts nothing.
    if (handler == null) {
      handler = Handler(Looper.getMainLooper())
    }
  }

  open fun reload() {
    if (handler == null) {
      handler = Handler(Looper.getMainLooper())
    }
  }

  /**
   * Same rule as isSourceChanged, but against a requested tag: when checking is on and either tag
   * is set, they must match exactly.
   */
  fun isLoadedForSource(requestedSourceTag: String?): Boolean {
    if (!isLoaded) return false
    if (sourceCheckEnabled) {
      if (!TextUtils.isEmpty(originalSourceTag) || !TextUtils.isEmpty(requestedSourceTag)) {
        return originalSourceTag == requestedSourceTag
      }
    }
    return true
  }

  abstract val adId: String

  abstract val adType: String

  protected val isExpired: Boolean get() {
    // A value of -1 turns expiry off, and loadEndTime 0 means no success since the last load start
    // or show. For example, 30 minutes gives a limit of 1,800,000 ms after recordLoadSuccess.
    if (expireMinutes == -1 || loadEndTime == 0L) {
      return false
    }
    val isExpired = System.currentTimeMillis() - loadEndTime > expireMinutes * 60 * 1000L
    if (isExpired) {
      Logger.warn("ad_admob", "isAdExpired %s, adType %s , id %s, placement %s", "true", adType, adId, placementName)
      return true
    }
    Logger.warn("ad_admob", "isAdExpired %s, adType %s , id %s, placement %s", "false", adType, adId, placementName)
    return false
  }

  /**
   * checkExisting walks the placement's ads in order and stops at this one, so only ads ahead of
   * it can block it.
   */
  fun scheduleLoad(reloadAd: Boolean, delay: Long, checkExisting: Boolean) {
    if (checkExisting) {
      for (other in AdLoader.helper.getAdsForPlacement(placementName)) {
        if (other === this) break
        if (other.isLoadedForSource(sourceTag)) return
      }
    }
    // Without reloadAd, nothing is posted for an ad that is already loaded or loading.
    if (reloadAd || (!isLoaded && !isLoading)) {
      handler?.postDelayed({
        // The check is repeated when the task fires, because an earlier ad may have finished
        // loading during the delay.
        if (checkExisting) {
          for (other in AdLoader.helper.getAdsForPlacement(placementName)) {
            if (other === this) break
            if (other.isLoadedForSource(sourceTag)) return@postDelayed
          }
        }
        if (reloadAd) {
          reload()
        } else if (isLoaded || isLoading) {
          Logger.warn("sd_all_ad", "intercept load %s ad, id %s, placement %s, reload %s, isLoaded %s, isLoading %s",
            adType, adId, placementName, if (reloadAd) "true" else "false",
            if (isLoaded) "true" else "false", if (isLoading) "true" else "false")
        } else {
          load()
        }
      }, delay)
    }
  }

  protected fun recordLoadStart() {
    loadStartTime = System.currentTimeMillis()
    loadEndTime = 0L
    // Captured here so later success, failure and cache-expiry events report the values current at
    // load start, even if AdLoader reassigns them meanwhile.
    analyticsOwner = ownerPlacement
    analyticsPlacement = placementName
    AdAnalytics.instance.logLoad(analyticsPlacement ?: "", adId, analyticsOwner ?: "")
  }

  protected fun recordLoadEnd() {
    AdAnalytics.instance.logCacheExpired(analyticsPlacement ?: "", adId, analyticsOwner ?: "")
  }

  protected fun recordLoadSuccess() {
    loadEndTime = System.currentTimeMillis()
    // The logged duration is end minus start in milliseconds; for example, start 1,000 and end
    // 3,500 log 2500.
    AdAnalytics.instance.logLoadSuccess(analyticsPlacement ?: "", adId, analyticsOwner ?: "", loadEndTime - loadStartTime)
  }

  protected fun recordLoadError(code: String?) {
    AdAnalytics.instance.logLoadFail(analyticsPlacement ?: "", adId, analyticsOwner ?: "", code ?: "")
  }

  protected fun recordShow(platformTag: String? = null) {
    // The shared count is read from preferences only while it is 0, then incremented and written
    // back, so it keeps counting across restarts.
    if (totalShowCount == 0) {
      totalShowCount = Prefs.getInt("show_times")
    }
    totalShowCount++
    Prefs.putInt("show_times", totalShowCount)
    lastShownPlacement = placementName
    AdAnalytics.instance.logShowSuccess(placementName ?: "", adId)
    // Clearing loadEndTime keeps a shown ad from counting as expired until it loads again.
    loadEndTime = 0L
  }

  protected fun recordShowFailure(platformTag: String? = null) {
    Logger.warn("sd_all_ad", "show %s ad failed, id %s, placement %s", adType, adId, placementName)
  }

  protected fun markShown() {
    lastShownPlacement = placementName
  }

  protected fun recordClick() {
    // Clicks go to the placement of the last show, not to the current placementName.
    AdAnalytics.instance.logClick(lastShownPlacement ?: "", adId)
  }

  val isReloadAllowed: Boolean get() {
    // When the interval is 0 or unset, a reload is never allowed here. With 30 seconds it becomes
    // true once 30,000 ms have passed since recordLoadStart.
    return if (minIntervalSeconds > 0) {
      System.currentTimeMillis() - loadStartTime >= minIntervalSeconds * 1000
    } else {
      false
    }
  }

  override fun toString(): String = "$name / $placementName / $adType / id=$adId"

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

  override fun onActivityStarted(activity: Activity) {}

  override fun onActivityResumed(activity: Activity) {
    // Banner and AdMob native items only set pendingShow on a resume where it is clear. The
    // following resume, and every resume of other types, clears both pending values.
    if ((this is BannerAd || this is AdMobNativeAd) && !pendingShow) {
      pendingShow = true
    } else {
      if (pendingResumeTime > 0) {
        resumeAfterBackground()
      }
      pendingShow = false
      pendingResumeTime = 0L
    }
  }

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivityStopped(activity: Activity) {
    // pendingShow is set only while AdConfigManager reports the app in the foreground; a null
    // context or manager leaves it unchanged.
    if (context?.let { AdConfigManager.getInstance(it)?.isAppInForeground() } == true) {
      pendingShow = true
    }
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

  /**
   * Unregisters this item at the first destroyed activity of any kind, so later lifecycle events
   * stop reaching it.
   */
  override fun onActivityDestroyed(activity: Activity) {
    (context?.applicationContext as Application).unregisterActivityLifecycleCallbacks(this)
  }

  private fun resumeAfterBackground() {
  }

  /**
   * Returns this so calls can be chained.
   */
  fun setTimeoutMs(ms: Long): AdItem {
    this.timeoutMs = ms
    return this
  }

  fun setExpireMinutes(minutes: Int) {
    this.expireMinutes = minutes
  }

  fun setSourceTag(tag: String?) {
    this.sourceTag = tag
  }

  companion object {
    /**
     * One handler for all items, created lazily by load or reload and bound to the main looper, so
     * delayed loads run on the main thread.
     */
    @Volatile
    private var handler: Handler? = null
    @JvmField
    var totalShowCount: Int = 0

  }

  fun setActive(isActive: Boolean) {
    this.active = isActive
  }
}
