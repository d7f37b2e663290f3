/*
 * Picks which preloaded ad an activity shows by walking configured placement names in order and
 * looking up each rule in AdConfigManager.timingByPlace and its slot group in placementsByName. It
 * also starts linked loads through AdLoader. When nothing is ready and a listener exists, a
 * Handler watchdog waits up to the rule's limit in seconds for a late load. Ads report back
 * through the shared callback, which forwards to the listener only while that wait is pending.
 * Registering as a lifecycle observer ties cleanup to ON_DESTROY, which cancels the watchdog,
 * hides the active slots and clears slot owners.
 */
package co.calmeto.lib.ad

import android.os.Handler
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import co.calmeto.lib.ad.base.AdEventCallback
import co.calmeto.lib.ad.base.AdItem
import co.calmeto.lib.ad.model.AdMode
import co.calmeto.lib.ad.model.AdPlacementRule
import java.util.Collections

/**
 * Orchestrates ad presentation within an activity lifecycle. Resolves
 * configured placements in priority order, promotes carousel candidates,
 * manages visibility state, and triggers fallback pre-loading when
 * no primary ad is available.
 */
class DlAdShowHelper private constructor(builder: Builder) : LifecycleObserver {

    private val activity: FragmentActivity = builder.activity
    /**
     * When non-empty, this allow list takes precedence and blockedNames is ignored.
     */
    private val allowedNames: List<String>? = builder.allowedNames
    private val blockedNames: List<String>? = builder.blockedNames
    private val showPlacements: List<String>? = builder.placements
    private val sourceTag: String? = builder.sourceTag
    /**
     * Passed to every AdLoader this helper builds, for both linked and fallback loads.
     */
    private val reloadEnabled: Boolean = builder.autoLoad
    private val externalCallback = builder.listener
    /**
     * Set by showAd to the name of the last rule it visited; deactivateSlots and the watchdog act
     * on this group.
     */
    private var activePlacementName: String? = null
    /**
     * A non-zero value means a display wait is pending; callback.onAdLoaded and the watchdog both
     * act only then and reset it to 0.
     */
    private var displayStartMs: Long = 0
    private var watchdogHandler: Handler? = null
    private val watchdogTimeout = Runnable {
        if (displayStartMs > 0) {
            deactivateSlots()
            displayStartMs = 0
        }
    }

    init {
        // Registering here is what lets onDestroy run without the caller having to call it.
        activity.lifecycle.addObserver(this)
    }

    /**
     * Handle the [Lifecycle.Event] destroy event.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // The pending timeout is cancelled first so it cannot fire on a destroyed activity after
        // cleanup.
        watchdogHandler?.removeCallbacks(watchdogTimeout)
        if (displayStartMs > 0) {
            deactivateSlots()
            displayStartMs = 0
        }
        // Clearing each slot's owner stops later ad events from reaching this helper's callback.
        unbindSlotListeners()
        activity.lifecycle.removeObserver(this)
    }

    /**
     * Picks the first loaded ad allowed by the placement configuration.
     * @return The ad item to show, or `null` if none available.
     */
    fun showAd(): AdItem? {
        AdConfigManager.getInstance(activity)?.setInAppBlocked(false)
        var resolvedAd: AdItem? = null
        // Holds the limit of the last rule visited; for placements [a, b] with nothing loaded, the
        // watchdog gets b's limit.
        var timeoutSecs = 0

        if (!showPlacements.isNullOrEmpty()) {
            for (placement in showPlacements) {
                // Placement names with no rule in timingByPlace are skipped.
                val rule = AdConfigManager.timingByPlace[placement] as? AdPlacementRule ?: continue
                timeoutSecs = rule.limit
                activePlacementName = rule.name
                val slotGroup = AdConfigManager.placementsByName[rule.name]

                slotGroup?.ads?.forEach { slot ->
                    val item = slot.ad
                    item.placementName = activePlacementName
                    item.setSourceTag(sourceTag)

                    // Only the first loaded item that passes the allow or block filter is chosen.
                    // A filtered-out item returns early and its owner is left unchanged.
                    if (item.isLoadedForSource(sourceTag) && resolvedAd == null) {
                        // An allow list admits only its ad types; otherwise a block list rejects its ad types
                        if (!allowedNames.isNullOrEmpty()) {
                            if (allowedNames.none { TextUtils.equals(item.adType, it) }) return@forEach
                        } else if (!blockedNames.isNullOrEmpty()) {
                            if (blockedNames.any { TextUtils.equals(item.adType, it) }) return@forEach
                        }
                        resolvedAd = item
                        item.owner = callback
                    } else {
                        item.owner = callback
                        // Slots after the chosen one in the same group are told they are visible.
                        if (resolvedAd != null) {
                            item.onVisibilityChanged(true)
                        }
                    }
                }

                // Pre-load the placements linked to this rule
                rule.beforeShow?.forEach { secondary ->
                    val loader = AdLoader.Builder(activity)
                        .setPlacement(secondary)
                        .setAutoReload(reloadEnabled)
                        .setSourceTag(sourceTag)
                        .build()
                    loader.load()
                }

                // Stopping here leaves activePlacementName pointing at the group that supplied the
                // ad.
                if (resolvedAd != null) {
                    promoteCarousel(activePlacementName, resolvedAd)
                    break
                }
            }

            // This is reached only when placements were configured, even if no rule matched.
            setupDisplayWatchdog(resolvedAd, timeoutSecs)
        }

        if (resolvedAd == null) {
            triggerFallbackLoad()
        }

        return resolvedAd
    }

    // ---- internal routing ----

    private val callback: AdEventCallback = object : AdEventCallback {
        override fun onAdLoaded(item: AdItem) {
            // A load counts only while a wait is pending, so the listener hears at most one late
            // load per wait.
            if (externalCallback != null && displayStartMs > 0) {
                displayStartMs = 0
                externalCallback.onAdLoaded(item)
            }
        }

        override fun onAdFailed(item: AdItem) {
            externalCallback?.onAdFailed(item)
            // A failure reports to the listener and also starts loading the rules' afterShow
            // placements.
            triggerFallbackLoad()
        }
    }

    /**
     * Swaps the given carousel item with the next carousel slot after it,
     * so the carousel rotates.
     */
    private fun promoteCarousel(placementName: String?, shownItem: AdItem?) {
        // Example: slots [A carousel, B normal, C carousel] with A shown give start 0 and end 2,
        // so A and C swap. If the shown item is not a carousel slot, start stays -1 and nothing
        // moves.
        val slotGroup = AdConfigManager.placementsByName[placementName] ?: return
        val slots = slotGroup.ads
        val size = slots.size

        var carouselStart = -1
        var carouselEnd = -1
        for (i in 0 until size) {
            val slot = slots[i]
            if (slot?.adMode == AdMode.CAROUSEL) {
                if (slot?.ad === shownItem) {
                    carouselStart = i
                } else if (carouselStart >= 0) {
                    carouselEnd = i
                    break
                }
            }
        }
        if (carouselStart >= 0 && carouselEnd >= 0 && carouselStart < carouselEnd) {
            Collections.swap(slots, carouselStart, carouselEnd)
        }
    }

    private fun deactivateSlots() {
        // This skips the work when no placement was resolved or the name is unknown.
        if (!AdConfigManager.placementsByName.containsKey(activePlacementName)) return
        val slots = AdConfigManager.placementsByName[activePlacementName]?.ads
        slots?.forEach { slot ->
            slot.ad.placementName = activePlacementName
            slot.ad.onVisibilityChanged(false)
        }
    }

    private fun triggerFallbackLoad() {
        // Every configured placement with a rule has its afterShow list loaded, not only the
        // active one.
        showPlacements?.forEach { placement ->
            val rule = AdConfigManager.timingByPlace[placement] as? AdPlacementRule ?: return@forEach
            rule.afterShow?.forEach { fallback ->
                val loader = AdLoader.Builder(activity)
                    .setPlacement(fallback)
                    .setAutoReload(reloadEnabled)
                    .setSourceTag(sourceTag)
                    .build()
                loader.load()
            }
        }
    }

    private fun setupDisplayWatchdog(shownItem: AdItem?, timeoutSecs: Int) {
        // With no rule matched there is no group to watch, so nothing is scheduled.
        if (activePlacementName.isNullOrEmpty()) return
        val meta = HashMap<String, String>().apply {
            put("location", activePlacementName!!)
        }
        // The watchdog runs only when no ad was found. Without a listener the slots are hidden at
        // once.
        if (shownItem == null) {
            if (externalCallback == null) {
                deactivateSlots()
            } else {
                displayStartMs = System.currentTimeMillis()
                watchdogHandler?.removeCallbacks(watchdogTimeout)
                // A limit of 0 or less starts the wait with no timeout, so only a later load or
                // onDestroy ends it.
                if (timeoutSecs > 0) {
                    watchdogHandler = Handler().apply {
                        postDelayed(watchdogTimeout, timeoutSecs * 1000L)
                    }
                }
            }
        }
    }

    private fun unbindSlotListeners() {
        // Every configured placement's slot group is walked, matching the groups showAd could have
        // given this callback.
        showPlacements?.forEach { placement ->
            val rule = AdConfigManager.timingByPlace[placement] as? AdPlacementRule ?: return@forEach
            val slots = AdConfigManager.placementsByName[rule.name]?.ads

            slots?.forEach { slot ->
                slot.ad.owner = null
            }
        }
    }

    /**
     * Builder for configuring [DlAdShowHelper] instances.
     */
    class Builder(val activity: FragmentActivity) {
        /**
         * This stays null unless withPlacements gets at least one name; showAd then picks no ad
         * and goes straight to fallback loading.
         */
        internal var placements: List<String>? = null
        internal var allowedNames: List<String>? = null
        internal var blockedNames: List<String>? = null
        internal var sourceTag: String? = null
        /**
         * Reloading is enabled by default.
         */
        internal var autoLoad: Boolean = true
        internal var listener: AdEventCallback? = null

        fun withPlacements(vararg showPlacements: String): Builder {
            // An empty vararg leaves any earlier placements in place instead of clearing them.
            if (showPlacements.isNotEmpty()) {
                this.placements = showPlacements.toMutableList()
            }
            return this
        }

        fun withSourceTag(tag: String?): Builder {
            this.sourceTag = tag
            return this
        }

        fun build(): DlAdShowHelper {
            return DlAdShowHelper(this)
        }
    }
}
