/*
 * Answers questions about the current process and builds intents that start another installed
 * app's launcher activity. The launch helpers chain: getLaunchActivity reads getComponent, and
 * buildLaunchIntent turns an activity name into the component that getLaunchIntent targets.
 */
package us.zaltemex.common.cache;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import java.util.List;
import java.util.UUID;

import us.zaltemex.common.a.BaseApplication;

/**
 * Facts about the running process, and launch intents for other installed apps.
 */
public class ProcessInfo {
    /**
     * Made once when the class loads, so every call in this process gets the same value and a new
     * process gets a different one.
     */
    private static final String PROCESS_KEY = UUID.randomUUID().toString();

    /**
     * A key made once per process.
     */
    public static String getSharedKey() {
        return PROCESS_KEY;
    }

    /**
     * A new random key, used when the device gives no id to hash.
     */
    public static String getFallbackKey() {
        // Unlike getSharedKey, a fresh value on each call.
        return UUID.randomUUID().toString();
    }

    /**
     * API 28 and up ask the platform directly; earlier versions look for this pid among running
     * processes and fall back to the package name when nothing matches.
     */
    public static String getCurrentProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    /**
     * The launcher activity of an installed package, or null.
     */
    public static ComponentName getComponent(String packageName) {
        // Needs BaseApplication's context to be set; gives null when the package has no launcher
        // activity or is not installed.
        Intent launch = BaseApplication.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
        return launch != null ? launch.getComponent() : null;
    }

    public static String getLaunchActivity(String packageName) {
        ComponentName component = getComponent(packageName);
        return component != null ? component.getClassName() : null;
    }

    public static Intent getLaunchIntent(String packageName, Context context, ComponentName component) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A component pins the exact activity; otherwise only the package is set and the system
        // resolves its launcher activity.
        if (component != null) {
            intent.setComponent(component);
        } else {
            intent.setPackage(packageName);
        }
        // Starting an activity from a non-Activity context requires a new task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent buildLaunchIntent(String packageName, Context context, String activityName) {
        // A null activity name gives a package-only intent.
        return getLaunchIntent(packageName, context,
                activityName != null ? new ComponentName(packageName, activityName) : null);
    }
}
