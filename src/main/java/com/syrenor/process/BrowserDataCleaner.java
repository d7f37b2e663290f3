/*
 * Groups the steps for wiping browsing data: history and search-word rows in the app database, web
 * storage and the current tab's cache, saved passwords, login and form data, and cookies. Each
 * method works on its own. Three of them catch exceptions, so a failure in one wipe does not
 * propagate to the caller. The two database deletes run through chains whose results go to no
 * listener that acts on them.
 */
package com.syrenor.process;

import android.content.Context;

import com.calmeto.main.search.suggest.SearchHistory;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.SearchWordDao;
import com.syrenor.spn.login.LoginAuthManager;
import com.syrenor.spn.tab.CustomWebView;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.BrowserTab;
import com.sysatro.bitmap.RequestExtensionsKt;
import com.sysatro.chain.Chain;
import com.sysatro.lifecycle.StateTracker;
import com.tx.webkit.CookieManager;
import com.tx.webkit.CookieSyncManager;
import com.tx.webkit.WebStorage;
import com.tx.webkit.WebViewDatabase;

import org.jetbrains.annotations.NotNull;

/**
 * Utility functions for clearing browser data.
 */
public final class BrowserDataCleaner {

    public static final BrowserDataCleaner INSTANCE = new BrowserDataCleaner();

    private BrowserDataCleaner() {
    }

    public final void clearDatabaseAsync(@NotNull Context context) {
        // The delete result goes to NoopDbListener, which ignores it. The chain is wrapped with
        // withLifecycle bound to the given context and then with asMain.
        DaoProvider.instance.getDaoSession().getHistoryDao().rxDeleteAll()
                .then((Chain) RequestExtensionsKt.asMain(RequestExtensionsKt.withLifecycle(new Chain(NoopDbListener.INSTANCE),
                        new StateTracker().bindContext(context))))
                .runWithoutListener(null);
    }

    public final void clearWebStorage() {
        try {
            WebStorage.getInstance().deleteAllData();
            BrowserTab currentTab = TabController.INSTANCE.getCurrentTab();
            // Only the current tab's web view cache is cleared; with no current tab or no web
            // view, only the storage deletion happens.
            if (currentTab != null) {
                CustomWebView webView = currentTab.getWebView();
                if (webView != null) {
                    webView.clearCache(true);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void clearWebViewDatabase(@NotNull Context context) {
        try {
            final WebViewDatabase manager = WebViewDatabase.getInstance(context);
            // The steps run in order inside one try, so if one throws, the later clears are
            // skipped and the exception is discarded without logging.
            manager.clearUsernamePassword();
            LoginAuthManager.shared.clearAll();
            manager.clearHttpAuthUsernamePassword();
            manager.clearFormData();
        }
        catch (Exception ignored) {
        }
    }

    public final void clearCookies() {
        // Runs before any CookieManager call and outside the try, so an exception here reaches the
        // caller.
        CookieSyncManager.createInstance(AppContextHolder.getAppContext());
        try {
            CookieManager.getInstance().removeExpiredCookie();
            CookieManager.getInstance().removeSessionCookie();
            CookieManager.getInstance().removeAllCookie();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void clearDaoSession() {
        // Deletes all search words with no listener for the result, and the search history the
        // search pages list.
        SearchWordDao searchWordDao = DaoProvider.instance.getDaoSession().getSearchWordDao();
        searchWordDao.rxDeleteAll().runWithoutListener(null);
        SearchHistory.getInstance().clearHistory();
    }

}
