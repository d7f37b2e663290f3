// Stand-in for the WebView SDK's com.tx.webkit.CookieSyncManager; the system cookie store syncs through
// android.webkit.CookieManager.flush().
package com.tx.webkit;

import android.content.Context;

public class CookieSyncManager {
    private static CookieSyncManager instance;

    private CookieSyncManager() {
    }

    public static synchronized CookieSyncManager createInstance(Context context) {
        if (instance == null) instance = new CookieSyncManager();
        return instance;
    }

    public static synchronized CookieSyncManager getInstance() {
        // A null context is accepted here, whereas android.webkit.CookieSyncManager.createInstance
        // throws IllegalArgumentException for it.
        if (instance == null) throw new IllegalStateException("CookieSyncManager::createInstance() needs to be called first");
        return instance;
    }

    public void sync() {
        android.webkit.CookieManager.getInstance().flush();
    }

    public void startSync() {
    }

    public void stopSync() {
    }
}
