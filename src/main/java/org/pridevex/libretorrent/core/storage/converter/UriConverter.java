package org.pridevex.libretorrent.core.storage.converter;

import android.net.Uri;

/** Stores a Uri column as its text. */
public class UriConverter {
    public static String convertToString(Uri uri) {
        return uri == null ? null : uri.toString();
    }

    public static Uri convertToUri(String text) {
        return text == null ? null : Uri.parse(text);
    }
}
