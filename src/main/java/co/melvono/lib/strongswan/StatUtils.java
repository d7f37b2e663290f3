package co.melvono.lib.strongswan;

import android.content.Context;

import us.zaltemex.common.cache.UidProvider;

/**
 * App facts reported with statistics; the version name is UidProvider's.
 */
public final class StatUtils {
    private StatUtils() {
    }

    public static String getVersionName(Context context) {
        return UidProvider.getVersionName(context);
    }
}
