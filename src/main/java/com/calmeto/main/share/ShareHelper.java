/*
 * Builds ACTION_SEND intents and starts them. buildFileIntent turns a download record into a
 * stream intent, share wraps it in a chooser titled with the item's title, repost sends it
 * straight to one package, and shareText sends plain text. Every path ends in start, which adds
 * the new-task flag when needed and turns a launch failure into a toast; a missing context, item,
 * file or uri ends the call quietly.
 */
package com.calmeto.main.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calmeto.main.myfile.MediaFileUtils;
import com.syrenor.dao.gen.DownloadItemData;

import java.io.File;

/**
 * Sends a downloaded file (or a text such as a magnet link) to another app through the system
 * share sheet; repost hands the file to WhatsApp.
 */
public class ShareHelper {

    private static final String WHATSAPP_PACKAGE = "com.whatsapp";

    private static final ShareHelper INSTANCE = new ShareHelper();

    public static ShareHelper getInstance() {
        return INSTANCE;
    }

    public void share(Context context, Fragment fragment, DownloadItemData item) {
        Intent intent = buildFileIntent(context, item);
        if (intent == null) {
            return;
        }
        start(context, Intent.createChooser(intent, item.getTitle()));
    }

    public void share(Context context, DownloadItemData item) {
        share(context, null, item);
    }

    public void shareItem(Activity activity, Fragment fragment, DownloadItemData item) {
        share(activity, fragment, item);
    }

    public void repost(Context context, DownloadItemData item) {
        Intent intent = buildFileIntent(context, item);
        if (intent == null) {
            return;
        }
        // Naming the package skips the chooser; if that app is not installed, startActivity throws
        // and start shows the error as a toast.
        intent.setPackage(WHATSAPP_PACKAGE);
        start(context, intent);
    }

    public void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, Intent.createChooser(intent, null));
    }

    private Intent buildFileIntent(Context context, DownloadItemData item) {
        if (context == null || item == null) {
            return null;
        }
        File file = new File(item.getFileAbsName());
        if (!file.exists()) {
            return null;
        }
        Uri uri = MediaFileUtils.getFileUri(context, file);
        if (uri == null) {
            return null;
        }
        String type = item.getMimeType();
        if (TextUtils.isEmpty(type) && file.getName().contains(".")) {
            type = MediaFileUtils.getMimeType(file.getAbsolutePath());
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(TextUtils.isEmpty(type) ? "*/*" : type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content uri without holding a storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
