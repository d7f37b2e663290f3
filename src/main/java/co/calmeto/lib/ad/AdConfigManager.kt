/*
 * Reads two JSON config files from a config directory and turns them into shared registries: ad
 * objects keyed by ad id, placements keyed by location name, and timing rules keyed by placement
 * name. loadAdConfig drives the sequence. loadAdIdConfig builds ads through createAd and fills
 * placementAdIds, loadLocations resolves each location's entries through that map, and loadTiming
 * builds show and load rules that look up the locations just stored, so the order of these steps
 * matters. A lifecycle tracker counts started activities to tell foreground from background,
 * finishes ad activities that open at the wrong moment, and can close the app's activities when it
 * goes to background. The single instance is created lazily in init, which also registers the
 * tracker with the Application.
 */
package co.calmeto.lib.ad

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import co.calmeto.lib.ad.banner.BannerAd
import co.calmeto.lib.ad.base.AdItem
import co.calmeto.lib.ad.base.AdPlacement
import co.calmeto.lib.ad.country.AdConfigPath
import co.calmeto.lib.ad.country.CountryCodes
import co.calmeto.lib.ad.interstitial.AdmobInterstitialAd
import co.calmeto.lib.ad.model.AdEntry
import co.calmeto.lib.ad.model.AdIdConfig
import co.calmeto.lib.ad.model.AdPlacementRule
import co.calmeto.lib.ad.model.PlacementConfig
import co.calmeto.lib.ad.nativead.AdMobNativeAd
import com.common.unit.FileUtil
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList
import org.json.JSONObject
import us.zaltemex.common.b.Logger
import us.zaltemex.common.cache.Prefs

/**
 * Instances come only from init, which passes the stored first launch time. A value of 0, meaning
 * none has been saved yet, makes the tracker count only activities whose creation it observed.
 */
class AdConfigManager private constructor(firstLaunchTime: Long) {
    private val activityTracker: ActivityTracker = ActivityTracker(firstLaunchTime == 0L)
    /**
     * Foreground means at least one counted activity has started and not yet stopped. In the
     * tracker's specific mode, activities it never saw created are not counted.
     */
    fun isAppInForeground(): Boolean {
        return activityTracker.startedCount > 0
    }

    /**
     * While this is set, any AdActivity is finished as soon as it is created, even in foreground.
     */
    fun setInAppBlocked(blocked: Boolean) {
        activityTracker.setInAppBlocked(blocked)
    }

    /**
     * This takes effect once: the tracker honours it on the next move to background and then
     * clears it.
     */
    fun setFinishOnBackground(finishOnBackground: Boolean) {
        activityTracker.setFinishOnBackground(finishOnBackground)
    }

    /**
     * Maps placement name to ad id and is rebuilt by each successful loadAdIdConfig. It holds
     * entries only for placements whose createAd returned a non-empty id, and parseAdEntries reads
     * it.
     */
    private val placementAdIds: MutableMap<String, String?> = HashMap()

    private class ActivityTracker(private val trackSpecificActivities: Boolean) : Application.ActivityLifecycleCallbacks {
        // Goes up in onActivityStarted and down in onActivityStopped for counted activities only,
        // so zero means background.
        var startedCount: Int = 0
            private set

        // Activities started since the count last reached zero, in start order and without
        // duplicates. finishActivities walks this list, and it is cleared whenever the count
        // returns to zero.
        private val activities: LinkedList<Activity> = LinkedList()
        // Hash codes of activities that were created and not yet destroyed. It is filled only in
        // specific mode and, being a list, can hold the same value twice.
        private val trackedHashCodes: MutableList<Int> = ArrayList()

        // Volatile because the setter may be called from a thread other than the one delivering
        // lifecycle callbacks.
        @Volatile
        private var finishOnBackground: Boolean = false

        private var inAppBlocked: Boolean = false

        fun setInAppBlocked(blocked: Boolean) {
            inAppBlocked = blocked
        }

        fun setFinishOnBackground(finish: Boolean) {
            this.finishOnBackground = finish
        }

        private fun isTracked(hashCode: Int): Boolean {
            for (item in trackedHashCodes) {
                if (hashCode == item) return true
            }
            return false
        }

        // Removes only the first matching entry, so a second live activity with the same hash code
        // stays tracked.
        private fun untrack(hashCode: Int) {
            val size = trackedHashCodes.size
            for (i in 0..<size) {
                if (hashCode == trackedHashCodes[i]) {
                    trackedHashCodes.removeAt(i)
                    return
                }
            }
        }

        // Recording the hash here is what lets the start and stop callbacks count this activity.
        // Activities created before registration are never recorded, so in specific mode they are
        // ignored.
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            if (trackSpecificActivities) {
                trackedHashCodes.add(activity.hashCode())
            }

            // blocks AdActivity when in background or while in-app ads are blocked
            if ((this.startedCount == 0 || inAppBlocked)
                && activity is AdActivity) {
                val params: MutableMap<String, String?> = HashMap()
                // When the app is in background and in-app ads are blocked at the same time, the
                // in-app reason is the one recorded.
                if (inAppBlocked) {
                    params["reason"] = "illegal_inapp"
                } else {
                    params["reason"] = "illegal_outapp"
                }
                // Finishing at creation stops the ad activity before it starts, so it never raises
                // the foreground count.
                activity.finish()
            }
        }

        override fun onActivityStarted(activity: Activity) {
            // The same guard is used in onActivityStopped, so starts and stops of one activity are
            // counted as a pair.
            if (trackSpecificActivities && !isTracked(activity.hashCode())) {
                return
            }

            this.startedCount++
            if (!this.activities.contains(activity)) {
                this.activities.addLast(activity)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (trackSpecificActivities && !isTracked(activity.hashCode())) {
                return
            }

            this.startedCount--
            if (this.startedCount == 0) {
                if (this.finishOnBackground) {
                    finishActivities()
                    // Reset flag after finishing
                    this.finishOnBackground = false
                }
                // The list is cleared on every move to background, whether or not activities were
                // finished. It therefore holds only the current foreground session.
                this.activities.clear()
            }
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        }

        // Dropping destroyed activities keeps finishActivities from reaching activities that are
        // already gone.
        override fun onActivityDestroyed(activity: Activity) {
            if (trackSpecificActivities) {
                untrack(activity.hashCode())
            }
            activities.remove(activity)
        }

        private fun finishActivities() {
            // Finish in reverse order (last started = first finished)
            var size = activities.size
            // The pre-decrement visits indices from last to first. A size of 3 gives 2, 1, 0.
            while (--size >= 0) {
                val activity = activities[size]
                if (!activity.isFinishing) {
                    activity.finish()
                }
            }
        }
    }

    /**
     * Returns the ad id used, or null when the id or type is missing or the country filter rejects
     * it. fresh_id is used only for new users and only when non-empty. For example, a returning
     * user with both keys set gets "id".
     */
    private fun createAd(context: Context, name: String, placementConfig: JSONObject, isNewUser: Boolean): String? {
        var adId = placementConfig.optString("fresh_id")
        if (TextUtils.isEmpty(adId) || !isNewUser) {
            adId = placementConfig.optString("id")
        }

        if (TextUtils.isEmpty(adId)) return null

        val adType = placementConfig.optString("type")
        if (TextUtils.isEmpty(adType)) return null

        // An exclusion list takes precedence, and the inclusion list is consulted only when no
        // excluded_countries array exists. Matching ignores case, so "us" in the list rejects a
        // cached "US".
        val excludeCountries = placementConfig.optJSONArray("excluded_countries")
        val currentCountry = CountryCodes.getCachedCountryCode(context)

        if (excludeCountries != null) {
            for (i in 0..<excludeCountries.length()) {
                if (currentCountry.equals(excludeCountries.optString(i), ignoreCase = true)) {
                    return null
                }
            }
        } else {
            // Check if there is an inclusion list
            val includeCountries = placementConfig.optJSONArray("included_countries")
            if (includeCountries != null) {
                var isIncluded = false
                for (i in 0..<includeCountries.length()) {
                    if (currentCountry.equals(includeCountries.optString(i), ignoreCase = true)) {
                        isIncluded = true
                        break
                    }
                }

                // Only the listed countries are allowed
                if (!isIncluded) return null
            }
        }

        // Ads are cached by id across reloads. Placements sharing an id share one object, and the
        // per-placement fields set below end up with the values of the last placement processed.
        var ad = adsById[adId]
        if (ad == null) {
            // For any other type, ad stays null but the id is still returned. parseAdEntries later
            // drops it because adsById has no entry for it.
            when (adType) {
                "admob_native_advanced" -> {
                    ad = AdMobNativeAd(context, adId, adType)
                }

                "admob_interstitial" -> {
                    ad = AdmobInterstitialAd(context, adId)
                }

                "admob_banner" -> {
                    val adView = AdView(context)
                    adView.id = R.id.admobBannerRootView

                    val displayMetrics = context.resources.displayMetrics
                    val widthPadding = placementConfig.optInt("width_padding", 0)
                    val customWidthPerParent = placementConfig.optString("custom_width_per_parent")
                    val customHeightPerWidth = placementConfig.optString("custom_height_per_width")

                    // Ratios are given as "numerator:denominator"
                    var adWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt() - widthPadding
                    // Width starts as the screen width in dp minus width_padding. For example,
                    // 1080 px at density 3.0 is 360, and a padding of 16 gives 344. A ratio of
                    // "1:2" then makes it 172, while a non-numeric part is logged and leaves the
                    // width unscaled.
                    if (customWidthPerParent.isNotEmpty()) {
                        val parts = customWidthPerParent.split(":".toRegex()).toTypedArray()
                        if (parts.size == 2) {
                            try {
                                adWidth = ((adWidth.toDouble() * parts[0].toDouble()) / parts[1].toDouble()).toInt()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    var adHeight = 0
                    if (customHeightPerWidth.isNotEmpty()) {
                        val parts = customHeightPerWidth.split(":".toRegex()).toTypedArray()
                        if (parts.size == 2) {
                            // The height is derived from the final width. For example, "1:6" on
                            // 343 gives 57. Like the width ratio, a non-numeric part here is
                            // logged and the height stays zero.
                            try {
                                adHeight = ((adWidth.toDouble() * parts[0].toDouble()) / parts[1].toDouble()).toInt()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    // A height of zero covers no ratio, a bad ratio, or a ratio that rounds down
                    // to 0. In that case an anchored adaptive banner of adWidth is requested
                    // instead of a fixed size.
                    val adSize = if (adHeight == 0) AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                        context,
                        adWidth
                    ) else AdSize(adWidth, adHeight)

                    adView.setAdSize(adSize)

                    val bannerAd = BannerAd(context, adView, adId)
                    // These three keys are copied into the banner fields as written, with defaults
                    // of -1, -1 and 0 when absent.
                    bannerAd.lastShowTime = placementConfig.optLong("delay_load_millis", -1L)
                    bannerAd.setTimeoutMs(placementConfig.optLong("delay_show_millis", -1L))
                    bannerAd.priority = placementConfig.optInt("enable_after_show_times", 0)
                    ad = bannerAd
                }
            }
            if (ad != null) {
                adsById[adId] = ad
            }
        }

        // These fields are applied on every call, including to a cached ad, so a reload updates
        // them even when the ad object is reused.
        if (ad != null) {
            ad.order = placementConfig.optInt("error_reload", 0)
            ad.setActive(placementConfig.optBoolean("auto_reload", false))
            ad.setExpireMinutes(placementConfig.optInt("expiry", -1))
            ad.desc = placementConfig.optString("desc")
            ad.name = name
            ad.minIntervalSeconds = placementConfig.optInt("load_timeout", 0)
        }

        return adId
    }

    /**
     * Returns true only when placementAdIds was rebuilt. It returns false when the file or its
     * "config" object is missing, or when a forced update finds the same text as last time.
     */
    private fun loadAdIdConfig(context: Context, firstLaunchTime: Long, forceUpdate: Boolean): Boolean {
        val adIdsConfig = loadConfigFile("ad_id_config") ?: return false

        // Without forceUpdate, the ids are rebuilt on every call even if the text is unchanged.
        if (forceUpdate && TextUtils.equals(adIdsConfig.toString(), lastAdIdConfigJson)) {
            return false
        }

        lastAdIdConfigJson = adIdsConfig.toString()

        val freshUserDays = adIdsConfig.optInt("new_client_day", 3)
        // With the default of 3 days, the threshold is 259,200,000 ms. A stored value of 0 makes
        // the difference the whole current epoch time, so the user is not treated as new.
        val isNewUser = (System.currentTimeMillis() - firstLaunchTime) < (freshUserDays * 86400000L)

        // Construct ad IDs config
        val configObj = adIdsConfig.optJSONObject("config") ?: return false
        val keys = configObj.keys()
        // Clearing drops mappings for placements no longer in the file. Ads already created stay
        // in adsById.
        placementAdIds.clear()
        while (keys.hasNext()) {
            val placementName = keys.next()
            val adJsonConfig = configObj.optJSONObject(placementName)

            if (adJsonConfig != null) {
                val adId = createAd(context, placementName, adJsonConfig, isNewUser)
                if (!TextUtils.isEmpty(adId)) {
                    placementAdIds[placementName] = adId
                }
            }
        }
        return true
    }

    /**
     * needSave forces locations and timings to be rebuilt even when ad_config is unchanged,
     * because the ids behind location entries may have changed.
     */
    fun loadAdConfig(context: Context, forceUpdate: Boolean) {
        val firstLaunchTime = Prefs.getLong("first_launch_time")
        val needSave = loadAdIdConfig(context, firstLaunchTime, forceUpdate)

        val adConfig = loadConfigFile("ad_config") ?: return
        val locations = adConfig.optJSONObject("locations")
        val timings = adConfig.optJSONObject("timing")
        // If either object is missing, nothing further is loaded, although the ad id step above
        // has already run.
        if (locations == null || timings == null) return
        if (
            forceUpdate &&
            TextUtils.equals(adConfig.toString(), lastAdConfigJson) &&
            !needSave
        ) return

        // Save the config json to check if the config has changed before loading
        lastAdConfigJson = adConfig.toString()

        // Locations must come first, because both timing builders look up placementsByName.
        loadLocations(locations)
        loadTiming(context, timings)
    }

    /**
     * Entries are added or replaced but never removed. A location dropped from the file, or one
     * whose entries all fail to resolve, keeps its earlier placement.
     */
    private fun loadLocations(locations: JSONObject) {
        val locationsIterator = locations.keys()
        while (locationsIterator.hasNext()) {
            val locationName = locationsIterator.next()
            val locationConfig = locations.optJSONObject(locationName)
            if (locationConfig != null) {
                val placement = AdPlacement()
                placement.setPlacementName(locationName)
                placement.setFrequency(locationConfig.optInt("enable_after_show_times", 0))

                val ads = parseAdEntries(locationConfig)

                if (ads.isNotEmpty()) {
                    placement.setAds(ads)
                    placementsByName.put(locationName, placement)
                }
            }
        }
    }

    /**
     * Each element of "ads" is an array of a placement name and an optional order. For example,
     * ["banner_top", 2] gives order 2 and ["banner_top"] gives 0. The name resolves to an id
     * through placementAdIds, and the id resolves to an ad through adsById.
     */
    private fun parseAdEntries(locationConfig: JSONObject): MutableList<AdEntry> {
        val ads: MutableList<AdEntry> = ArrayList()
        val adsArray = locationConfig.optJSONArray("ads")
        if (adsArray != null) {
            for (i in 0..<adsArray.length()) {
                val adConfig = adsArray.optJSONArray(i)
                if (adConfig != null) {
                    val order = if (adConfig.length() > 1) adConfig.optInt(1, 0) else 0
                    if (adConfig.length() > 0) {
                        val placementName = adConfig.optString(0)
                        if (!TextUtils.isEmpty(placementName)) {
                            val adId = placementAdIds[placementName]
                            if (!TextUtils.isEmpty(adId)) {
                                val ad = adsById[adId]
                                if (ad != null) {
                                    ads.add(AdEntry(ad, order))
                                }
                            }
                        }
                    }
                }
            }
        }
        return ads
    }

    /**
     * Config is nested as type, then placement name, then rule object. Only "show" and "load" are
     * handled, in any case. Both types write to one map, so a name present under both keeps
     * whichever is processed last.
     */
    private fun loadTiming(context: Context, timings: JSONObject) {
        val timingsIterator = timings.keys()
        while (timingsIterator.hasNext()) {
            val type = timingsIterator.next()
            val timingsConfig = timings.optJSONObject(type)
            if (timingsConfig != null) {
                val timingsConfigIterator = timingsConfig.keys()
                while (timingsConfigIterator.hasNext()) {
                    val placementName = timingsConfigIterator.next()
                    val placementConfig = timingsConfig.optJSONObject(placementName)
                    if (placementConfig == null) {
                        continue
                    }

                    if ("show".equals(type, ignoreCase = true)) {
                        val timing = createShowTiming(placementConfig, placementName)
                        if (timing != null) {
                            timingByPlace[placementName] = timing
                        }
                    } else if ("load".equals(type, ignoreCase = true)) {
                        val timing = createLoadTiming(context, placementConfig, placementName)
                        timingByPlace[placementName] = timing
                    }
                }
            }
        }
    }

    /**
     * A rule is built only when "location" names a placement already loaded. Otherwise it returns
     * null, and loadTiming keeps any earlier entry for that name.
     */
    private fun createShowTiming(placementConfig: JSONObject, placementName: String): AdPlacementRule? {
        val location = placementConfig.optString("location")

        if (!TextUtils.isEmpty(location) && placementsByName.containsKey(location)) {
            val rule = AdPlacementRule()
            rule.name = location
            // delay_show is stored as priority and show_timeout as limit, both defaulting to 0.
            rule.priority = placementConfig.optInt("delay_show", 0)
            rule.limit = placementConfig.optInt("show_timeout", 0)

            rule.placementName = placementName
            return rule
        }

        return null
    }

    /**
     * Always returns a config, even without locations. In that case placementAdModeList is left
     * unset.
     */
    private fun createLoadTiming(context: Context, placementConfig: JSONObject, placementName: String): PlacementConfig {
        Logger.error("AdConfigManager", "createLoadAdTiming json =$placementConfig")

        val placement = PlacementConfig()
        placement.placementName = placementName
        placement.frequency = placementConfig.optInt("serial_timeout", 15)
        placement.enabled = placementConfig.optBoolean("serial_continue_pull", true)

        val placementAdModes: MutableList<AdIdConfig> = ArrayList()
        fillLocations(placementConfig.optJSONObject("locations"), placementAdModes)

        if (!placementAdModes.isEmpty()) {
            placement.placementAdModeList = placementAdModes
        }
        return placement
    }

    /**
     * locsJson maps location names to arrays of matchups, and each matchup lists 1-based positions
     * in that location's ads. With ads [A, B, C], the input [[2,1],[3,9]] gives [[B, A], [C]],
     * because 9 is out of range.
     */
    private fun fillLocations(locsJson: JSONObject?, result: MutableList<AdIdConfig>) {
        if (locsJson == null) {
            return
        }
        val it = locsJson.keys()
        while (it.hasNext()) {
            val locName = it.next()
            val matchupsArr = locsJson.optJSONArray(locName)
            val location = placementsByName[locName]

            if (matchupsArr == null || location == null) {
                continue
            }

            val lmAds: List<AdEntry> = location.ads
            if (lmAds.isEmpty()) {
                continue
            }

            val ads = AdIdConfig()
            ads.name = locName

            val matchups: MutableList<MutableList<String?>> = ArrayList()
            // An empty array means one matchup with every ad of the location, in order.
            if (matchupsArr.length() == 0) {
                //Default matchup is to fill with all the ads in order
                val matchup = ArrayList<String?>(lmAds.size)
                for (lad in lmAds) {
                    matchup.add(lad.ad.adId)
                }
                matchups.add(matchup)
            } else {
                for (i in 0..<matchupsArr.length()) {
                    val matchupArr = matchupsArr.optJSONArray(i) ?: continue

                    val matchup: MutableList<String?> = ArrayList()
                    val n = matchupArr.length()
                    for (j in 0..<n) {
                        // A missing or non-numeric value becomes -2 and 0 becomes -1, so both are
                        // skipped along with positions past the end.
                        val adIdx = matchupArr.optInt(j, -1) - 1 //convert to 0-based index
                        if (adIdx < 0 || adIdx >= lmAds.size) {
                            continue
                        }
                        matchup.add(lmAds[adIdx].ad.adId)
                    }

                    if (!matchup.isEmpty()) {
                        matchups.add(matchup)
                    }
                }
            }

            // Even when no matchup survives, the location is still added, with its list left
            // unset.
            if (!matchups.isEmpty()) {
                ads.placementAdIdList = matchups
            }
            result.add(ads)
        }
    }

    companion object {
        @Volatile
        private var instance: AdConfigManager? = null
        /**
         * Text of the last loaded files, compared on forced reloads to skip unchanged input. Both
         * are reset when the instance is created.
         */
        private var lastAdConfigJson: String? = null
        private var lastAdIdConfigJson: String? = null

        /**
         * These registries are shared statics exposed to Java callers. Reloads add to them or
         * overwrite entries but never clear them.
         */
        @JvmField
        val adsById: MutableMap<String, AdItem?> = HashMap()
        @JvmField
        val timingByPlace: MutableMap<String, Any?> = HashMap()
        @JvmField
        val placementsByName: MutableMap<String, AdPlacement?> = HashMap()

        /**
         * Calls init first, so the instance exists whenever the Context's application context is
         * an Application.
         */
        fun getInstance(context: Context): AdConfigManager? {
            init(context)
            return instance
        }

        @JvmStatic
        fun init(ctx: Context) {
            // Double-checked locking: the volatile instance lets later calls skip the lock once it
            // is set.
            if (instance == null) {
                synchronized(AdConfigManager::class.java) {
                    if (instance == null) {
                        val appCtx = ctx.applicationContext
                        val firstLaunchTime =
                            Prefs.getLong("first_launch_time")
                        instance = AdConfigManager(firstLaunchTime)
                        lastAdConfigJson = null
                        lastAdIdConfigJson = null

                        (appCtx as Application).registerActivityLifecycleCallbacks(instance?.activityTracker)

                        // The tracker mode was fixed from the value read before this save, so only
                        // the process that records the time runs in specific mode.
                        if (firstLaunchTime == 0L) {
                            Prefs.putLong(
                                "first_launch_time",
                                System.currentTimeMillis()
                            )
                        }
                    }
                }
            }
        }

        /**
         * The path is resolved against AdConfigPath's config directory. It returns null for a
         * missing or empty file, and JSONObject throws JSONException on malformed content.
         */
        fun loadConfigFile(filePath: String): JSONObject? {
            val path = AdConfigPath.instance.configDir
            val configFile = File(path, filePath)
            if (configFile.exists()) {
                val configContent = FileUtil.readSDFile(configFile)
                if (!TextUtils.isEmpty(configContent)) {
                    return JSONObject(configContent!!)
                }
            }
            return null
        }
    }
}
