/*
 * Saves the current browser tab as an .mht web archive in a SavedPage folder under the default
 * download directory. savePage checks free space, cleans the title into a file name that is not
 * already taken, and passes a SaveCallback to the tab. The callback later fills in the size, time,
 * type and status, inserts the item as a succeeded download, and its CompletionCallback broadcasts
 * completion. Any failure shows a toast, and exceptions are also logged.
 */
package com.syrenor.spn.download.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Regex;

import com.syrenor.base.AppLog;
import com.syrenor.util.FileUtils;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.tab.BrowserTab;
import com.syrenor.spn.ui.ToastHelper;
import com.tx.webkit.ValueCallback;

import java.io.File;

/**
 * Summary: 保存网页<br/>
 */
public final class SaveWebPageUtil {
    public static final SaveWebPageUtil instance = new SaveWebPageUtil();

    private static final String TAG = "SaveWebPageUtil";
    /**
     * Stored on the database record. The completion broadcast sends "multipart/related" instead.
     */
    private static final String mimeType = "text/mhtml";
    private static final String savedDirName = "SavedPage";


    private SaveWebPageUtil() {
    }

    public final String getMimeType() {
        return mimeType;
    }

    private static boolean hasEnoughSpace() {
        // Requires more than 8 × 1024 × 1024 = 8,388,608 of the units that getAvailableStorageSize
        // reports.
        return FileUtils.getAvailableStorageSize() > 1024 * 1024 * 8;
    }

    public static void savePage(Context context, BrowserTab tab) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tab, "tab");
        if (!hasEnoughSpace()) {
            ToastHelper.companion.showMessage(context, "内置存储空间不足");
            return;
        }

        String defaultDownloadDir = AppPreferences.INSTANCE.getDefaultDownloadDir();
        String savePath = defaultDownloadDir + '/' + savedDirName;

        File dir = new File(savePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        /* 去掉文件名中的非法字符 */
        String fn = new Regex("[`~!@#$^&*()=|{}':;',\\\\[\\\\].<>/?~！@#￥……&*（）——|{}【】‘；：”“'。，、？]")
                .replace(tab.getDisplayTitle(), "");
        // If the cleaned title is empty, the name is just ".mht".
        String path = savePath + '/' + fn + ".mht";
        File file = new File(path);
        int count = 0;
        // Counts up until a free name is found. If "Page.mht" exists, it tries "Page-1.mht", then
        // "Page-2.mht", and so on.
        while (file.exists()) {
            ++count;
            path = savePath + '/' + fn + '-' + count + ".mht";
            file = new File(path);
        }

        // The title is the final unique file name, so the record and the broadcast refer to the
        // file actually written.
        DownloadItemData info = new DownloadItemData();
        info.setTitle(file.getName());
        info.setParentFolder(dir.getAbsolutePath());
        info.setUrl(tab.getUrl());
        try {
            // Saving finishes later through SaveCallback. This catch only covers failures while
            // the save is being started.
            tab.saveWebArchive(path, new SaveCallback(context, info));
        } catch (Exception e) {
            ToastHelper.companion.showMessage(context, "保存网页失败");
            AppLog.e(TAG, "Save page failed by exception : " + e.getMessage());
        }
    }

    public static final class SaveCallback implements ValueCallback<String> {

        private final Context mContext;
        private final DownloadItemData info;

        public SaveCallback(Context mContext, DownloadItemData mInfo) {
            Intrinsics.checkNotNullParameter(mContext, "mContext");
            Intrinsics.checkNotNullParameter(mInfo, "mInfo");
            this.mContext = mContext;
            this.info = mInfo;

        }

        @Override
        public void onReceiveValue(String value) {
            try {
                // A null or empty result means the archive was not written, so no record is
                // inserted.
                if (TextUtils.isEmpty(value)) {
                    ToastHelper.companion.showMessage(mContext, "保存网页失败");
                    return;
                }

                File file = new File(info.getFileAbsName());
                // The size is set only if the file exists on disk.
                if (file.exists()) {
                    info.setTotalBytes(file.length());
                }
                info.setLastmod(System.currentTimeMillis());
                info.setMimeType(SaveWebPageUtil.instance.getMimeType());
                info.setStatus(DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE);
                info.setSupportReDownload(false);


                // Inserts info into the secondary session's download table. The value mapped into
                // CompletionCallback starts the broadcast.
                DaoProvider.instance.getSecondaryDaoSession().getDownloadItemDao().rxInsert()
                        .map(new CompletionCallback()).runWithoutListener(info);
            } catch (Exception e) {
                ToastHelper.companion.showMessage(mContext, "保存网页失败");
                AppLog.e(SaveWebPageUtil.TAG, "Save page failed by exception : " + e.getMessage
                        ());
            }
        }

        final class CompletionCallback extends Lambda implements Function1 {

            CompletionCallback() {
                super(1);
            }


            @Override
            public Object invoke(Object value) {
                // The value must be a Number. It is narrowed to a long id before the broadcast is
                // sent.
                this.sendCompletedBroadcast(((Number) value).longValue());
                return Unit.INSTANCE;
            }

            public final void sendCompletedBroadcast(long id) {
                // Receivers get the file's title, its absolute path and a MIME type in the extras.
                Intent intent = new Intent("com.syrenor.spn.DOWNLOAD_COMPLETED");
                intent.putExtra("title", info.getTitle());
                intent.putExtra("filepath", info.getFileAbsName());
                intent.putExtra("mimetype", "multipart/related");
                mContext.sendBroadcast(intent);
            }
        }
    }
}
