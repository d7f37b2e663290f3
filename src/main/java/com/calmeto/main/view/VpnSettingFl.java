/*
 * A FrameLayout subclass that can be inflated from XML; its constructor passes the context and
 * attributes to FrameLayout and then calls initContext.
 */
package com.calmeto.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class VpnSettingFl extends FrameLayout {
    public VpnSettingFl(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initContext(context);
    }

    public final void initContext(Context context) {
    }
}
