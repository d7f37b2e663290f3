/*
 * Central helpers for navigation: recognising the built-in new-tab address, launching MainActivity
 * to load a URL, opening the downloads screen after a permission check, and turning file paths
 * into URIs. The home address and the new-tab address are the same string, so isNewTabUrl and
 * startsWithNewTabUrl both test against it. openDownloadsFrom hands control to PermissionHelper,
 * and DownloadsPermissionCallback starts the file screen only once permission is granted.
 */
package com.syrenor.process;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.ObjectsCompat;

import com.syrenor.spn.permission.PermissionHelper;
import com.syrenor.spn.tab.TabController;
import com.syrenor.spn.tab.TabNode;
import com.common.unit.EventLogger;
import com.common.unit.MIntent;

import free.speedvpn.video.downloader.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility functions for opening URLs, built-in pages and launching other components.
 */
public final class BrowserNavigator {
    private BrowserNavigator() {
    }

    public static final BrowserNavigator INSTANCE = new BrowserNavigator();
    public static final SpecialUrlChecker SpecialUrlChecker = com.syrenor.process.SpecialUrlChecker.getInstance();
    private static final String nativeScheme = "chrome-native";
    private static final String newTabUrl = nativeScheme + "://newtab/";

    @NonNull
    public String getNativeScheme() {
        return nativeScheme;
    }

    @NonNull
    public String getNewTabUrl() {
        return newTabUrl;
    }

    @NonNull
    public String getHomeUrl() {
        return getNewTabUrl();
    }

    public boolean isNewTabUrl(@Nullable final String url) {
        return getHomeUrl().equals(url);
    }

    /**
     * Opens a URL in MainActivity.
     * @param url the url to load
     */
    public void openUrl(@NonNull final Context context, @NonNull final String url) {
        openUrlFrom(context, url, TabNode.SourceType.OtherSource.instance);
    }

    public void openUrlFrom(@NonNull final Context context,
                            @NonNull final String url,
                            @NonNull TabNode.SourceType from) {
        // Logging sits in its own try so an analytics failure cannot stop the activity from
        // starting.
        try {
            EventLogger.logEvent("dl_browser_enter", "website", url);
        } catch (Exception ignored) { }
        Intent intent = new MIntent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setComponent(new ComponentName(context, MainActivity.class));
        intent.putExtra("key_action", "open_url");
        intent.putExtra("from", from.getName());
        // Closes any activities above an existing MainActivity in the task so that it receives
        // this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle options = null;
        // Starting an activity from a non-Activity context requires NEW_TASK. Only that path also
        // gets the custom open animation, while an Activity context passes null options.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            options = ActivityOptions.makeCustomAnimation(context,
                    R.anim.activity_open_enter,
                    R.anim.activity_open_exit).toBundle();
        }
        ActivityCompat.startActivity(context, intent, options);
    }

    public void openDownloads(@NonNull final Context context) {
        // An empty from makes the permission callback tag the launch as "browser".
        openDownloadsFrom(context, "");
    }

    public void openDownloadsFrom(@NonNull final Context context, @NonNull String from) {
        PermissionHelper.getInstance().requestPermission(context, new DownloadsPermissionCallback(context, from), "visit download files");
    }

    public void startMainActivityWithAction(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setClass(context, MainActivity.class);
        context.startActivity(intent);
    }

    public Activity findActivity(Context context) {
        // Walks down the chain of ContextWrapper base contexts until it meets an Activity. It
        // returns null for a context that wraps none, such as the application context.
        return (context instanceof Activity) ? (Activity) context :
                (context instanceof ContextWrapper) ? findActivity(((ContextWrapper) context).getBaseContext()) : null;
    }

    public String formatDate(long time) {
        // Uses the default locale and builds a new formatter on each call; for example, 0 gives
        // 1970/01/01 in a UTC time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        return format.format(new Date(time));
    }

    public boolean startsWithNewTabUrl(@Nullable final String url) {
        return url != null && url.startsWith(getHomeUrl());
    }

    public Uri getFileUri(File file) {
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(AppContextHolder.getAppContext(), "com.syrenor.spn.fileprovider", file);
            }
            else {
                uri = Uri.fromFile(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    @Nullable
    public Uri parseFileUri(@Nullable final String path) {
        Uri uri = null;
        try {
            if(!TextUtils.isEmpty(path)) {
                Uri parsed = Uri.parse(path);
                String netPath = path;
                if(TextUtils.equals("file", parsed.getScheme())) {
                    netPath = parsed.getPath();
                }

                File file = new File(netPath);
                uri = getFileUri(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uri;
    }

    public void finishMainActivity() {
        // Tabs are reset first. MainActivity is finished only when it is also the top activity;
        // otherwise nothing is finished.
        TabController.INSTANCE.closeAllAndReset(false, true);
        if(ObjectsCompat.equals(AppContextHolder.getTopActivity(), AppContextHolder.getMainActivity())) {
            MainActivity activity = AppContextHolder.getMainActivity();
            if(null != activity) {
                activity.finish();
            }
        }
    }

    public boolean isDarkColor(@ColorInt final int color) {
        // Weighted gray level: white gives 255 × 1.0 = 255, black gives 0. Anything below 192
        // counts as dark.
        final int grayValue = (int)(Color.red(color) * 0.299 +
                Color.green(color) * 0.587 + Color.blue(color) * 0.114);
        return grayValue < 192 ? true:false;
    }
}
