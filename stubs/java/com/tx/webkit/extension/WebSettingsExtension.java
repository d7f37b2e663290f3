// Stand-in for the WebView SDK's com.tx.webkit.extension.WebSettingsExtension: the SDK's own page settings,
// which have no android.webkit twin and are only kept.
package com.tx.webkit.extension;

import com.tx.webkit.WebSettings;

import java.util.WeakHashMap;

public class WebSettingsExtension {
    private static final WeakHashMap<WebSettings, WebSettingsExtension> all = new WeakHashMap<>();
    private boolean nightModeEnabled;

    public static synchronized WebSettingsExtension get(WebSettings settings) {
        WebSettingsExtension ext = all.get(settings);
        if (ext == null) {
            ext = new WebSettingsExtension();
            all.put(settings, ext);
        }
        return ext;
    }

    /** True when the mode changed. */
    public boolean setNightModeEnabled(boolean enabled) {
        boolean changed = nightModeEnabled != enabled;
        nightModeEnabled = enabled;
        return changed;
    }

    public void setPageCacheEnabled(boolean enabled) { }
    public void setSavePasswordEnabled(boolean enabled) { }
    public void setSwipeRefreshEnabled(boolean enabled) { }
    public void setSwipeRefreshColors(int... colors) { }
    public void setFastScrollbarEnabled(boolean enabled) { }
    public void setReadModeEnabled(boolean enabled) { }
    public void setWebAppEnabled(boolean enabled) { }
    public void setUseSystemMediaPlayer(boolean use) { }
    public void setAdaptiveVideoEnabled(boolean enabled) { }
}
