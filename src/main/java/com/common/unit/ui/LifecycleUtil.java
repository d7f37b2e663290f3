package com.common.unit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

public class LifecycleUtil {
    public static boolean isAttached(View view) {
        return view != null && view.isAttachedToWindow();
    }

    /**
     * The activity behind the context must be alive; a context without an activity counts as alive.
     */
    public static boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        }
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return ActivityChecker.isAlive((Activity) c);
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return true;
    }
}
