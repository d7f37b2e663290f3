/*
 * Opens a local file in a matching app through an ACTION_VIEW intent. The MIME type comes from
 * MimeTypeMap, or from suffix lists when the extension is unknown. Certificate types listed in
 * mimeMap get a KeyChain install intent that carries the file's bytes instead. getExtension and
 * getFileNameWithoutExtension are plain string helpers.
 */
package com.syrenor.spn.filebrowser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.security.KeyChain;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.syrenor.process.BrowserNavigator;
import com.syrenor.spn.ui.ToastHelper;

import free.speedvpn.video.downloader.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

public class FileOpener {

    /**
     * Maps certificate MIME types to the extra key under which createCertInstallIntent attaches
     * the file bytes; any type not listed here opens as an ordinary file.
     */
    private static HashMap<String, String> mimeMap = new HashMap<String, String>();

    static {
        mimeMap.put("application/x-x509-user-cert", "CERT");
        mimeMap.put("application/x-x509-ca-cert", "CERT");
        mimeMap.put("application/pkix-cert", "CERT");
        mimeMap.put("application/x-pkcs12", "PKCS12");
    }

    /**
     * Case-sensitive suffix test with no dot required, so any name ending in those letters
     * matches. An empty or null path gives false.
     */
    public static boolean endsWithAny(String path, String[] types) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        for (int i = 0; i < types.length; i++) {
            if (path.endsWith(types[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens the file with a matching app, or offers to install it when it is a certificate.
     */
    public static void openFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = BrowserNavigator.INSTANCE.parseFileUri(path);
        String mimeType = getMimeType(path);
        if (mimeType != null) {
            if (isCertType(mimeType, path)) {
                intent = createCertInstallIntent(uri, mimeType, path);
            } else {
                intent.setDataAndType(uri, mimeType);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The grant flags let the receiving app read and write the data URI; they are
                // added only on Android N and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            // When no app can handle the intent, or starting it fails in any other way, the user
            // sees the no-application message.
            try {
                context.startActivity(intent);
            } catch (Exception ex) {
                ToastHelper.showMessageById(context, R.string.download_no_application_title);
                ex.printStackTrace();
            }
        }
    }

    public static String getMimeType(String path) {
        String type = null;
        String extension = getExtension(path);
        MimeTypeMap minMap = MimeTypeMap.getSingleton();
        type = minMap.getMimeTypeFromExtension(extension);
        if (type == null) {
            String lPath = path.toLowerCase();
            if (endsWithAny(
                    lPath,
                    new String[] {
                            "mp3", "wav", "wma", "m4a"
                    })) {
                type = "audio/*";
            } else if (endsWithAny(
                    lPath,
                    new String[] {
                            "mp4", "flv", "rmvb", "rm", "mkv", "wmv"
                    })) {
                type = "video/*";
            } else if (endsWithAny(lPath, new String[] {
                    "apk"
            })) {
                type = "application/vnd.android.package-archive";
            } else if (endsWithAny(
                    lPath,
                    new String[] {
                            "html", "htm", "xhtml", ".webarchivexml", "dzq"
                    })) {
                type = "text/html";
            } else if (endsWithAny(lPath, new String[] {
                    "jpg", "jpeg", "png", "bmp", "gif"
            })) {
                type = "image/*";
            } else if (endsWithAny(lPath, new String[] {
                    "pdf"
            })) {
                type = "application/pdf";
            } else if (endsWithAny(lPath, new String[] {
                    "txt", "log", "dat"
            })) {
                type = "text/plain";
            } else if (endsWithAny(lPath, new String[] {
                    "chm"
            })) {
                type = "application/x-chm";
            } else if (endsWithAny(lPath, new String[] {
                    "doc", "docx"
            })) {
                type = "application/msword";

            } else {
                type = "text/*";
            }
        }
        return type;
    }

    /**
     * Matches mimeType exactly against the mimeMap keys; lookupCertType lowercases it first.
     */
    private static boolean isCertType(String mimeType, String path) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        String certType = mimeMap.get(mimeType);
        return !TextUtils.isEmpty(certType);
    }

    /**
     * Returns the extra key for a certificate type. It gives the empty string for an empty type
     * and null for a type not in mimeMap.
     */
    private static String lookupCertType(String mimeType) {
        String certType = "";
        try {
            if (TextUtils.isEmpty(mimeType)) {
                return certType;
            }
            mimeType = mimeType.toLowerCase();
            certType = mimeMap.get(mimeType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return certType;
    }

    /**
     * Builds a KeyChain install intent and reads the whole file into memory to attach it. If
     * reading fails, the intent is returned without the bytes extra.
     */
    private static Intent createCertInstallIntent(Uri uri, String mimeType,
            String path) {
        Intent intent = KeyChain.createInstallIntent();
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        InputStream inputStream = null;
        try {
            byte[] buffer = new byte[2048];
            byte[] bytes = new byte[4096];
            int length = 0;
            int offset = 0;
            if (path.startsWith("file://")) {
                path = path.replace("file://", "");
            }
            inputStream = new FileInputStream(path);
            while ((length = inputStream.read(buffer)) != -1) {
                System.arraycopy(buffer, 0, bytes, offset, length);
                offset += length;
                // Grows the array after a full 2048-byte read. The array starts at 4096, and the
                // first full read leaves offset 2048, where 2048 + 2048 still fits. The second
                // leaves 4096, and 6144 exceeds 4096, so the array grows to 8192.
                if (length >= buffer.length) {
                    // grow the target before the next full read would overflow it
                    if (offset + buffer.length > bytes.length) {
                        byte[] tmp = new byte[offset + 4096];
                        System.arraycopy(bytes, 0, tmp, 0, bytes.length);
                        bytes = tmp;
                    }
                }
            }
            String certType = lookupCertType(mimeType);
            if (!TextUtils.isEmpty(certType)) {
                // Arrays.copyOf trims the array to the bytes actually read.
                intent.putExtra(certType, Arrays.copyOf(bytes, offset));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ie) {
                }
            }
        }
        return intent;
    }

    /**
     * Get the extension from the path
     *
     * @param path
     * @return
     */
    public static String getExtension(String path) {
        // Returns the text after the last dot, or empty when there is no dot or the dot is last:
        // "a.tar.gz" gives "gz" and "notes." gives "".
        String ext = "";
        if (TextUtils.isEmpty(path)) {
            return ext;
        }
        int i = path.lastIndexOf(".");
        if (i >= 0 && i != path.length() - 1) {
            ext = path.substring(path.lastIndexOf(".") + 1);
        }
        return ext;
    }

    /**
     * @param path
     *            full path(include extension of a file)
     * @return the file name without extension
     */
    public static String getFileNameWithoutExtension(String path) {
        // The dot must be past index 0, so ".nomedia" comes back unchanged while "a.b.txt" gives
        // "a.b". Any directory part of path is kept.
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String name = path;
        int i = path.lastIndexOf(".");
        if (i > 0) {
            name = path.substring(0, i);
        }
        return name;
    }
}
