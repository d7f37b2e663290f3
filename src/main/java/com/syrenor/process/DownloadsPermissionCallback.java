/*
 * Permission callback that opens the file screen once PermissionHelper reports the permission
 * granted, tagging the launch with its source.
 */
package com.syrenor.process;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syrenor.spn.permission.PermissionHelper;

public final class DownloadsPermissionCallback implements PermissionHelper.PermissionCallback {
    final Context context;
    final String from;

    DownloadsPermissionCallback(Context context, String from) {
        this.context = context;
        this.from = from;
    }

    @Override
    public void onGranted() {
        Intent intent = new Intent();
        intent.setClassName(context, "com.calmeto.main.myfile.MyFileActivity");

        // TextUtils.isEmpty treats null and "" alike, so both fall back to the "browser" tag.
        if (TextUtils.isEmpty(from)) {
            intent.putExtra("FROM", "browser");
        }
        else {
            intent.putExtra("FROM", from);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onDenied() {

    }
}
