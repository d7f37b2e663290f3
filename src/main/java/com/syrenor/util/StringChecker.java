package com.syrenor.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Small text checks: empty strings, domain suffixes typed after a full-width dot, and values that
 * must fit in one line of a TextView (long paths lose their middle).
 */
public final class StringChecker {
    private static final Set<String> GENERIC_SUFFIXES = new HashSet<>(Arrays.asList(
            "com", "net", "org", "edu", "gov", "mil", "int", "biz", "app", "dev", "xyz", "top",
            "vip", "art", "fun", "icu", "pro", "tel", "cat", "mobi", "asia", "info", "name", "site"));

    private StringChecker() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True for a generic suffix (com, net, ...) or a two-letter country suffix. */
    public static boolean isDomainSuffix(String suffix) {
        if (isEmpty(suffix)) {
            return false;
        }
        String s = suffix.toLowerCase(Locale.US);
        return GENERIC_SUFFIXES.contains(s) || s.matches("[a-z]{2}");
    }

    public static void setText(TextView textView, String text) {
        if (textView == null) {
            return;
        }
        textView.setText(text);
        checkText(textView, text);
    }

    /**
     * Shows text in the view, shortened in the middle when it is wider than the view's room, and
     * makes the view visible.
     */
    public static void checkText(TextView textView, String text) {
        if (textView == null) {
            return;
        }
        int room = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        CharSequence shown = text;
        if (text != null && room > 0) {
            shown = TextUtils.ellipsize(text, textView.getPaint(), room, TextUtils.TruncateAt.MIDDLE);
        }
        textView.setText(shown);
        textView.setVisibility(View.VISIBLE);
    }
}
