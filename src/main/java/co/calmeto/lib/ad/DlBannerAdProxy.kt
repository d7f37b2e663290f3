/*
 * Builds, loads and shows banner ads for a named placement through one shared proxy instance.
 * attach looks up the placement's configured ad entries, filters them by the stored show count and
 * by the AdSource, and wraps each one in a BannerAdWrapper kept in a shared list. Each wrapper
 * loads its ad, possibly after a delay posted on a main-thread Handler. It then asks the AdSource
 * through onAdLoaded whether to show the ad, and later reports opens and closes through
 * onAdRemoved. Wrappers follow the activity's lifecycle to pause, resume and destroy their banner,
 * and removePlacement or a wrapper's onDestroy tears them down.
 */
package co.calmeto.lib.ad

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import co.calmeto.lib.ad.banner.BannerAd
import co.calmeto.lib.ad.base.AdItem
import co.calmeto.lib.ad.base.AdListenerAdapter
import co.calmeto.lib.ad.base.AdPlacement
import co.calmeto.lib.ad.model.AdEntry
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import us.zaltemex.common.b.Logger
import us.zaltemex.common.cache.Prefs
import java.util.ArrayList

/**
 * Only one instance exists, reached through instance, since the constructor is private.
 */
class DlBannerAdProxy private constructor(): LifecycleObserver {

    companion object {
        private object InstanceHolder {
            val proxy = DlBannerAdProxy()
        }

        val instance: DlBannerAdProxy = InstanceHolder.proxy
    }

    /**
     * Bound to the main looper, so delayed loads and shows always run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the wrappers of every placement, kept unique by ad id; it is emptied by
     * removePlacement and by any wrapper's onDestroy.
     */
    private val wrappers = ArrayList<BannerAdWrapper>()

    /**
     * The application context taken at attach stays set afterwards and is what new AdViews are
     * built with, so createAdmobBanner relies on an earlier attach.
     */
    private var mContext: Context? = null
    /**
     * Set only for the span of attachActivity, which lets loadPlacement register wrappers on the
     * activity's lifecycle; it is null again once the call returns.
     */
    private var activity: AppCompatActivity? = null

    fun attach(activity: AppCompatActivity?, adSource: AdSource?) {
        this.attachActivity(activity, true, adSource)
    }

    private fun attachActivity(activity: AppCompatActivity?, loadLazy: Boolean, adSource: AdSource?) {
        this.activity = activity
        // A null activity leaves mContext as it was and loads nothing.
        if (activity == null) return
        this.mContext = activity.applicationContext
        loadPlacement(loadLazy, adSource)
        this.activity = null
    }

    private fun loadPlacement(loadLazy: Boolean, c: AdSource?) {
        if (c == null) return
        val placement = c.placement
        // An unknown placement, or one without an ad list, ends the call with nothing created.
        val adPlacement:AdPlacement? = AdConfigManager.placementsByName.get(placement)
        val shownCount = Prefs.getInt("show_times")
        val ads = adPlacement?.ads
        if(adPlacement == null || ads == null) return
        // The index i becomes the wrapper's priority and is the slot replaceAd writes back to, so
        // it follows the configured order.
        for (i in 0..ads.size - 1) {
            val ad = ads[i]
            Logger.debug("ad-admobBanner", "ad.ad:" + ad.ad.toString())
            Logger.debug("ad-admobBanner", "ad.ad.isLoaded():" + ad.ad.isLoaded.toString())
            // Ads are only used once the stored show count has reached their threshold
            if(shownCount < ad.ad.priority)
                continue
            val type = ad.ad.adType
            if(!isAllowed(type, c))
                continue
            ad.ad.ownerPlacement = placement
            val banner = BannerAdWrapper()
            banner.setAd(ad.ad)
            banner.priority = i
            banner.showDelay = ad.ad.timeoutMs

            // attach always passes true, so each wrapper watches the activity lifecycle for
            // resume, pause and destroy.
            if (loadLazy) {
                banner.ownerLifecycle = activity?.lifecycle
                banner.ownerLifecycle?.addObserver(banner)
            }
            banner.setListener(c)
            banner.placement = placement
            // A wrapper whose ad id is already stored is not added, though it still goes on to
            // load below.
            addWrapper(banner)

            // For an ad that has already loaded, a fresh banner is put into the config slot at the
            // same index once onAdLoaded allows it. The wrapper still holds the loaded ad.
            if(ad.ad.isLoaded) {
                if(c.onAdLoaded(ad.ad, i)) {
                    replaceAd(ad, i, placement, c)
                }
            } else {
                if (type == "admob_banner") {
                    // Each unloaded admob_banner entry gets a new BannerAd built here, while the
                    // config entry keeps its own ad object.
                    banner.setAd(createAdmobBanner(ad.ad.adId, placement, ad.ad.desc, c))
                }
                banner.getAd()?.order = 1
                // lastShowTime serves as the load delay in milliseconds; toInt keeps only the low
                // 32 bits, and any result of zero or less loads at once.
                banner.load(ad.ad.lastShowTime.toInt())
            }
        }
    }

    private fun addWrapper(banner: BannerAdWrapper) {
        var has = false
        try {
            for (w in wrappers) {
                // Ids compare case-sensitively, and two null ids count as equal.
                if (w.getAd()?.adId.equals(banner.getAd()?.adId, false)) {
                    has = true
                    break;
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        if(has)
            return

        wrappers.add(banner)
    }

    private fun replaceAd(ad: AdEntry?, position: Int, placement: String, c: AdSource?){
        if(c == null || ad == null || ad.ad == null) return
        var newAd = ad.ad
        // Only BannerAd entries are rebuilt, and the new banner starts loading at once with no
        // wrapper listening to it; other ad types are written back unchanged.
        if(newAd is BannerAd) {
            newAd = createAdmobBanner(ad.ad.adId, placement, ad.ad.desc, c)
            newAd.load()
            ad.ad = newAd
        }

        try {
            AdConfigManager.placementsByName.get(placement)?.ads?.set(position, ad)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun isAllowed(ad: String, c: AdSource?): Boolean  {
        return  c?.canShow(ad) ?: false
    }

    private fun createAdmobBanner(adUnitId:String, placement: String, id:String?, c: AdSource): BannerAd {
        val adView = AdView(mContext)
        adView.id = R.id.admobBannerRootView
        // With a width of 0 and a 1080 px screen at density 2.75, the width becomes 392 dp (392.7
        // truncated).
        var w = c.adWidth
        // The height is asked for with the configured width, so a width of 0 reaches getAdHeight
        // before the fallback below replaces it.
        val h = c.getAdHeight(w)
        // Without a configured width the full screen width in dp is used
        if(w == 0) {
            var displayMetrics = mContext?.resources?.displayMetrics
            // Without display metrics the width stays 0.
            w = (displayMetrics?.widthPixels?.div(displayMetrics.density))?.toInt() ?: 0
        }
        // A height of 0 leaves the size to the adaptive banner size, which is given the width only.
        adView.adSize = when {
            (h != 0) -> AdSize(w, h)
            else -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, w)
        }
        val ad = BannerAd(mContext, adView, adUnitId)
        ad.placementName = placement
        ad.ownerPlacement = placement
        ad.desc = id
        return ad
    }


    fun removePlacement(placement: String){
        if(wrappers.size > 0) {
            for (w in wrappers) {
                // Wrappers with a null or empty placement are never released here.
                if(!w.placement.isNullOrEmpty() && w.placement.equals(placement)){
                    w.release()
                }
            }
            // The whole list is emptied, so wrappers of other placements are dropped without being
            // released.
            wrappers.clear()
        }
    }


    /**
     * Inner, so it shares the proxy's main-thread handler and wrapper list.
     */
    inner class BannerAdWrapper() : LifecycleObserver {

        private var ad: AdItem? = null
        /**
         * The entry's index in the placement list, passed to onAdLoaded.
         */
        var priority: Int = 0
        /**
         * Milliseconds between a finished load and the show; the default of -1, or 0, shows as
         * soon as the ad loads.
         */
        var showDelay: Long = -1
        private var listener: AdSource? = null
        var placement: String? = null
        var ownerLifecycle: Lifecycle? = null

        fun getAd(): AdItem? { return ad }

        fun setAd(ad: AdItem?) {this.ad = ad}

        fun setListener(entryPoint: AdSource?) {
            this.listener = entryPoint
        }

        private val showRunnable = object : Runnable {
            override fun run() {
                showAd()
            }
        }

        private val loadRunnable = object : Runnable {
            override fun run() {
                load(0)
            }
        }

        private val loadListener = object : AdListenerAdapter() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                // With showDelay 500 the show runs 500 ms after loading, unless release or
                // onDestroy cancels it first.
                if(showDelay > 0)
                    handler.postDelayed(showRunnable, showDelay)
                else
                    showAd()
            }

            override fun onAdFailed() {
                super.onAdFailed()
                Logger.debug("ad-admobBanner", "onError : " + ad?.adId)
            }
        }

        private fun showAd() {
            if (listener != null) {
                // The answer from onAdLoaded alone decides whether the banner is shown; non-banner
                // ads are never shown here.
                if(listener?.onAdLoaded(ad, priority) == true) {
                    (ad as? BannerAd)?.show()
                }
                // Replacing the load listener means a later load of this ad no longer triggers
                // showAd by itself. This also happens when onAdLoaded refuses.
                ad?.listener = clickListener
            }
        }

        private val clickListener = object : AdListenerAdapter() {
            override fun onAdOpened() {
                super.onAdOpened()
                // Opening and closing are both reported to the source as a removal.
                listener?.onAdRemoved(ad)
            }

            override fun onAdClosed() {
                super.onAdClosed()
                listener?.onAdRemoved(ad)
            }
        }

        fun load(delay: Int) {
            ad?.let {
                // An ad that is already loaded shows at once, skipping both the load delay and
                // showDelay.
                if (it.isLoaded) {
                    showAd()
                } else {
                    it.listener = loadListener
                    if(delay > 0)
                        // After delay ms, loadRunnable calls load(0), which checks isLoaded again
                        // and then loads directly.
                        handler.postDelayed(loadRunnable, delay.toLong())
                    else
                        it.load()
                }
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResume() {
            val bannerAd = ad
            if(bannerAd is BannerAd)
                bannerAd.resume()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPause() {
            val bannerAd = ad
            if(bannerAd is BannerAd)
                bannerAd.pause()
        }

        /**
         * Used by removePlacement; unlike onDestroy it leaves the shared list alone.
         */
        fun release() {
            handler.removeCallbacks(showRunnable)
            handler.removeCallbacks(loadRunnable)
            val bannerAd = ad
            if(bannerAd is BannerAd) {
                // The listener is cleared so that neither loadListener nor clickListener stays on
                // the destroyed banner.
                bannerAd.listener = null
                bannerAd.destroy()
            }

            ownerLifecycle?.removeObserver(this)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            handler.removeCallbacks(showRunnable)
            handler.removeCallbacks(loadRunnable)
            val bannerAd = ad
            if(bannerAd is BannerAd) {
                bannerAd.listener = null
                bannerAd.destroy()
            }

            ownerLifecycle?.removeObserver(this)

            // This clears the list for every placement, not only this wrapper's, and the other
            // wrappers are not released here.
            wrappers.clear()
        }
    }
}
