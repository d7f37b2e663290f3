/*
 * Launches the music player screen and keeps two process-wide static values, a PlaybackCallback
 * and a source tag, that other code sets and reads through the accessors. startMusicPlayer packs
 * its arguments into named intent extras and starts the player activity by class name.
 */
package com.syrenor.dao.gen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import com.liulishuo.okdownload.DownloadTask;

public class MusicPlayerLauncher {
   private static PlaybackCallback callback;
   private static String sourceTag;

   public static PlaybackCallback getCallback() {
      return callback;
   }

   public static void setCallback(PlaybackCallback callback) {
      MusicPlayerLauncher.callback = callback;
   }

   public static String getSourceTag() {
      return sourceTag;
   }

   public static void setSourceTag(String sourceTag) {
      MusicPlayerLauncher.sourceTag = sourceTag;
   }

   public static void startMusicPlayer(Context context, String title, long seekTime, String coverUrl, String audioUrl, String author, boolean isLocal, String from, boolean isDownload) {
      Intent intent = new Intent();
      // The target is named by a string, so a missing activity shows up only at startActivity, as
      // ActivityNotFoundException.
      intent.setComponent(new ComponentName(context, "com.calmeto.main.musicplayer.MusicPlayerActivity"));
      intent.putExtra("DATA_MUSIC_PLAY_TITLE", title);
      intent.putExtra("DATA_MUSIC_PLAY_SEEKTIME", seekTime);
      intent.putExtra("DATA_MUSIC_PLAY_COVERURL", coverUrl);
      intent.putExtra("DATA_MUSIC_PLAY_AUDIOURL", audioUrl);
      intent.putExtra("DATA_MUSIC_PLAY_AUTHOR", author);
      intent.putExtra("DATA_MUSIC_ISLOCAL", isLocal);
      intent.putExtra("DATA_MUSIC_FROM", from);
      intent.putExtra("DATA_MUSIC_IS_DOWNLOAD", isDownload);
      if(!(context instanceof Activity)) {
         // FLAG_ACTIVITY_NEW_TASK, needed when starting from a non-activity context
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }

      context.startActivity(intent);
   }

   /**
    * Every method returns a boxed Boolean or an object, so callers must be ready for null results.
    */
   public interface PlaybackCallback {
      Boolean isAvailable(String url);

      Boolean isDownloaded(DownloadItemData item);

      DownloadTask createTask(DownloadItemData item);
   }
}
