/*
 * Holds fixed colour pairs that callers index by theme, so any index other than 0 or 1 throws
 * ArrayIndexOutOfBoundsException. Some pairs repeat others: textColors, primaryTextColors and
 * textPrimary hold the same values, and divider matches lineColors. Editing one array therefore
 * leaves its twins unchanged.
 */
package com.syrenor.util;

/**
 * The browser's theme colours, each as {day, night}: index 0 for the day theme, 1 for night mode.
 */
public final class ThemeColors {

    /**
     * With only static fields, the private constructor keeps the class from being instantiated.
     */
    private ThemeColors() {
    }

    public static final int[] backgroundColors = {0xFFFFFFFF, 0xFF1B1B1F};
    public static final int[] defaultColors = {0xFFF5F6F8, 0xFF26262B};
    public static final int[] highlightColors = {0xFFE8F0FE, 0xFF2F3A4A};
    public static final int[] accentColors = {0xFF1E88E5, 0xFF64B5F6};
    public static final int[] textColors = {0xFF222222, 0xFFE0E0E0};
    public static final int[] primaryTextColors = {0xFF222222, 0xFFE0E0E0};
    public static final int[] secondaryTextColors = {0xFF757575, 0xFF9E9E9E};
    public static final int[] labelColors = {0xFF424242, 0xFFBDBDBD};
    public static final int[] valueColors = {0xFF9E9E9E, 0xFF757575};
    public static final int[] lineColors = {0xFFE0E0E0, 0xFF333338};
    public static final int[] divider = {0xFFE0E0E0, 0xFF333338};
    public static final int[] scrollThumb = {0x33000000, 0x33FFFFFF};
    public static final int[] textPrimary = {0xFF222222, 0xFFE0E0E0};
    public static final int[] textSecondary = {0xFF757575, 0xFF9E9E9E};
    public static final int[] textTip = {0xFF9E9E9E, 0xFF757575};
    public static final int[] textUndesired = {0xFFBDBDBD, 0xFF616161};
}
