package com.syrenor.base.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for runtime permissions from an activity. The activity hands its
 * onRequestPermissionsResult on to handleResult, which answers the waiting callback.
 */
public final class PermissionHelper {
    public static final int REQUEST_CODE = 0x5e1;
    private static final PermissionHelper INSTANCE = new PermissionHelper();
    private PermissionCallback pending;
    private String pendingPermission;

    private PermissionHelper() {
    }

    public static PermissionHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Answers at once when every permission is already held or the context is no activity (then
     * with a denial); otherwise the system asks and handleResult answers later.
     */
    public void requestPermissions(Context context, String[] permissions, PermissionCallback callback) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                if (!(context instanceof Activity)) {
                    callback.onDenied(permission);
                    return;
                }
                pending = callback;
                pendingPermission = permission;
                ActivityCompat.requestPermissions((Activity) context, permissions, REQUEST_CODE);
                return;
            }
        }
        callback.onGranted();
    }

    public void handleResult(String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending;
        if (callback == null || permissions == null || grantResults == null) {
            return;
        }
        pending = null;
        if (permissions.length == 0 || grantResults.length == 0) {
            callback.onDenied(pendingPermission);
            return;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied(permissions[i]);
                return;
            }
        }
        callback.onGranted();
    }
}
