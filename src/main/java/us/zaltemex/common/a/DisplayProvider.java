/*
 * Enum singleton that looks up the default Display once, through the WindowManager of the first
 * Context passed in. Every later call returns that same Display whatever Context it is given, and
 * lookups are serialized on a private lock.
 */
package us.zaltemex.common.a;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public enum DisplayProvider {
    INSTANCE;

    private volatile Display display = null;
    private Object lock = new Object();

    public Display getDisplay(Context context) {
        synchronized (lock) {
            if (display == null) {
                display = ((WindowManager) context.getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay();
            }
            return display;
        }
    }
}
