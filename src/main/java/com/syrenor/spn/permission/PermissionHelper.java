/*
 * Singleton that holds the single pending permission callback and starts the storage permission
 * flow. PermissionExternalStorageActivity and PermissionCalendarActivity read the callback from
 * here when they are created.
 */
package com.syrenor.spn.permission;

import android.Manifest;
import android.content.Context;

import com.common.unit.AppHelper;

public class PermissionHelper {

    private static final PermissionHelper INSTANCE = new PermissionHelper();

    public static PermissionHelper getInstance() {
        return INSTANCE;
    }

    private PermissionCallback callback;

    public PermissionCallback getCallback() {
        return callback;
    }

    private PermissionHelper() {
    }

    /**
     * The callback is stored before anything else so the started screen can fetch it; a later call
     * replaces it. If the group check fails but write access is held, the screen reports granted
     * at once and closes.
     */
    public void requestPermission(Context context, PermissionCallback callback, String actionText) {
        this.callback = callback;
        if (AppHelper.hasPermission(context, Manifest.permission_group.STORAGE)) {
            this.callback.onGranted();
        } else {
            PermissionExternalStorageActivity.start(context, actionText);
        }
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }
}
