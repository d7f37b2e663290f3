package com.syrenor.spn.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

public class FileUriHelper {
    private static FileUriHelper sInstance;
    private Context mContext;

    private FileUriHelper(Context context) {
        // Keeps the application context, so the singleton does not hold on to an Activity for the
        // life of the process.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; the contexts passed on later calls are ignored once
     * the instance exists.
     */
    public static FileUriHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (FileUriHelper.class) {
                if (sInstance == null) {
                    sInstance = new FileUriHelper(context);
                }
            }
        }
        return sInstance;
    }

    private Uri getContentUri(File file) {
        Uri contentUri = getProviderUri();
        ContentValues values = new ContentValues();
        values.put("filePath", file.getAbsolutePath());
        return insertWithClient(contentUri, values);
    }

    /**
     * Returns null when no provider answers the URI or when insert throws. The client is closed in
     * finally on every path, with close on N and later and release on older versions.
     */
    protected Uri insertWithClient(Uri uri, ContentValues values) {
        ContentProviderClient client = mContext.getContentResolver().acquireUnstableContentProviderClient(uri);
        if (client == null) {
            return null;
        }
        try {
            return client.insert(uri, values);
        } catch (Exception e) {
            return null;
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                client.close();
            } else {
                client.release();
            }
        }
    }

    private Uri getProviderUri() {
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).
                authority(FileProviderConfig.getAuthority(mContext))
                .path(FileProviderConfig.getSharedPath())
                .build();
        return uri;
    }

    public Uri getUriForFile(String filePath, Intent intent, boolean isGrantWriteUri) {
        try {
            if (!TextUtils.isEmpty(filePath)) {
                Uri uri = Uri.parse(filePath);
                if (TextUtils.equals(ContentResolver.SCHEME_FILE, uri.getScheme())) {
                    filePath = uri.getPath();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (isGrantWriteUri) { //TODO 根据不同文件类型区分？
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    }
                    // The result is whatever the provider's insert returns, so it is null when
                    // insertWithClient fails.
                    return getContentUri(new File(filePath));
                } else {
                    return  Uri.fromFile(new File(filePath));
                }
            }
        } catch (Exception exception) {
            // Exceptions are printed and the method falls through to null, the same result it
            // gives for an empty or null path.
            exception.printStackTrace();
        }
        return null;
    }

}
