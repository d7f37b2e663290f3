/*
 * Static helpers for the whole app, built on ApplicationHolder for access to the application. They
 * hold process-wide flags (app id, debug mode, the China and other-id switches, volume keys) and
 * answer device and window queries: foreground process, keyguard, network, status bar, display
 * cutout and screen size. They also run a shell ping that reports latency, and they build
 * drawables and bitmaps. Several public methods are only other names that forward to one
 * implementation (dpToPx, hasPermission, getDrawable, createRoundDrawable, measureText), so a
 * change in behavior belongs in those targets. The flags are plain static fields with no
 * synchronization.
 */
package com.common.unit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.common.unit.firebase.RemoteConfigHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

/**
 * 控制应用的相关设置
 */
public class AppHelper extends com.badlogic.utils.ApplicationHolder {
    /**
     * Empty until setAppId is called. getAppId returns whatever was stored, including null.
     */
    private static String appId = "";
    /**
     * Read by both isDebugMode and isDebug. It is false until setDebugMode(true) is called.
     */
    private static boolean debugMode;
    /** Whether the app may go on when the network is in mainland China. */
    public static boolean isChinaAllowed = false;
    /** Whether the settings page offers the "other id" entry. */
    public static boolean isOtherIdEnabled = false;
    /**
     * Read by isVolumeKeyEnabled, and starts out false.
     */
    private static boolean volumeKeyEnabled = false;

    public static void setAppId(String appId) {
        AppHelper.appId = appId;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setDebugMode(boolean debugMode) {
        AppHelper.debugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Returns false when there is no application. The file is checked only when hasStoragePermission
     * passes on the base context, and an exception counts as no file.
     */
    public static boolean hasLibFile() {
        // The next step calls getBaseContext on the application, so a missing application has to
        // be turned away first.
        if (AppHelper.getApplication() == null) {
            return false;
        }
        if (hasStoragePermission(AppHelper.getApplication().getBaseContext())) {
            try {
                // Looks for a fixed file under the external storage root. Any exception, such as a
                // SecurityException, goes to the catch and the method returns false.
                if (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/11/lib.yuv").exists()) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static String extractHost(String url) {
        // A string is parsed only if it starts with "http", which lets both http and https
        // through. For example, a bare host name with no scheme gives an empty string.
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return "";
        }
        try {
            Uri uri = Uri.parse(url);
            return uri.getHost();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isProcessForeground(Context context, String packageName) {
        try {
            ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
            if (procList == null || procList.size() == 0) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo proc : procList) {
                // Both tests must hold on the same entry. A foreground process with another name
                // does not count, and neither does a matching name that is in the background.
                if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (proc.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, for example a null processName, is reported as not foreground.
            e.printStackTrace();
        }
        return false;
    }

    public static Boolean isKeyguardLocked(Context context) {
        // Unlike most helpers here, this method has no try/catch, so failures reach the caller. It
        // returns a boxed Boolean.
        KeyguardManager mKeyguardManager = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Runs the system ping with five probes and a 60-second deadline, and blocks the calling
     * thread until ping exits. When res is non-null and non-empty, res[0] receives the
     * whole-number part of the average latency as text.
     */
    public static boolean pingHost(String host, String[] res) {
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        boolean valid = false;
        try {
            // host is passed as a single argument so it cannot add options to the command
            String[] command = {"ping", "-c", "5", "-w", "60", host};
            process = runtime.exec(command);
            InputStream is = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            // Joins all output lines with no separator, so the packet-loss search below works on
            // one string.
            StringBuffer sb = new StringBuffer();
            while ((line = br.readLine()) != null) {
                if (line.contains("avg")) {
                    // Take the summary line "rtt min/avg/max/mdev = 10.123/20.456/30.789/1.000
                    // ms". Index 20 lies just past the field names. The first slash from there
                    // follows 10.123, at index 29. The next dot follows 20, at index 32. So
                    // substring(30, 32) is "20", the whole-number part of the average.
                    int i = line.indexOf("/", 20);
                    int j = line.indexOf(".", i);
                    System.out.println("runtime.exec ping 延迟: " + line.substring(i + 1, j));
                    if (res != null && res.length > 0) {
                        res[0] = line.substring(i + 1, j);
                    }
                }
                sb.append(line);
            }
            System.out.println("runtime.exec ping: " + sb);


            //waitfor()判断Process是否执行完毕。如果没有执行完毕，该方法会阻塞当前线程，直到执行完毕才会往下执行。
            int status = process.waitFor();

            // A non-zero exit still counts as reachable when the output reports packet loss that
            // is not total.
            if (status == 0) {
                valid = true;
            } else {
                // For example, exit 1 with "40% packet loss" in the output gives true, while "100%
                // packet loss" gives false.
                valid = sb.indexOf("packet loss") != -1 && sb.indexOf("100% packet loss") == -1;
            }

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                // destroy runs on every path, so an interrupted wait does not leave ping running.
                // If an exception is caught, valid stays false.
                process.destroy();
            }
            runtime.gc();
        }
        return valid;
    }

    /**
     * Same flag as isDebugMode. It changes only through setDebugMode.
     */
    public static boolean isDebug() {
        return debugMode;
    }

    /**
     * A build without the debuggable flag counts as release.
     */
    public static boolean isReleaseMode(Context context) {
        try {
            // If reading the application info throws, the build also counts as release.
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * While on, the volume keys are taken by the browser instead of changing the volume.
     */
    public static boolean isVolumeKeyEnabled() {
        return volumeKeyEnabled;
    }

    /**
     * An A/B test runs when remote config gives a test group.
     */
    public static boolean isAbTestEnabled(Context context) {
        // The context argument is not used. The answer comes only from the RemoteConfigHelper
        // singleton, and a null or empty value means no test.
        return !TextUtils.isEmpty(RemoteConfigHelper.getInstance().getTestConfigValue());
    }

    /**
     * Every dp conversion in this class ends here, so dp2px, dip2px and dipToPx share
     * DensityUtil's rounding.
     */
    public static int dpToPx(Context context, float dp) {
        return com.common.unit.ui.DensityUtil.dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * Width and height of the screen in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * The status bar height from the system dimension, or 0 when there is none.
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform defines no such dimension. The check turns
        // that into 0 instead of calling getDimensionPixelSize with an id that does not exist.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The top of the visible window frame, which is the status bar height once the window is laid out.
     */
    public static int getStatusBarHeightByView(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * 25 dp, the usual status bar height, for when the system gives none.
     */
    public static int getStatusBarHeightFallback(Context context) {
        int height = getStatusBarHeight(context);
        return height > 0 ? height : dpToPx(context, 25);
    }

    /**
     * The safe insets of the display cutout (left, top, right, bottom), or null without one.
     */
    public static Rect getNotchInfo(Activity activity) {
        // DisplayCutout exists only from API 28, so earlier versions always get null.
        if (Build.VERSION.SDK_INT >= 28) {
            // Root insets are null until the decor view is attached, so calling this too early
            // also gives null.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
            if (cutout != null) {
                return new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            }
        }
        return null;
    }

    /**
     * Whether the activity's window draws with hardware acceleration; known once it is attached.
     */
    public static boolean getEnabledFlag(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        return decor.isHardwareAccelerated();
    }

    /**
     * isPermissionGranted is another name for this check. Any result other than PERMISSION_GRANTED
     * counts as not granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return hasPermission(context, permission);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager and a missing active network both give false. Otherwise
        // isConnected alone decides, with no test that the internet can actually be reached.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * loadDrawable and getTintDrawable both go through this method.
     */
    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static Drawable loadDrawable(Context context, int resId) {
        return getDrawable(context, resId);
    }

    /**
     * A mutable copy of the drawable, ready to be tinted without touching other users of it.
     */
    public static Drawable getTintDrawable(Context context, int resId) {
        Drawable drawable = getDrawable(context, resId);
        // A null drawable comes back as null and is never passed to DrawableCompat.wrap.
        return drawable == null ? null : DrawableCompat.wrap(drawable).mutate();
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList tint) {
        // mutate gives this drawable its own state, so the tint set next does not spread to other
        // drawables loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintList(wrapped, tint);
        return wrapped;
    }

    public static Drawable createRoundDrawable(int color, int radius) {
        // The corner radius is in pixels. The four aliases below (createRoundedDrawable,
        // createRoundRect, roundedBackground, createBackground) return exactly this shape, and
        // createColorDrawable and createBorderDrawable build on it.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static Drawable createRoundedDrawable(int color, int radius) {
        return createRoundDrawable(color, radius);
    }

    public static Drawable createRoundRect(int color, int radius) {
        return createRoundDrawable(color, radius);
    }

    public static Drawable roundedBackground(int color, int radius) {
        return createRoundDrawable(color, radius);
    }

    public static Drawable createBackground(int color, int radius) {
        return createRoundDrawable(color, radius);
    }

    public static Drawable createColorDrawable(int color, int radius) {
        // A radius of 0 or less skips the GradientDrawable and gives a flat ColorDrawable. For
        // example, (color, 0) is a plain fill, while (color, 8) is a rectangle with 8 px corners.
        return radius > 0 ? createRoundDrawable(color, radius) : new ColorDrawable(color);
    }

    /**
     * An oval of the given diameter.
     */
    public static Drawable createCircleDrawable(int color, int size) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        // setSize gives the oval an intrinsic size, so a view that wraps its content can size
        // itself to it.
        drawable.setSize(size, size);
        return drawable;
    }

    public static Drawable createBorderDrawable(int color, int radius, int strokeWidth, int strokeColor) {
        // The cast holds because createRoundDrawable always builds a GradientDrawable, which is
        // what allows setStroke.
        GradientDrawable drawable = (GradientDrawable) createRoundDrawable(color, radius);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    public static Drawable createStrokeDrawable(int color, int radius, int strokeWidth, int strokeColor) {
        return createBorderDrawable(color, radius, strokeWidth, strokeColor);
    }

    public static int measureText(String text, Paint paint) {
        // Null text measures as 0. The float width is rounded up, so 12.2 px becomes 13 and a view
        // sized to it is not narrower than the text.
        return text == null ? 0 : (int) Math.ceil(paint.measureText(text));
    }

    public static int measureTextWidth(String text, Paint paint) {
        return measureText(text, paint);
    }

    /**
     * Decodes a local file (path or file:// URI), or else reads the URL. Null when it cannot be read.
     */
    public static Bitmap loadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            if (url.startsWith("/") || url.startsWith("file://")) {
                return BitmapFactory.decodeFile(url.startsWith("file://") ? Uri.parse(url).getPath() : url);
            }
            // Anything else is treated as a URL and read on the calling thread, and
            // try-with-resources closes the stream. A malformed URL, or a network read on
            // Android's main thread, throws, and the catch turns that into null.
            try (InputStream in = new URL(url).openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
