package org.pridevex.libretorrent.core.utils;

import android.content.Context;
import android.text.format.Formatter;

/** Byte counts as text, such as "1.50 MB". */
public class SizeFormatter {
    public static String formatSize(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }
}
