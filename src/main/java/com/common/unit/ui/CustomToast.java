package com.common.unit.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * The shared Toast ToastUtil shows its own layout in.
 */
public class CustomToast extends Toast {
    public CustomToast(Context context) {
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
