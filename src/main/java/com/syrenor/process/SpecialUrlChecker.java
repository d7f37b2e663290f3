package com.syrenor.process;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells the browser's own new-tab page from web pages, and remembers the new-tab URLs it has
 * seen until clear() (called when the tabs are reset).
 */
public final class SpecialUrlChecker {

    private static final SpecialUrlChecker instance = new SpecialUrlChecker();

    private final Set<String> seenNewTabUrls = Collections.synchronizedSet(new HashSet<String>());

    private SpecialUrlChecker() {
    }

    public static SpecialUrlChecker getInstance() {
        return instance;
    }

    public String getNewTabUrl() {
        return BrowserNavigator.INSTANCE.getNewTabUrl();
    }

    public boolean isNewTabUrl(String url) {
        boolean newTab = BrowserNavigator.INSTANCE.isNewTabUrl(url);
        if (newTab) {
            seenNewTabUrls.add(url);
        }
        return newTab;
    }

    public void clear() {
        seenNewTabUrls.clear();
    }
}
