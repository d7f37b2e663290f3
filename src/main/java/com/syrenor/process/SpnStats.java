/*
 * Fires fixed analytics events for bookmarks; reportBookmark ignores its source and sends nothing.
 */
package com.syrenor.process;

import com.common.unit.AnalyticsReporter;

public class SpnStats {

    public static void reportBookmark(String source) {
    }

    public static void logBookmarkAdd() {
        AnalyticsReporter.logEvent("dl_browser_bookmark_add");
    }
}
