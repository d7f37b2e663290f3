/*
 * Shows the system prompt for read and write calendar access and reports the outcome through the
 * callback held by the PermissionHelper singleton, then closes. The callback is read in onCreate,
 * so PermissionHelper must already hold one when this screen starts. If write access is already
 * held, the screen reports granted at once without prompting.
 */
package com.syrenor.spn.permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.common.unit.AppHelper;

/**
 * 请求日历权限
 */
public class PermissionCalendarActivity extends FragmentActivity {
    private PermissionHelper.PermissionCallback permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionCallback = PermissionHelper.getInstance().getCallback();

        if (hasCalendarPermission()) {
            permissionCallback.onGranted();
            finish();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Only the first entry, the read calendar result, decides the outcome; an empty result
            // array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionCallback.onGranted();
                finish();
            } else {
                permissionCallback.onDenied();
                finish();
            }
        }
    }

    public boolean hasCalendarPermission() {
        // Only write access is checked, so holding read alone still leads to the prompt.
        return AppHelper.hasPermission(this, Manifest.permission.WRITE_CALENDAR);
    }

}
