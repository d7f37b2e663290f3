package com.calmeto.main.details.base;

import com.common.unit.state.CacheState;
import com.calmeto.main.details.PlayListener;

public class DownloadInfo extends CacheState {
    /**
     * transient keeps it out of Java serialization. volatile makes a write from one thread visible
     * to the others.
     */
    public transient volatile PlayListener.PlayParams playParams;//播放参数
    public boolean downing = false;
    public int curDowningGroupStatus =-1;
    public int curDowningProgress=-1;
    public String curDowningUri = "";
    public boolean isSqContent;//是否是有序列内容
}
