/*
 * Views that can switch into a hidden, touch-ignoring live mode.
 */
package com.common.unit;

public interface LiveTypeSettable
{
    public void setLiveType(boolean isLiveType);

}
