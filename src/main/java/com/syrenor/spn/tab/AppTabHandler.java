/*
 * Acts on commands carried in error-page URLs that arrive through handleConsoleMessage. A URL that
 * starts with the error-page command prefix is matched by substring to one of three actions:
 * starting the trace-clearing activity, opening a store listing, or opening a store search. Each
 * action uses the context given to the constructor.
 */
package com.syrenor.spn.tab;

import android.content.Context;
import android.content.Intent;

import com.syrenor.spn.activity.SpnClearTraceActivity;
import com.syrenor.spn.tab.webvideo.TabRequestHandler;
import us.zaltemex.common.cache.StoreUtils;

public class AppTabHandler implements TabRequestHandler {
    public static final Companion Companion = new Companion();
    private final BrowserTab tab;
    private final Context context;

    public AppTabHandler(BrowserTab tab, Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tab, "tab");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");

        this.tab = tab;
        this.context = context;
    }

    @Override
    public boolean handleConsoleMessage(int errorId, String failingUrl, int failingCode, String description) {
        // The prefix and substring checks are case-sensitive, and the first match wins, so a URL
        // containing both "clear_cache" and "download" only clears the cache.
        if (failingUrl != null && kotlin.text.StringsKt.startsWith(failingUrl, "$error_page_command", false)) {
            if (kotlin.text.StringsKt.contains(failingUrl, "clear_cache", false)) {
                clearCache();
            } else if (kotlin.text.StringsKt.contains(failingUrl, "download", false)) {
                openVpnAppPage();
            } else if (kotlin.text.StringsKt.contains(failingUrl, "search_vpn", false)) {
                searchVpnApps();
            }
        }

        // Returns false in every case, whether or not a command ran.
        return false;
    }

    private final void clearCache() {
        Intent intent = new Intent(context, SpnClearTraceActivity.class);
        context.startActivity(intent);
    }

    private final void openVpnAppPage() {
        // Passes both the package id and a web URL for the same listing to StoreUtils.
        StoreUtils.openStorePage(context,
                "free.vpn.unblock.proxy.turbovpn",
                "https://play.google.com/store/apps/details?id=free.vpn.unblock.proxy.turbovpn");
    }

    private final void searchVpnApps() {
        StoreUtils.openStoreSearch(context, "vpn", "http://play.google.com/store/search?q=vpn");
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
