// Stand-in for the WebView SDK's com.tx.webkit.extension.WebViewStaticsExtension: process-wide switches.
// The SDK's own statistics events have no android.webkit twin, so the dotting listener is only kept.
package com.tx.webkit.extension;

import java.util.HashMap;

public final class WebViewStaticsExtension {
    public interface DottingListener {
        void onEvent(String eventName, HashMap<String, String> params);
    }

    private static DottingListener dottingListener;
    private static boolean ephemeralCookie;

    private WebViewStaticsExtension() {
    }

    public static void setDottingListener(DottingListener listener) {
        dottingListener = listener;
    }

    public static void setEphemeralCookie(boolean ephemeral) {
        ephemeralCookie = ephemeral;
    }
}
