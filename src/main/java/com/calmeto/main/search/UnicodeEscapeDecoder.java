/*
 * Turns six-character escape sequences (backslash, u, four hex digits) into single characters and
 * copies all other text unchanged.
 */
package com.calmeto.main.search;

import java.util.regex.Pattern;

public class UnicodeEscapeDecoder {
    private static String decodeUnicodeChar(String source) {
        // Characters 2 to 5 are the hex digits. For example, 0041 parses to 65 and casts to 'A'.
        // Four digits stay within the char range.
        String code = source.substring(2, 6);
        int codepoint = Integer.decode("0x" + code);
        return String.valueOf((char) codepoint);
    }
    private static boolean isUnicodeEscape(String source) {
        if (source == null || source.length() == 0) {
            return false;
        }
        if (!source.startsWith("\\u")) {
            return false;
        }
        // Shorter tails, or tails whose four digits are not hex, are not escapes and are copied
        // one character at a time.
        if (source.length() < 6) {
            return false;
        }
        return Pattern.matches("[0-9a-fA-F][0-9a-fA-F][0-9a-fA-F][0-9a-fA-F]", source.substring(2, 6));
    }

    /**
     * Replaces escape sequences made of a backslash, the letter 'u' and four hex digits
     * with the characters they stand for; all other characters are copied unchanged.
     */
    public static String decodeUnicodeString(String source) {
        StringBuilder result = new StringBuilder();
        int len = source.length();
        int pos = 0;
        // Example: 'a', then backslash-u-0041, then 'b'. Position 0 copies 'a', position 1 decodes
        // 'A' and jumps to 7, and position 7 copies 'b', giving "aAb". A null source throws
        // NullPointerException from length().
        while (pos < len) {
            String segment = source.substring(pos);
            if (isUnicodeEscape(segment)) {
                result.append(decodeUnicodeChar(segment));
                pos += 6;
            } else {
                result.append(source.substring(pos, pos + 1));
                pos++;
            }
        }
        return result.toString();
    }
}
