// Stand-in for the WebView SDK's com.tx.webkit.WebHistoryItem; hands on to android.webkit.WebHistoryItem.
package com.tx.webkit;

import android.graphics.Bitmap;

public class WebHistoryItem {
    private final android.webkit.WebHistoryItem sys;

    WebHistoryItem(android.webkit.WebHistoryItem sys) {
        this.sys = sys;
    }

    public String getUrl() {
        return sys.getUrl();
    }

    public String getOriginalUrl() {
        return sys.getOriginalUrl();
    }

    public String getTitle() {
        return sys.getTitle();
    }

    public Bitmap getFavicon() {
        return sys.getFavicon();
    }
}
