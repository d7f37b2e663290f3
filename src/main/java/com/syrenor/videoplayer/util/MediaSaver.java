/*
 * Saves a Bitmap as a JPEG image in the public Pictures directory and returns a path, picking the
 * method by SDK level. Both methods build a name from the current milliseconds, delete any file
 * with that name, insert the image, then send a media-scan broadcast for the path. The returned
 * path is the one built here, and null is returned on any failure.
 */
package com.syrenor.videoplayer.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

public class MediaSaver {

    /**
     * 将Bitmap保存到Pictures路径
     * @return 返回图片路径
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        // Q and above use insertImage; lower levels use the ContentValues route, so the Q-only
        // branches inside saveWithContentValues are not reached through this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveWithMediaStore(context, bitmap);
        } else {
            return saveWithContentValues(context, bitmap);
        }
    }

    /**
     * 使用MediaStore插入Bitmap
     */
    public static String saveWithMediaStore(Context context, Bitmap bitmap) {
        // Only the bitmap is checked for null here; unlike the other method, context is not
        // checked.
        if (bitmap == null) {
            return null;
        }

        // 文件路径
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (root == null) {
            return null;
        }
        // The name is the current milliseconds followed by "v.jpg". Two saves in the same
        // millisecond produce the same name, and the earlier file is deleted first.
        String fileNmae = System.currentTimeMillis() + "v.jpg";
        File file = new File(root, fileNmae);
        if (file.exists()) {
            file.delete();
        }

        try {
            // insertImage stores the image under Pictures with this name, the path built above; a
            // null URI means it failed.
            if (MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, fileNmae, null) == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // 系统图库刷新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(file.getPath()))));

        return file.getAbsolutePath();
    }

    /**
     * 使用ContentValues插入Bitmap
     */
    public static String saveWithContentValues(Context context, Bitmap bitmap) {
        if (bitmap == null || context == null) {
            return null;
        }

        // 文件路径
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (root == null) {
            return null;
        }
        String fileNmae = System.currentTimeMillis() + "v.jpg";
        File file = new File(root, fileNmae);
        if (file.exists()) {
            file.delete();
        }

        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileNmae);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The DATA column is set to the full path so the inserted row points at root plus the
            // name.
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, root.getAbsolutePath());
                // IS_PENDING keeps the entry hidden from other apps until the JPEG has been
                // written; it is cleared after the write.
                values.put(MediaStore.MediaColumns.IS_PENDING, true);
            }

            // 图片URI
            final ContentResolver resolver = context.getContentResolver();
            Uri insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (insertUri == null) {
                return null;
            }

            // 保存图片
            try (OutputStream os = resolver.openOutputStream(insertUri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }

            // 清除保存标记
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.IS_PENDING, false);
                resolver.update(insertUri, values, null, null);
            }

            // 系统图库刷新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(file.getPath()))));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return file.getAbsolutePath();
    }
}
