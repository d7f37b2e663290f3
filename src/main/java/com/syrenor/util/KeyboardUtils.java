/*
 * Shows and hides the soft keyboard through InputMethodManager and guesses whether it is open from
 * the visible window frame. It also uses reflection to clear the manager's view references that
 * belong to a given context. The single-argument overloads take the context from the view and need
 * a non-null view.
 */
package com.syrenor.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public class KeyboardUtils {
    public static void showKeyboard(Context context, View editText) {
        if (context == null || editText == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showKeyboard(View editText) {
        showKeyboard(editText.getContext(), editText);
    }

    public static void hideKeyboard(View view) {
        hideKeyboard(view.getContext(), view);
    }

    /**
     * 隐藏软键盘
     */
    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides only while the input method is active; HIDE_NOT_ALWAYS leaves a keyboard that
            // was shown with SHOW_FORCED on screen.
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isKeyboardShowing(View view) {
        final View rootView = view.getRootView();
        if (rootView == null) {
            return false;
        }
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        // This is the height hidden below the visible frame; more than 100dp counts as a keyboard,
        // e.g. over 300px at density 3.
        final float rootViewHeight = rootView.getBottom() - r.bottom;
        return (rootViewHeight > 100 * dm.density);
    }

    public static void clearInputMethodFocus(Context context) {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Private field names of InputMethodManager; a missing field throws, and the exception is
        // printed and the field skipped.
        String[] fields = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
        Object field = null;
        for (String f : fields) {
            try {
                Field declaredField = imm.getClass().getDeclaredField(f);
                if (!declaredField.isAccessible()) {
                    declaredField.setAccessible(true);
                }
                field = declaredField.get(imm);
                if (!(field instanceof View)) {
                    continue;
                }

                // 找到该View所属的Context，只清理属于当前context的引用
                Context contextTmp = ((View) field).getContext();
                // Unwraps ContextWrapper layers until the target context is found or no wrapper is
                // left.
                while (contextTmp != context && contextTmp instanceof ContextWrapper) {
                    contextTmp = ((ContextWrapper) contextTmp).getBaseContext();
                }
                if (contextTmp != context) {
                    // A view from another context ends the whole method, and the remaining fields
                    // are not checked.
                    return;
                }

                // Nulling the field removes the manager's reference to this context's view.
                declaredField.set(imm, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
