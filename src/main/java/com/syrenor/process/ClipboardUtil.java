/*
 * Copies plain text to the system clipboard. Before HONEYCOMB it uses the older text
 * ClipboardManager; from HONEYCOMB on it wraps the text in a ClipData with no label.
 */
package com.syrenor.process;

import android.content.ClipData;
import android.content.Context;

public class ClipboardUtil {
    public static final void copyToClipboard(Context context, String content) {

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setText(content);
            }
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(null, content);
                try {
                    // A NullPointerException thrown here is swallowed, so the copy is silently
                    // dropped rather than crashing the caller.
                    clipboard.setPrimaryClip(clip);
                } catch (NullPointerException e) {
                }
            }
        }
    }

    public static final void copyText(Context context, CharSequence content) {
        // A null CharSequence is passed on as a null String instead of the text "null".
        copyToClipboard(context, content == null ? null : content.toString());
    }
}
