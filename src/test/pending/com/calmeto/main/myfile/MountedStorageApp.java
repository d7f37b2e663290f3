package com.calmeto.main.myfile;

import android.os.Environment;

import com.calmeto.main.start.DvbApplication;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app as the manifest starts it, on a device whose shared storage is mounted (Robolectric's
 * default is unmounted, which would put the download and WhatsApp folders under /data of the host).
 */
public class MountedStorageApp extends DvbApplication {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
