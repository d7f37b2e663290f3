// Stand-in for the WebView SDK's com.tx.webkit.MimeTypeMap; hands on to android.webkit.MimeTypeMap.
package com.tx.webkit;

public class MimeTypeMap {
    private static final MimeTypeMap instance = new MimeTypeMap();

    public static MimeTypeMap getSingleton() {
        return instance;
    }

    public static String getFileExtensionFromUrl(String url) {
        return android.webkit.MimeTypeMap.getFileExtensionFromUrl(url);
    }

    public String getExtensionFromMimeType(String mimeType) {
        return android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    public String getMimeTypeFromExtension(String extension) {
        return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
