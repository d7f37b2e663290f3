// Stand-in for the WebView SDK's com.tx.webkit.WebStorage; hands on to android.webkit.WebStorage.
package com.tx.webkit;

public class WebStorage {
    public interface QuotaUpdater {
        void updateQuota(long newQuota);
    }

    private static WebStorage instance;

    public static synchronized WebStorage getInstance() {
        if (instance == null) instance = new WebStorage();
        return instance;
    }

    public void deleteAllData() {
        android.webkit.WebStorage.getInstance().deleteAllData();
    }

    public void deleteOrigin(String origin) {
        android.webkit.WebStorage.getInstance().deleteOrigin(origin);
    }
}
