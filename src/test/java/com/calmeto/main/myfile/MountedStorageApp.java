package com.calmeto.main.myfile;

import android.os.Environment;

import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.util2.SpeedLogStore;
import com.common.unit.StorageUtils;
import com.download.ytb.home.saver.StatusSaverActivity;
import com.syrenor.spn.event.AppPreferences;
import com.sysatro.lifecycle.LifecycleTracker;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as the manifest starts it, on a device whose shared storage is mounted (Robolectric's
 * default is unmounted, which would put the download and WhatsApp folders under /data of the host).
 * StorageUtils reads the mount state once per process and LifecycleTracker registers with the first
 * Application only, while Robolectric makes a new Application per test in one process: both are reset
 * when the app starts and again when it ends, and the paths that classes fix when they load (PIN
 * store, status save folder) are set as a new process would.
 */
public class MountedStorageApp extends DvbApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(StorageUtils.class, "mountState", -1);
        ReflectionHelpers.setStaticField(LifecycleTracker.class, "initialized", false);
        super.onCreate();
        String dir = AppPreferences.getDefaultDownloadDir();
        ReflectionHelpers.setStaticField(SpeedLogStore.class, "path", dir + "/Speed.log");
        StatusSaverActivity.saveDir = dir + "/";
    }

    @Override
    public void onTerminate() {
        ReflectionHelpers.setStaticField(StorageUtils.class, "mountState", -1);
        unregisterActivityLifecycleCallbacks(LifecycleTracker.INSTANCE);
        ReflectionHelpers.setStaticField(LifecycleTracker.class, "initialized", false);
        super.onTerminate();
    }
}
