/*
 * Turns a placement's configuration into load requests on ad items, and keeps a shared helper for
 * loading and tearing down the ad config. load() makes sure the config maps in AdConfigManager are
 * filled. It then walks the placement's mode entries, filters them by showability and the allow
 * and block placement lists, and hands each matching ad to scheduleAd with a delay taken from its
 * group index. scheduleAd picks a delayed load, an immediate reload, a plain load or nothing.
 * Helper.initializeAds and destroyAllAds share the companion's loading flag, so teardown is
 * skipped while a config load runs.
 */
package co.calmeto.lib.ad

import android.app.Activity
import android.content.Context
import android.os.Looper
import co.calmeto.lib.ad.base.AdItem
import co.calmeto.lib.ad.model.PlacementConfig
import co.calmeto.lib.ad.nativead.AdMobNativeAd
import us.zaltemex.common.cache.ThreadPools
import java.io.File

// Loads the ads configured for a placement
class AdLoader private constructor(builder: Builder) {
  private val context: Context = builder.context
  private val forceLoad: Boolean = builder.isForceLoad()
  /**
   * The filters are copied once from the builder and never change, so different filtering needs a
   * newly built loader.
   */
  private val blockedTypes: List<String>? = builder.getBlockedTypes()
  private val blockedTypesFallback: List<String>? = builder.getBlockedTypesFallback()
  private val allowedPlacements: List<String>? = builder.getAllowedPlacements()
  private val blockedPlacements: List<String>? = builder.getBlockedPlacements()
  private val placement: String? = builder.getPlacement()
  private val autoReload: Boolean = builder.isAutoReload()
  private val sourceTag: String? = builder.getSourceTag()

  fun load() {
    // An empty placement map means the config has not been loaded, or destroyAllAds cleared it.
    // Loading it needs an Activity, so with any other Context the call returns without scheduling
    // anything.
    val useFullInit = AdConfigManager.placementsByName.isNotEmpty()
    if (!useFullInit) {
      val ctx = context
      if (ctx !is Activity) return
      // Runs the config load synchronously on the calling thread, before the maps below are read.
      helper.initializeAds(ctx, false)
    }

    // A missing placement, a value that is not a PlacementConfig, or a null mode list ends the
    // call quietly.
    val config = AdConfigManager.timingByPlace[placement] as? PlacementConfig ?: return
    val modeList = config.placementAdModeList ?: return

    for (i in modeList.indices) {
      val entry = modeList[i]
      val adIds = entry.placementAdIdList ?: continue
      val placementDef = AdConfigManager.placementsByName[entry.name]
      if (placementDef == null || !placementDef.isShowable) continue
      // A non-empty allow list wins; the block list is consulted only when the allow list is null
      // or empty.
      if (!allowedPlacements.isNullOrEmpty()) {
        if (allowedPlacements.none { it == entry.name }) continue
      } else if (!blockedPlacements.isNullOrEmpty()) {
        if (blockedPlacements.any { it == entry.name }) continue
      }

      // Each inner list is a group, and group j waits frequency × j seconds. With frequency 5 the
      // groups start at 0, 5 and 10 seconds, and group 0 takes scheduleAd's immediate path.
      for (j in adIds.indices) {
        val ids = adIds[j]
        val delay = (config.frequency.toLong() * j)
        for (id in ids) {
          val adItem = AdConfigManager.adsById[id] ?: continue
          adItem.placementName = entry.name
          adItem.setSourceTag(sourceTag)
          // Seconds become milliseconds here. The inverted enabled flag is passed as
          // scheduleLoad's checkExisting, so for a disabled config a delayed ad is skipped when an
          // earlier ad of the same placement is already loaded for this source.
          scheduleAd(adItem, delay * 1000L, !config.enabled)
        }
      }
    }
  }

  private fun scheduleAd(ad: AdItem, delayMs: Long, reverseOrder: Boolean) {
    // With a non-empty blockedTypes, an ad is skipped unless its type appears in that list. Only
    // when that list is null or empty is blockedTypesFallback used, and it skips ads whose type
    // appears in it.
    val excludeReason = if (!blockedTypes.isNullOrEmpty()) {
      blockedTypes.none { it == ad.adType }
    } else if (!blockedTypesFallback.isNullOrEmpty()) {
      blockedTypesFallback.any { it == ad.adType }
    } else {
      false
    }
    if (excludeReason) return
    if (ad.isShowBlocked) return

    when {
      // ownerPlacement is set before every load call so recordLoadStart can capture it for
      // analytics.
      delayMs > 0L -> {
        ad.ownerPlacement = placement
        // With forceLoad off, a delayed ad reloads only when autoReload is on and its source tag
        // differs from the one it loaded for. Otherwise scheduleLoad loads it only if it is
        // neither loaded nor loading.
        val forceReload = if (forceLoad) true else autoReload && ad.isSourceChanged
        ad.scheduleLoad(forceReload, delayMs, reverseOrder)
      }
      // An ad still loading at least minIntervalSeconds after its load began is restarted. With
      // minIntervalSeconds 0 this branch needs forceLoad.
      forceLoad || (ad.isLoading && ad.isReloadAllowed) -> {
        ad.ownerPlacement = placement
        ad.reload()
      }
      // A loaded or in-flight ad is left alone unless autoReload is on and its source has changed.
      ad.isLoaded || ad.isLoading -> {
        if (autoReload && ad.isSourceChanged) {
          ad.ownerPlacement = placement
          ad.reload()
        }
      }
      else -> {
        ad.ownerPlacement = placement
        ad.load()
      }
    }
  }

  // Builder class
  class Builder(val context: Context) {
    private var forceLoad = false
    private var blockedTypes: List<String>? = null
    private var blockedTypesFallback: List<String>? = null
    private var allowedPlacements: List<String>? = null
    private var blockedPlacements: List<String>? = null
    private var placement: String? = null
    private var autoReload = true
    private var sourceTag: String? = null

    fun isForceLoad(): Boolean = forceLoad

    fun getBlockedTypes(): List<String>? = blockedTypes

    fun getBlockedTypesFallback(): List<String>? = blockedTypesFallback

    fun getAllowedPlacements(): List<String>? = allowedPlacements

    fun getBlockedPlacements(): List<String>? = blockedPlacements

    fun getPlacement(): String? = placement

    fun isAutoReload(): Boolean = autoReload

    fun getSourceTag(): String? = sourceTag

    fun setForceLoad(forceLoad: Boolean): Builder {
      this.forceLoad = forceLoad
      return this
    }

    fun setPlacement(placement: String?): Builder {
      this.placement = placement
      return this
    }

    fun setSourceTag(sourceTag: String?): Builder {
      this.sourceTag = sourceTag
      return this
    }

    fun setAutoReload(autoReload: Boolean): Builder {
      this.autoReload = autoReload
      return this
    }

    fun build(): AdLoader = AdLoader(this)
  }

  // Helper class for loading and managing ads
  class Helper {

    @Synchronized
    fun initializeAds(activity: Activity, isRefresh: Boolean) {
      loading = true
      val appContext = activity.applicationContext
      // Sampled before loading, so the picture cache under cacheDir/pic/ is cleared only when this
      // call takes the ad map from empty to non-empty.
      val firstLoad = AdConfigManager.adsById.isEmpty()
      AdConfigManager.getInstance(appContext)?.loadAdConfig(appContext, isRefresh)
      loading = false
      // The existence check runs on the UI thread, but the deletion itself goes to the serial
      // executor.
      activity.runOnUiThread(CacheClearRunnable(firstLoad && AdConfigManager.adsById.isNotEmpty(), appContext))
    }

    @Synchronized
    fun initializeAdsAndReset(activity: Activity) {
      // Same as initializeAds with isRefresh true; the nested call re-enters the same monitor,
      // which JVM locks allow.
      initializeAds(activity, true)
    }

    private fun deleteRecursively(fileOrDirectory: File) {
      try {
        if (fileOrDirectory.isDirectory) {
          // Depth-first, so children are removed before their directory. Any Throwable ends the
          // walk silently.
          val visibleChildren = fileOrDirectory.listFiles()
          for (i in visibleChildren.indices) {
            deleteRecursively(visibleChildren[i])
          }
        }
        fileOrDirectory.delete()
      } catch (th: Throwable) {
        // Suppress exceptions during cleanup
      }
    }

    fun getAdsForPlacement(vararg placements: String?): List<AdItem> {
      val result = mutableListOf<AdItem>()
      // Names missing from the map, or whose definition is not showable, add nothing. Results keep
      // argument order and then config order, which scheduleLoad relies on when it stops at the
      // calling ad.
      placements.forEach { name ->
        if (!AdConfigManager.placementsByName.containsKey(name)) return@forEach
        val placementDef = AdConfigManager.placementsByName[name]
        if (placementDef != null && !placementDef.isShowable) return@forEach
        placementDef?.ads?.forEach { adEntry ->
          adEntry.ad.placementName = name
          result.add(adEntry.ad)
        }
      }
      return result
    }

    private class CacheClearRunnable(private val flag: Boolean, private val applicationContext: Context) : Runnable {
      override fun run() {
        if (!flag) return
        val cachePath = applicationContext.cacheDir.path + "/pic/"
        val folder = File(cachePath)
        if (folder.exists()) {
          ThreadPools.SERIAL_EXECUTOR.execute(FileDeleteRunnable(folder))
        }
      }

      private class FileDeleteRunnable(private val file: File) : Runnable {
        override fun run() {
          AdLoader.helper.deleteRecursively(file)
        }
      }
    }

    /**
     * Frees the ads' memory when a load runs out of it; the next load reads the config again.
     */
    fun onOutOfMemory() {
      destroyAllAds()
    }

    fun destroyAllAds() {
      if (loading) return
      // Teardown is skipped during a config load, off the main thread, or when there are no ads.
      if (Looper.myLooper() != Looper.getMainLooper() || AdConfigManager.adsById.isEmpty()) return

      // Only AdMob native ads get destroy(); other items are just dropped. The emptied placement
      // map makes the next load() initialize the config again.
      AdConfigManager.adsById.values.forEach { destroyAd(it) }
      AdConfigManager.adsById.clear()
      AdConfigManager.placementsByName.clear()
    }

    private fun destroyAd(ad: AdItem?) {
      if (ad is AdMobNativeAd) {
        ad.destroy()
      }
    }
  }

  companion object {
    /**
     * Volatile so destroyAllAds on the main thread sees writes that initializeAds makes on other
     * threads.
     */
    @Volatile
    private var loading = false

    /**
     * The single shared Helper; AdItem and FileDeleteRunnable reach it through this field.
     */
    @JvmField
    val helper = Helper()
  }
}
