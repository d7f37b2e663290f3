/*
 * Maps an entity name, given without its & and ;, to replacement text. Lookup is case-sensitive,
 * so "Auml" and "auml" give different codes, and the table is filled once, when the class loads.
 */
package com.zalvovel.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves named entities found in feeds for XmlEntityInputStream. The five XML entities stay
 * escaped; HTML entities become numeric character references, which the XML parser reads as the
 * character. Unknown names give null.
 */
public class XmlEntities {
    private static final Map<String, Integer> HTML = new HashMap<>();

    static {
        String[] names = {"nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect", "uml", "copy",
                "ordf", "laquo", "not", "shy", "reg", "macr", "deg", "plusmn", "sup2", "sup3", "acute", "micro",
                "para", "middot", "cedil", "sup1", "ordm", "raquo", "frac14", "frac12", "frac34", "iquest"};
        for (int i = 0; i < names.length; i++) {
            // Each code is 160 plus the name's index, so the array order is the mapping: "nbsp" at
            // 0 gives 160, "copy" at 9 gives 169, and inserting a name shifts every later code.
            HTML.put(names[i], 160 + i);
        }
        String[] latin = {"Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig", "Ccedil", "Egrave",
                "Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml", "ETH", "Ntilde", "Ograve", "Oacute",
                "Ocirc", "Otilde", "Ouml", "times", "Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN",
                "szlig", "agrave", "aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil", "egrave",
                "eacute", "ecirc", "euml", "igrave", "iacute", "icirc", "iuml", "eth", "ntilde", "ograve", "oacute",
                "ocirc", "otilde", "ouml", "divide", "oslash", "ugrave", "uacute", "ucirc", "uuml", "yacute",
                "thorn", "yuml"};
        for (int i = 0; i < latin.length; i++) {
            // This run starts at 192: "Agrave" gives 192 and "times" at 23 gives 215. With 32
            // names above and 64 here, the two runs cover 160 to 255 without a gap.
            HTML.put(latin[i], 192 + i);
        }
        HTML.put("ndash", 8211);
        HTML.put("mdash", 8212);
        HTML.put("lsquo", 8216);
        HTML.put("rsquo", 8217);
        HTML.put("sbquo", 8218);
        HTML.put("ldquo", 8220);
        HTML.put("rdquo", 8221);
        HTML.put("bdquo", 8222);
        HTML.put("bull", 8226);
        HTML.put("hellip", 8230);
        HTML.put("euro", 8364);
        HTML.put("trade", 8482);
    }

    public static String resolve(CharSequence name) {
        String key = name.toString();
        switch (key) {
            case "amp":
            case "lt":
            case "gt":
            case "quot":
            case "apos":
                // The XML parser decodes these five itself, so they are written back escaped;
                // "amp" gives "&amp;".
                return "&" + key + ";";
            default:
                Integer code = HTML.get(key);
                // "copy" gives "&#169;", and a name not in the table, such as "foo", gives null.
                return code != null ? "&#" + code + ";" : null;
        }
    }
}
