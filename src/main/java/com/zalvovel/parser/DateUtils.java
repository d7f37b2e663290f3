/*
 * Static helpers that turn ISO 8601 and RFC 822 date strings into Date objects, returning null
 * when the text does not parse, plus a null-tolerant equality check. parseIso8601 rewrites the
 * string into the one pattern isoFormat accepts, parses it, then adds any fraction of a second
 * back. The two shared formatters are locked during parsing because SimpleDateFormat keeps mutable
 * state.
 */
package com.zalvovel.parser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private final static DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
            Locale.ENGLISH);

    private final static DateFormat rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
            Locale.ENGLISH);

    public static Date parseIso8601(String dateString) {
        // dateString must be non-null, since trim is called on it first.
        dateString = dateString.trim();

        // Replace a trailing 'Z' with GMT and drop the colon from a numeric offset so SimpleDateFormat can parse it
        final boolean zulu = dateString.endsWith("Z");
        // The offset starts at the last '+', or at the 'Z' for UTC, or failing both at the last
        // '-'; for "2020-01-02T03:04:05-07:00" that is the index of "-07:00".
        int offset = !zulu ? dateString.lastIndexOf('+') : dateString.lastIndexOf('Z');
        if (offset == -1) {
            offset = dateString.lastIndexOf('-');
        }

        // Example: "...05+02:00" becomes "...05+0200", and "...05Z" becomes "...05GMT".
        dateString = !zulu
                ? dateString.substring(0, offset) + dateString.substring(offset).replaceFirst(":", "")
                : dateString.substring(0, dateString.length() - 1) + "GMT";

        // Milliseconds is optional, detecting them here and stripping if present, adding back later
        int ms = 0;
        int msOffset = dateString.indexOf('.');
        if (msOffset > -1) {
            // The digits between the dot and the offset are scaled to milliseconds by their count:
            // ".5" gives 5*1000/10 = 500 and ".123" gives 123000/1000 = 123.
            ms = (int) ((Integer.parseInt(dateString.substring(msOffset + 1, offset)) * 1000.0) / Math.pow(10, offset - msOffset - 1));
            // Cutting from the dot up to the offset leaves "...:05+0200" for the formatter.
            dateString = dateString.substring(0, msOffset) + dateString.substring(offset);
        }

        try {
            Date theDate;
            synchronized (isoFormat) {
                theDate = isoFormat.parse(dateString);
            }
            // Only a positive fraction is added back, so ".000" changes nothing.
            if (ms > 0) {
                theDate = new Date(theDate.getTime() + ms);
            }
            return theDate;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Delegates to the ISO 8601 parser only; RFC 822 text needs parseRfc822.
     */
    public static Date parseDate(String dateString) {
        return parseIso8601(dateString);
    }

    public static Date parseRfc822(String dateString) {
        dateString = dateString.trim();
        try {
            synchronized (rfc822Format) {
                return rfc822Format.parse(dateString);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Two nulls are equal, a null and a non-null are not, and otherwise a.equals(b) decides.
     */
    public static boolean safeEquals(Object a, Object b) {
        if (a != null) {
            return a.equals(b);
        } else {
            return b == null;
        }
    }
}
