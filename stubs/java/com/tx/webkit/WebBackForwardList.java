// Stand-in for the WebView SDK's com.tx.webkit.WebBackForwardList; hands on to android.webkit.WebBackForwardList.
package com.tx.webkit;

public class WebBackForwardList {
    private final android.webkit.WebBackForwardList sys;

    WebBackForwardList(android.webkit.WebBackForwardList sys) {
        this.sys = sys;
    }

    public WebHistoryItem getCurrentItem() {
        android.webkit.WebHistoryItem item = sys == null ? null : sys.getCurrentItem();
        return item == null ? null : new WebHistoryItem(item);
    }

    public int getCurrentIndex() {
        return sys == null ? -1 : sys.getCurrentIndex();
    }

    public WebHistoryItem getItemAtIndex(int index) {
        android.webkit.WebHistoryItem item = sys == null ? null : sys.getItemAtIndex(index);
        return item == null ? null : new WebHistoryItem(item);
    }

    public int getSize() {
        return sys == null ? 0 : sys.getSize();
    }
}
