/*
 * Static methods forward to the single Companion instance. It shows a toast through ToastUtil with
 * the application object rather than the given context. A null context makes the call do nothing,
 * and any exception is reported as an analytics event instead of being thrown.
 */
package com.syrenor.spn.ui;

import android.content.Context;

import com.common.unit.AnalyticsReporter;
import com.common.unit.AppHelper;
import com.common.unit.ui.ToastUtil;

public final class ToastHelper {

    public static final class Companion {
        private Companion() {
        }

        public final void showMessageById(Context context, int messageResId) {
            if (context == null) return;
            try {
                // The given context only gates the call; the toast itself uses the application.
                ToastUtil.show(AppHelper.getApplication(), messageResId);
            } catch (Exception ex) {
                AnalyticsReporter.logEventWithParam(
                        "DL_EXCEPTION_001", "Exception", "Exception-SpnClearTraceActivity-kotlinx-coroutines-android"
                );
            }
        }

        public final void showMessageByIdFlagged(Context context, int messageResId, boolean flag) {
            if (context == null) return;
            try {
                ToastUtil.show(AppHelper.getApplication(), messageResId);
            } catch (Exception ex) {
                AnalyticsReporter.logEventWithParam(
                        "DL_EXCEPTION_001", "Exception", "Exception-SpnClearTraceActivity-kotlinx-coroutines-android"
                );
            }
        }


        /**
         * The string argument is shown as literal text through showTextToast.
         */
        public final void showMessage(Context context, String messageResId) {
            if (context == null) return;
            try {
                ToastUtil.showTextToast(AppHelper.getApplication(), messageResId);
            } catch (Exception ex) {
                AnalyticsReporter.logEventWithParam(
                        "DL_EXCEPTION_001", "Exception", "Exception-SpnClearTraceActivity-kotlinx-coroutines-android"
                );
            }
        }


    }

    public static final void showMessage(Context context, String messageResId) {
        companion.showMessage(context, messageResId);
    }

    public static final void showMessageById(Context context, int messageResId) {
        companion.showMessageById(context, messageResId);
    }

    public static final void showMessageByIdFlagged(Context context, int messageResId, boolean flag) {
        companion.showMessageByIdFlagged(context, messageResId, flag);
    }

    /**
     * Set during class initialization, so it exists before any static method is called.
     */
    public static final Companion companion = new Companion();

}
