/*
 * Converts dp and scaled sizes to pixels from display metrics that are read once and cached in
 * static fields. The first side query fills in screen width and height, and getScaleRatio runs
 * such a query first so its ratio uses real sizes. Density and status bar height are cached only
 * on success, so a failed lookup is retried on the next call.
 */
package com.syrenor.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils {
    /**
     * A negative value in these fields means not yet computed; a zero width or height means the
     * metrics have not been read yet.
     */
    private static float scaleRatio = -1;
    private static int statusBarHeight = -1;
    private static int widthPixels = 0;
    private static int heightPixels = 0;
    private static float density = -1.0F;

    public static int dpToPx(Context context, float dp) {
        float density = getDensity(context);
        // Adding 0.5 before the int cast rounds to nearest: 10dp at density 2.75 gives 27.5 + 0.5,
        // so 28px.
        return (int) (dp * density + 0.5F);
    }

    public static int scaledToPx(Context context, float dpOfScaledMode) {
        // Scales against a 720px short side and doubles the result: on a 1080px-wide screen the
        // ratio is 1.5, so 10 becomes 30px.
        return Math.round(getScaleRatio(context) * dpOfScaledMode * 2.0F);
    }

    public static int getLongSideByOrientation(Context context) {
        // Metrics stay cached after the first read; if reading fails, both stay zero and are read
        // again on the next call.
        if (widthPixels == 0 || heightPixels == 0) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getMetrics(metrics);
                widthPixels = metrics.widthPixels;
                heightPixels = metrics.heightPixels;
            } catch (Exception e) {
            }
        }
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return widthPixels > heightPixels ? widthPixels : heightPixels;
        }
        return widthPixels < heightPixels ? widthPixels : heightPixels;
    }

    public static int getShortSideByOrientation(Context context) {
        if (widthPixels == 0 || heightPixels == 0) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getMetrics(metrics);
                widthPixels = metrics.widthPixels;
                heightPixels = metrics.heightPixels;
            } catch (Exception e) {
            }
        }
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return widthPixels < heightPixels ? widthPixels : heightPixels;
        }
        return widthPixels > heightPixels ? widthPixels : heightPixels;
    }

    /**
     * 获取屏幕的密度
     */
    public static float getDensity(Context mContext) {
        if (density >= 0) {
            return density;
        }
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();

            WindowManager wm = (WindowManager) mContext
                    .getSystemService(Context.WINDOW_SERVICE);

            wm.getDefaultDisplay().getMetrics(displayMetrics);

            density = displayMetrics.density;
        } catch (Exception e) {
            // This fallback is returned without being cached, so a later call tries the real
            // density again.
            return 2.0F;
        }
        return density;
    }

    public static int getStatusBarHeight(Context context) {
        // Stays -1 when the system dimension is missing or the context is null; only a height that
        // is found gets cached.
        if (statusBarHeight >= 0) return statusBarHeight;
        if (context != null) {
            int statusBarHeightId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(statusBarHeightId);
            }
        }
        return statusBarHeight;
    }

    public static float getScaleRatio(Context context) {
        if (scaleRatio < 0) {
            getShortSideByOrientation(context);
            // Uses the shorter side whatever the orientation: 1080x1920 gives 1080/720 = 1.5.
            scaleRatio = Math.min(widthPixels, heightPixels) / 720f;
        }
        return scaleRatio;
    }
}
