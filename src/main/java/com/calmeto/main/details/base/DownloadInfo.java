/*
 * Extends CacheState with download progress fields and a transient PlayParams, and formats view
 * counts.
 */
package com.calmeto.main.details.base;

import com.common.unit.state.CacheState;
import com.calmeto.main.details.PlayListener;

public class DownloadInfo extends CacheState {
    /**
     * transient keeps it out of Java serialization; volatile makes a write from one thread visible
     * to readers on others.
     */
    public transient volatile PlayListener.PlayParams playParams;//播放参数
    public boolean downing = false;
    public int curDowningGroupStatus =-1;
    public int curDowningProgress=-1;
    public String curDowningUri = "";
    public boolean isSqContent;//是否是有序列内容

    /** A view count as shown under a video, e.g. 2500 gives "2.5K Views". */
    public static String formatCount(long count) {
        // Example: 1234567 gives 1.23M Views; #.## drops trailing zeros, so 1000 gives 1K Views.
        java.text.DecimalFormat df = new java.text.DecimalFormat("#.##");
        if (count >= 1000000) {
            return df.format(count / 1000000f) + "M Views";
        } else if (count >= 1000) {
            return df.format(count / 1000f) + "K Views";
        }
        return count + " Views";
    }
}
