/*
 * Loads one AdMob unified native ad, keeps it, and binds it into an inflated layout that is
 * attached to a caller's ViewGroup. load() builds an AdLoader whose listener stores the ad, resets
 * the retry counter and notifies listener and owner; failures with codes 1 or 2 call load() again
 * while state stays below order. addAdView() later wraps the chosen layout in a
 * UnifiedNativeAdView and fills it through bindAdView(), which also records a show. loadRequested
 * guards against duplicate requests, and reload() and destroy() clear the stored ad and view so
 * that load() can start over.
 */
package co.calmeto.lib.ad.nativead

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import co.calmeto.lib.ad.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import us.zaltemex.common.b.Logger

class AdMobNativeAd(context: Context?, override val adId: String, override val adType: String) : IconAd() {

    /**
     * True from the moment a request is issued until a load callback clears it, and it is the
     * whole value of isLoading, so while it is set load() sends nothing.
     */
    private var loadRequested = false
    /**
     * The loaded ad; while it is non-null and not expired, isLoaded is true and load() does
     * nothing.
     */
    private var nativeAd: UnifiedNativeAd? = null
    /**
     * The last wrapper view built by addAdView, reused when rebinding and updated for click
     * feedback.
     */
    private var adView: UnifiedNativeAdView? = null

    override val isLoading: Boolean
        get() = loadRequested

    /**
     * Clears cached images, their URLs and loaders so that no data from a previous ad stays in the
     * base class.
     */
    private fun init() {
        coverBitmap = null
        iconBitmap = null
        coverUrl = null
        iconUrl = null
        coverLoader = null
        iconLoader = null
    }

    init {
        // Context goes to the base-class field before init() runs, because the builder, inflater
        // and resource lookups all read it.
        this.context = context
        init()
    }

    override fun load() {
        super.load()

        if (!isAdEnabled()) {
            loadRequested = true
            return
        }

        // An expired ad makes isLoaded false, so after this the request below goes out unless one
        // is already pending.
        if (isExpired) {
            recordLoadEnd()
            ownerPlacement = "auto_load_after_expired"
        }

        if (!isLoading && !isLoaded) {
            // True unless the ad_is_right_to_left resource is true; a null context also gives
            // true, and the value picks the AdChoices placement argument.
            val shouldReturnAtEnd = context?.resources?.getBoolean(R.bool.ad_is_right_to_left) != true

            try {
                val builder = AdLoader.Builder(context, adId)

                builder.withAdListener(object : AdListener() {
                    // Only this overload changes state: it clears loadRequested first, because
                    // otherwise the retry's load() call would skip the request as still loading.
                    override fun onAdFailedToLoad(errorCode: Int) {
                        super.onAdFailedToLoad(errorCode)
                        Logger.warn(
                                "ad_admob_native",
                                "load %s ad error %d, id %s, placement %s",
                                adType,
                                errorCode,
                                adId,
                                placementName
                        )
                        loadRequested = false
                        listener?.onAdFailed()
                        recordLoadError(errorCode.toString())

                        // Retry only for error codes 2 and 1, up to the configured limit.
                        if (errorCode == 2 || errorCode == 1) {
                            // Error codes 2 and 1 retry while state is below order; every
                            // other code leaves the ad unloaded until load() is called again.
                            if (state < order) {
                                state = state.inc()
                                load()
                            }
                        }
                    }

                    // This overload only logs; loadRequested, the listener and retries are handled
                    // solely in the errorCode overload.
                    override fun onAdFailedToLoad(error: LoadAdError?) {
                        super.onAdFailedToLoad(error)
                        Logger.warn(
                                "ad_admob_native",
                                "load %s ad error %d, message %s, id %s, placement %s",
                                adType,
                                error?.code,
                                error?.message,
                                adId,
                                placementName
                        )
                    }

                    override fun onAdClicked() {
                        super.onAdClicked()
                        listener?.onAdClicked()
                    }

                    // Treated as the click event: it records the click, shows the forwarding
                    // progress view and hides the call-to-action.
                    override fun onAdLeftApplication() {
                        super.onAdLeftApplication()
                        Logger.warn("ad_admob_native", "click %s ad, id %s, placement %s", adType, adId, placementName)
                        recordClick()
                        listener?.onAdShown()

                        if (adView != null) {
                            val forwarding = adView?.findViewById<View>(R.id.progressForwarding)
                            forwarding?.visibility = View.VISIBLE

                            val ctaTextView = adView?.findViewById<TextView>(R.id.ad_call_to_action)
                            if (ctaTextView != null) {
                                // A null tag hides the button with INVISIBLE; a tag of INVISIBLE
                                // or GONE, case-insensitive, picks that mode, and any other tag
                                // leaves it visible.
                                if (ctaTextView.tag == null) {
                                    ctaTextView.visibility = View.INVISIBLE
                                } else {
                                    if (ctaTextView.tag.toString()
                                                    .equals("INVISIBLE", true)) {
                                        ctaTextView.visibility = View.INVISIBLE
                                    } else if (ctaTextView.tag.toString().equals("GONE", true)) {
                                        ctaTextView.visibility = View.GONE
                                    }
                                }
                            }
                        }
                    }
                })

                val adOptions =
                        NativeAdOptions.Builder().setMediaAspectRatio(2).setAdChoicesPlacement(if (shouldReturnAtEnd) 1 else 0)
                                .build()
                builder.withNativeAdOptions(adOptions)

                builder.forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                    override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) {
                        // An ad is accepted only when callToAction is non-empty; the same value becomes
                        // the call-to-action text in bindAdView.
                        if (!TextUtils.isEmpty(ad.callToAction)) {
                            Logger.warn(
                                    "ad_admob_native",
                                    "load %s ad success, id %s, placement %s",
                                    adType,
                                    adId,
                                    placementName
                            )
                            nativeAd = ad

                            // An icon that already carries a drawable is used directly by
                            // bindAdView, so only a URI-only icon is fetched here.
                            val icon = nativeAd?.icon
                            // When the icon arrives without a drawable, it is fetched from its URI
                            // through loadIconBitmap().
                            if (icon != null && icon.drawable == null) {
                                iconUrl = icon.uri.toString()
                                loadIconBitmap(null)
                            }

                            // Cleared together with state so the next failure gets the full
                            // retry budget.
                            loadRequested = false
                            state = 0
                            render()

                            listener?.onAdLoaded()
                            owner?.onAdLoaded(this@AdMobNativeAd)
                        } else {
                            // Dropped like a failed load, so the next load() sends a request.
                            loadRequested = false
                            listener?.onAdFailed()
                        }
                    }
                })

                val adLoader = builder.build()
                Logger.warn("ad_admob_native", "load %s ad, id %s, placement %s", adType, adId, placementName)
                adLoader.loadAd(AdRequest.Builder().build())

                recordLoadStart()
            } catch (exception: Throwable) {
                // Load failures are ignored; the ad simply stays unloaded.
            }

            // Set even when the try block throws, so after any exception isLoading stays true
            // until reload() clears it.
            loadRequested = true
        }
    }

    override val isReady: Boolean
        get() = false

    override fun render() {

    }

    override val isLoaded: Boolean
        get() = nativeAd != null && !isExpired

    override fun reload() {
        // The order matters: loadRequested must be false and nativeAd null before load(), or its
        // guard would skip the new request.
        super.reload()
        init()
        loadRequested = false
        destroy()
        load()
    }

    fun addAdView(parent: ViewGroup, layout: Int, layoutParams: ViewGroup.LayoutParams?) {
        // A layout of 0 selects the library's default child layout.
        val layoutId = if (layout == 0) R.layout.admob_ad_child_layout else layout

        // Does nothing until an ad has loaded.
        nativeAd?.apply {
            val oldAdView = adView
            // A new wrapper is built when there is none or when the previous one is not a direct
            // child of this parent; otherwise the existing one is bound again, which records
            // another show.
            if (oldAdView == null || parent.indexOfChild(oldAdView) == -1) {
                adView = UnifiedNativeAdView(context)
                adView!!.id = R.id.admobRootView
                adView!!.addView(LayoutInflater.from(context).inflate(layoutId, null))

                bindAdView(adView!!, this)
                // Without layout params the parent is emptied first, so the ad view becomes its
                // only child; with params it is added next to the existing children.
                if (layoutParams != null) {
                    parent.addView(adView, layoutParams)
                } else {
                    parent.removeAllViews()
                    parent.addView(adView)
                }
            } else {
                bindAdView(oldAdView, this)
            }
        }
    }

    private fun bindAdView(adView: UnifiedNativeAdView, ad: UnifiedNativeAd) {
        // The layout must contain a TextView with id ad_headline, a view with id ad_body and a
        // view with id ad_call_to_action, since these are used without null checks below.
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_icon)

        val mediaView = adView.findViewById<MediaView>(R.id.mediaView)
        if (mediaView != null) {
            mediaView.setImageScaleType(ImageView.ScaleType.FIT_XY)
            mediaView.setMediaContent(ad.mediaContent)
            adView.setMediaView(mediaView)
        }

        adView.bodyView = adView.findViewById(R.id.ad_body)

        val headline = (adView.headlineView as TextView)
        headline.text = ad.headline
        val body = adView.findViewById<TextView>(R.id.ad_body)
        body!!.text = ad.body
        val callToActionView = adView.callToActionView
        if (TextUtils.isEmpty(ad.callToAction)) {
            callToActionView.visibility = View.GONE
        } else {
            callToActionView.visibility = View.VISIBLE
            if (callToActionView is TextView) {
                callToActionView.text = ad.callToAction
            }
        }

        // A progress view with a tag keeps its space as INVISIBLE, one without a tag is GONE;
        // onAdLeftApplication makes it visible.
        val forwarding = adView.findViewById<View>(R.id.progressForwarding)
        if (forwarding != null) {
            if (forwarding.tag == null) {
                forwarding.visibility = View.GONE
            } else {
                forwarding.visibility = View.INVISIBLE
            }
        }

        val icon = adView.iconView
        if (icon != null) {
            if (ad.icon == null) {
                (icon as ImageView).setImageResource(R.drawable.native_ad_load_icon)
            } else {
                (icon as ImageView).setImageDrawable(ad.icon.drawable)
            }
        }

        // Called after every asset view is assigned, so the SDK registers those views for the ad.
        adView.setNativeAd(ad)
        recordShow()

        listener?.onAdShown()
        owner?.onAdShown(this)
    }

    fun destroy() {
        // Image state is cleared only when an ad was held; the view reference is always dropped
        // but the view is not removed from its parent.
        if (nativeAd != null) {
            nativeAd?.destroy()
            nativeAd = null
            init()
        }

        adView = null
    }

    private fun isAdEnabled(): Boolean {
        return true
    }
}
