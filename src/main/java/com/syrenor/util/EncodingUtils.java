/*
 * Re-reads a string's bytes under another charset and guesses which charset from a fixed list can
 * round-trip a string. convertEncoding picks one converter by the target name; each converter
 * encodes with the given source charset and decodes with its own. detectEncoding probes the list
 * through matchEncoding.
 */
package com.syrenor.util;

public class EncodingUtils {

    /**
     * Probe order for detectEncoding; the first charset that round-trips wins.
     */
    private static String[] encodings = {"UTF-8", "GBK", "GB2312", "ISO-8859-1"};

    public static String convertEncoding(String str, String encoding) {
        if (encoding.equalsIgnoreCase("GB2312")) {
            return convertToGb2312(str, encoding);
        } else if (encoding.equalsIgnoreCase("ISO-8859-1")) {
            return convertToIso88591(str, encoding);
        } else if (encoding.equalsIgnoreCase("UTF-8")) {
            return convertToUtf8(str, encoding);
        } else if (encoding.equalsIgnoreCase("GBK")) {
            return convertToGbk(str, encoding);
        }
        // A target name outside the four supported ones gives null, as does a failed conversion.
        return null;
    }

    public static String convertToGb2312(String str, String encoding) {
        String strValue = "";
        try {
            // An unsupported source charset name throws here, which makes the method return null.
            byte b[] = str.getBytes(encoding);
            strValue = new String(b, "GB2312");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return strValue;
    }

    public static String convertToIso88591(String str, String encoding) {
        String strValue = "";
        try {
            byte b[] = str.getBytes(encoding);

            strValue = new String(b, "ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return strValue;
    }

    public static String convertToUtf8(String str, String encoding) {
        String strValue = "";
        try {
            byte b[] = str.getBytes(encoding);
            strValue = new String(b, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return strValue;
    }

    public static String convertToGbk(String str, String encoding) {
        String strValue = "";
        try {
            byte b[] = str.getBytes(encoding);
            strValue = new String(b, "GBK");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return strValue;
    }

    private static String matchEncoding(String str, String encoding) {
        try {
            // A charset matches when encoding and then decoding gives back an equal string;
            // characters it cannot map are replaced during encoding, so they break equality.
            if (str.equals(new String(str.getBytes(encoding), encoding))) {
                return encoding;
            }
            return null;
        } catch (Exception exception) {
            return null;
        }
    }

    public static String detectEncoding(String str) {
        String encoding = null;
        for (String enc : encodings) {
            encoding = matchEncoding(str, enc);
            if (encoding != null)
                break;
        }
        // Null when no charset matches, including for null input, whose exception matchEncoding
        // swallows.
        return encoding;
    }
}
