/*
 * Reacts to download records being inserted or updated. For each record whose status is the
 * succeeded singleton, it first flags that an unread download exists and opens the file when its
 * title has an apk extension. It then registers the file as a video in shared media when its type
 * is video and storage write permission is granted. Records in any other status are ignored.
 */
package com.syrenor.spn.download;

import android.content.Context;
import android.content.ContextWrapper;

import kotlin.jvm.internal.Intrinsics;

import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.dao.gen.DownloadItemDataDao;
import com.syrenor.process.AppContextHolder;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.filebrowser.FileOpener;
import com.syrenor.spn.share.ShareMediaUtils;

import java.util.List;

public final class DownloadEventHandler extends DownloadItemDataDao.KeyObserver {
   public DownloadEventHandler() {
      // This class handles only inserts and updates; deletes and clears keep the base class's
      // empty handlers.
   }

   private final void installIfApk(DownloadItemData data) {
      String fileAbsName = data.getFileAbsName();
      String title = data.getTitle();
      data.getUrl();
      // The extension is taken from the title, not from the stored path, so an apk whose title
      // lacks the suffix is not opened; Intrinsics.areEqual tolerates a null extension.
      String extension = FileOpener.getExtension(title);
      // Set for every succeeded record, whatever its type, before the apk check.
      AppPreferences.INSTANCE.setHasUnreadDownload(true);
      if (Intrinsics.areEqual("apk", extension)) {
         ContextWrapper wrapper = AppContextHolder.getActiveContext();
         // Prefers the currently active context and falls back to the application context when
         // none is active.
         Context context = wrapper == null ? AppContextHolder.getAppContext() : wrapper;
         FileOpener.openFile(context, fileAbsName);
      }

   }

   private final void shareVideoIfNeeded(DownloadItemData data) {
      CharSequence mimeType = data.getMimeType();
      // An empty or missing stored mime type is replaced by one that FileOpener derives from the
      // file path.
      String type = mimeType == null || mimeType.length() == 0
            ? FileOpener.getMimeType(data.getFileAbsName()) : data.getMimeType();
      // A permission result of 0 is PackageManager.PERMISSION_GRANTED; without the permission
      // nothing is inserted, even for a video.
      if (type != null && type.startsWith("video/")
            && androidx.core.content.ContextCompat.checkSelfPermission(AppContextHolder.getAppContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
         ShareMediaUtils shareMediaUtils = ShareMediaUtils.INSTANCE;
         Context context = AppContextHolder.getAppContext();
         String fileAbsName = data.getFileAbsName();
         String title = data.getTitle();
         // A null title is passed as an empty string.
         shareMediaUtils.insertVideo(context, fileAbsName, title == null ? "" : title, type, data.getDuration());
      }

   }

   @Override
   public void onEntitiesInserted(List<? extends DownloadItemData> entities) {
      for (DownloadItemData data : entities) {
         if (Intrinsics.areEqual(data.getStatus(), DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE)) {
            this.installIfApk(data);
            this.shareVideoIfNeeded(data);
         }
      }

   }

   @Override
   public void onEntitiesUpdated(List<? extends DownloadItemData> entities) {
      for (DownloadItemData data : entities) {
         if (Intrinsics.areEqual(data.getStatus(), DownloadItemData.DownloadStatus.SucceededStatus.INSTANCE)) {
            this.installIfApk(data);
            this.shareVideoIfNeeded(data);
         }
      }

   }
}
