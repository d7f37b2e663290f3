/*
 * Registers existing image and video files in the shared MediaStore and requests write storage
 * permission, delivering the answer to a Kotlin callback. The two insert methods first look for a
 * row whose data path equals the file path and return its content URI, inserting a new row only
 * when none is found. They return null for missing files or failed inserts. The permission request
 * subscribes an observer to ActivityObservable's result stream before calling the system request
 * with code 3000, and the observer unsubscribes itself after a non-empty result.
 */
package com.syrenor.spn.share;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

import com.syrenor.spn.activity.ActivityObservable;
import com.sysatro.bitmap.BaseRequest;
import com.sysatro.bitmap.RequestExtensionsKt;
import com.sysatro.chain.ChainHandle;
import com.sysatro.lifecycle.StateTracker;
import com.sysatro.observe.FlowObserver;

import java.io.File;

/**
 * Stateless helpers, static; INSTANCE stays for callers that hold one.
 */
public final class ShareMediaUtils {
    private ShareMediaUtils() {
    }

    public static final ShareMediaUtils INSTANCE = new ShareMediaUtils();

/**
 * [description] : insert local video file to system album database, make it easy to see file by system file manager<br/>
 *      [插入本地视频文件到系统目录, 方便文件管理器查看]
 *
 * @see ShareMediaUtils#insertImage <br/>
 * @see ShareMediaUtils#requestStoragePermission <br/>
 */

    public static Uri insertVideo(@NonNull Context context, String filePath, String fileName, String mimeType, long duration) {

        // A path that does not exist on disk yields null before the MediaStore is touched.
        File file = new File(filePath);

        if (!file.exists())
            return null;

        Cursor cursor = null;

        // Lookup failures are swallowed, so an error here falls through to inserting a new row.
        try {

            // The match is on the exact path string in the DATA column, so an existing row is
            // found only when its stored path equals filePath.
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=? ", new String[]{filePath}, null);

            if (null != cursor && cursor.moveToFirst()) {
                int idColum = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                // The row id is appended to the table URI; for id 42 the result is the video
                // content URI ending in /42.
                return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + cursor.getInt(idColum));
            }

        } catch (Exception e) {
        } finally {
            // Runs on every path, including the early return above, so the cursor is always
            // closed.
            if (null != cursor) {
                cursor.close();
            }
        }

        ContentValues values = new ContentValues();

        // The same timestamp fills both the added and the modified column.
        long time = System.currentTimeMillis();

        values.put(MediaStore.Video.Media.TITLE, fileName);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, time);
        values.put(MediaStore.Video.Media.DATE_ADDED, time);

        values.put(MediaStore.Video.Media.DATA, filePath);
        values.put(MediaStore.Video.Media.SIZE, file.length());

        // Duration is written only on Android 10 (API 29) and later; on earlier versions the
        // column is left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            values.put(MediaStore.Video.Media.DURATION, duration);

        // mimeType must be non-null; an empty string leaves the column unset.
        if (!mimeType.isEmpty())
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);

        // A failed insert is printed and turned into a null return rather than thrown.
        try {
            return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
/**
 * [description] : insert local image file to system album database, make it easy to see file by system file manager<br/>
 *      [插入本地图片文件到系统目录, 方便文件管理器查看]
 *
 * @see ShareMediaUtils#insertVideo <br/>
 * @see ShareMediaUtils#requestStoragePermission <br/>
 */

    public static Uri insertImage(@NonNull Context context, String filePath, String fileName, String mimeType, int w, int h) {

        // Same lookup-then-insert sequence as insertVideo, against the Images table instead.
        File file = new File(filePath);

        if (!file.exists())
            return null;

        Cursor cursor = null;

        try {

            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);

            if (null != cursor && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + cursor.getInt(idColumn));
            }

        } catch (Exception e) {
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        ContentValues values = new ContentValues();

        long time = System.currentTimeMillis();

        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, time);
        values.put(MediaStore.Images.Media.DATE_ADDED, time);

        values.put(MediaStore.Images.Media.DATA, filePath);
        values.put(MediaStore.Images.Media.SIZE, file.length());

        // A width or height of zero or less is treated as unknown and left out of the row.
        if (w > 0)
            values.put(MediaStore.Images.Media.WIDTH, w);

        if (h > 0)
            values.put(MediaStore.Images.Media.HEIGHT, h);

        if (!mimeType.isEmpty())
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);


        try {
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
/**
 * [description] : request the storage write permission and report through callback whether it was granted<br/>
 *      [申请存储写权限, 通过回调返回是否授予]
 *
 * @see ShareMediaUtils#insertImage <br/>
 * @see ShareMediaUtils#insertVideo <br/>
 */


    public static void requestStoragePermission(@NonNull Activity activity, Function1<? super Boolean, Unit> callback) {
        // Holds the observer so the result handler, created before the observer exists, can
        // unsubscribe it later.
        Ref.ObjectRef<FlowObserver<ActivityObservable.RequestPermissionsResult, Unit>> ref = new Ref.ObjectRef<>();
        ref.element = null;
        // The handler is wrapped in a FlowObserver, which is passed through withLifecycle together
        // with a StateTracker bound to the given activity.
        FlowObserver<ActivityObservable.RequestPermissionsResult, Unit> flowObserver = (FlowObserver<ActivityObservable.RequestPermissionsResult, Unit>) RequestExtensionsKt.withLifecycle((BaseRequest) new FlowObserver<>((Function2<? super ChainHandle<Unit>, ? super ActivityObservable.RequestPermissionsResult, Unit>) new Function2<ChainHandle<Unit>, ActivityObservable.RequestPermissionsResult, Unit>() {
            public Unit invoke(ChainHandle<Unit> chainHandle, ActivityObservable.RequestPermissionsResult requestPermissionsResult) {
                onResult(chainHandle, requestPermissionsResult);
                return Unit.INSTANCE;
            }
            private void onResult(@NonNull ChainHandle<Unit> flow, @NonNull ActivityObservable.RequestPermissionsResult result) {
                // Only results for code 3000, the code requested below, are handled; other request
                // codes are ignored.
                if (result.getRequestCode() == 3000) {
                    // An empty grant array, which Android delivers when a request is interrupted,
                    // neither invokes the callback nor unsubscribes the observer.
                    if (result.getGrantResults().length != 0) {
                        // Only the first entry, the single write permission requested, decides the
                        // Boolean passed on.
                        if (result.getGrantResults()[0] != PackageManager.PERMISSION_GRANTED) {
                            if (null != callback)
                                callback.invoke(false);
                        } else {
                            if (null != callback)
                                callback.invoke(true);
                        }
                        // After a real result, the observer removes itself so that later results
                        // for code 3000 do not reach this callback again.
                        if (null != ref.element)
                            ActivityObservable.INSTANCE.unsubscribe(ref.element);

                    }
                }
            }
        }), new StateTracker().bindContext(activity));

        // The observer is subscribed before the request is sent, so it is in place when the result
        // arrives.
        ActivityObservable.INSTANCE.subscribe(flowObserver);

        // Set before requestPermissions, so by the time a result is delivered the handler can find
        // the observer to unsubscribe.
        ref.element = flowObserver;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3000);
    }
}
