package com.syrenor.base.permission;

/**
 * The answer to a runtime permission request: onGranted when all are granted, else onDenied with
 * the first permission refused.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied(String permission);
}
