// Stand-in for the WebView SDK's com.tx.webkit.MimeUtils; hands on to android.webkit.MimeTypeMap.
package com.tx.webkit;

public final class MimeUtils {
    private MimeUtils() {
    }

    public static String guessExtensionFromMimeType(String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) return null;
        return android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    public static String guessMimeTypeFromExtension(String extension) {
        if (extension == null || extension.isEmpty()) return null;
        return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
