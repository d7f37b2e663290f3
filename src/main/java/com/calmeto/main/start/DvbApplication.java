package com.calmeto.main.start;

import android.content.Context;

import com.calmeto.main.crash.CrashHandler;
import com.calmeto.main.provider.DispatcherProvider;
import com.common.unit.AnalyticsReporter;
import com.common.unit.Registry;
import com.common.unit.firebase.AnalyticsHelper;
import com.common.unit.firebase.RemoteConfigHelper;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.AppContextHolder;
import com.syrenor.process.AppInitializer;
import com.syrenor.process.DottingUtil;

import org.pridevex.libretorrent.LibreTorrentApp;

import us.zaltemex.common.a.BaseApplication;

/**
 * The app's Application. The UI process sets up crash logs, analytics, the request dispatcher,
 * the browser core (AppInitializer) and the torrent core; other processes only the crash logs
 * and the database.
 */
public class DvbApplication extends BaseApplication {

    public static DvbApplication getInstance() {
        return (DvbApplication) BaseApplication.getInstance();
    }

    public static Context getContext() {
        return BaseApplication.getContext();
    }

    /**
     * True while the app has come back to the foreground after a long stay in the background,
     * which brings the back-to-app splash.
     */
    public static boolean isBackgroundTimeout() {
        return AppContextHolder.isBackgroundTimeout();
    }

    /**
     * Hands the request dispatcher to the common layer (Registry), which VpnManager and the
     * request callbacks read.
     */
    public static void initConfig() {
        Registry.getInstance().setCallback(DispatcherProvider.getInstance());
    }

    @Override
    protected void onProcessNameReady(String processName) {
        CrashHandler.install(this, null);
        AppInitializer initializer = new AppInitializer();
        AppContextHolder.setInternalContext(initializer);
        initializer.init(this);
        if (!getPackageName().equals(processName)) {
            return;
        }
        initConfig();
        AnalyticsHelper.initialize(this);
        AnalyticsReporter.init(this);
        RemoteConfigHelper.getInstance().fetchRemoteConfig();
        AnalyticsFacade.setDelegate(new DottingUtil());
        new LibreTorrentApp().initialize(this);
    }

    @Override
    protected void onProcessStart(String processName) {
    }
}
