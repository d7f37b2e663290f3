/*
 * Builds a YouTube watch address from an id, and uses PreferenceUtil's default file to record
 * whether the hard-coded version string has been seen before.
 */
package com.calmeto.main.util2;

import com.calmeto.main.start.DvbApplication;

/**
 *
 *
 *
 *         App相关的工具类
 */
public class AppUtil
{
    public static String getYoutubeUrl(String channelId)
    {
        return "https://www.youtube.com/watch?v=" + channelId;
    }

    /**
     * 功能描述：判断应用版本是否是第一次加载
     */
    public static boolean isFirstLaunchOfVersion()
    {
        // Returns true only when the stored version differs from the constant; storing the
        // constant then makes later calls return false.
        boolean retval = false;
        String versionNumber = "1.0.2.1001";

        String localVersionNumber = (String) PreferenceUtil.getValue(DvbApplication.getInstance(),
                "key_version_name", "");
        if (!versionNumber.equalsIgnoreCase(localVersionNumber))
        {
            retval = true;
            PreferenceUtil.putValue(DvbApplication.getInstance(), "key_version_name", versionNumber);
        }

        return retval;
    }

}
