package co.calmeto.lib.ad.country

import android.content.Context
import us.zaltemex.common.cache.DeviceInfo

/**
 * The user's country code (ISO 3166 alpha-2, from the locale), which tags ad loads by source and
 * picks the countries an ad config includes or excludes.
 */
object CountryCodes {
    @Volatile
    private var cachedCode: String? = null

    fun getCountryCode(context: Context): String = DeviceInfo.getCountryCode(context)

    /**
     * Read once per process, so one config load compares every ad against the same country.
     */
    fun getCachedCountryCode(context: Context): String {
        return cachedCode ?: getCountryCode(context).also { cachedCode = it }
    }
}
