/*
 * Reports the screen width in pixels. getLogicalWidth reads the hidden logicalWidth field by
 * reflection on Asus, Huawei and Honor devices. On other devices, or when that read fails, it
 * falls back to getRealWidth, which calls Display.getRealMetrics reflectively.
 */
package us.zaltemex.common.cache;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import us.zaltemex.common.a.DisplayProvider;

public class DisplayUtils {

    public static int getLogicalWidth(Context context) {
        // -1 marks that no width has been read yet; any value the reflective read returns,
        // including 0, is kept instead of the fallback.
        int realWidth = -1;

        if (Build.BRAND.equalsIgnoreCase("asus") || Build.BRAND.equalsIgnoreCase("huawei") ||
                Build.BRAND.equalsIgnoreCase("honor")) {
            try {
                Display display = DisplayProvider.INSTANCE.getDisplay(context);
                // A missing field or class, or an access failure, lands in the catch and leaves
                // realWidth at -1.
                Field field = Display.class.getDeclaredField("mDisplayInfo");
                if (null != field) {
                    field.setAccessible(true);
                    Object displayInfoObj = field.get(display);
                    Class<?> clazz = Class.forName("android.view.DisplayInfo");
                    Field displayWidthField = clazz.getDeclaredField("logicalWidth");
                    realWidth = displayWidthField.getInt(displayInfoObj);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (-1 == realWidth) {
            realWidth = getRealWidth(context);
        }
        return realWidth;
    }

    public static int getRealWidth(Context context) {
        // Stays 0 when getRealMetrics cannot be found or invoked, so callers get 0 rather than an
        // exception.
        int realWidth = 0;

        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = DisplayProvider.INSTANCE.getDisplay(context);
            DisplayMetrics metrics = new DisplayMetrics();
            Class<?> clazz = Class.forName("android.view.Display");
            Method method = clazz.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, metrics);
            realWidth = metrics.widthPixels;

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return realWidth;
    }
}
