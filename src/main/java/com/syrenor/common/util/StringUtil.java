package com.syrenor.common.util;

/**
 * Text clean-up for download file names.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Each emoji (a pictograph, a symbol from the emoji blocks, or the joiner and variation marks
     * that bind them) becomes one replacement char: "a😀b" with '_' gives "a_b". Null stays null.
     */
    public static String replaceEmoji(String text, char replacement) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == 0x200D || (cp >= 0xFE00 && cp <= 0xFE0F) || (cp >= 0x1F3FB && cp <= 0x1F3FF)
                    || (cp >= 0xE0020 && cp <= 0xE007F)) {
                continue; // joiners, variation selectors, skin tones and flag tags belong to the emoji before them
            }
            boolean emoji = (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF)
                    || (cp >= 0x2300 && cp <= 0x23FF) || (cp >= 0x2B00 && cp <= 0x2BFF);
            if (emoji) {
                sb.append(replacement);
            } else {
                sb.appendCodePoint(cp);
            }
        }
        return sb.toString();
    }
}
