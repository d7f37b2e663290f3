/*
 * Launches playback elsewhere in the app. startRelateViewDetails opens VideoDetailsActiv in a new
 * task, and playOnPopupPlayer starts the FloatingWindowPlayer service after an overlay permission
 * check. Both write their player and params to static fields first, then pass the plain values as
 * Intent extras with a nanoTime stamp. startServiceCompat picks the service start call for the API
 * level, and stopFloatingService stops the same service.
 */
package com.calmeto.main.details.floating;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.common.unit.DebugConfig;
import com.calmeto.main.details.PlayListener.PlayParams;
import com.calmeto.main.details.VideoDetailsActiv;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * PlayParams, SimpleExoPlayer and Bitmap are not put into Intent extras. They travel through these static
 * fields instead, and each call overwrites the previous values.
 */
public class FloatingWindowHelper {
    /**
     * Each launch sets these from System.nanoTime() and also sends the value as the "time_mark"
     * extra, so an intent's mark equals the field only for the latest launch of that kind.
     */
    public static long popupStartTime;//浮窗启动时间
    public static long relateStartTime;//相关详情启动时间
    /**
     * playParams, mediaSource and thumbnail are written only by playOnPopupPlayer; relateParams
     * and relateSource only by startRelateViewDetails.
     */
    public static PlayParams playParams;
    public static SimpleExoPlayer mediaSource;
    public static PlayParams relateParams;
    public static SimpleExoPlayer relateSource;
    public static Bitmap thumbnail;
    /**
     * startRelateViewDetails
     * 查看相关的视频详情
     */
    public static void startRelateViewDetails(Context context,
                                              String uri_video,
                                              String uri_audio,
                                              String uri_subtitle,
                                              long seekToTime,
                                              boolean autoPlay,
                                              boolean LocalVideoPlayMark,
                                              String curVideoId,
                                              String curCoverUrl,
                                              String nextVideoId,
                                              String nextCoverUrl,
                                              boolean HopeLandscapeMark,
                                              PlayParams relateParams,
                                              SimpleExoPlayer relateSource) {

        // Stored before startActivity so they are set when the Intent is dispatched; a later call
        // replaces them even if this activity has not started yet.
        FloatingWindowHelper.relateParams = relateParams;
        FloatingWindowHelper.relateSource = relateSource;

        Intent intent = new Intent(context, VideoDetailsActiv.class);
        intent.putExtra("floatingMark",true);
        // nanoTime is monotonic and only meaningful for comparing values within the same process
        // run, not as a wall-clock time.
        relateStartTime = System.nanoTime();
        intent.putExtra("time_mark",relateStartTime);
        intent.putExtra("uri_video", uri_video);
        intent.putExtra("uri_audio", uri_audio);
        intent.putExtra("HopeLandscapeMark", HopeLandscapeMark);
        intent.putExtra("uri_subtitle", uri_subtitle);
        intent.putExtra("seekToTime", seekToTime);
        intent.putExtra("autoPlay_mark", autoPlay);
        intent.putExtra("LocalVideoPlayMark", LocalVideoPlayMark);
        intent.putExtra("curVideoId",curVideoId);
        intent.putExtra("curCoverUrl",curCoverUrl);
        intent.putExtra("nextVideoId",nextVideoId);
        intent.putExtra("nextCoverUrl",nextCoverUrl);
        // Needed because context may be any Context, such as a service or the application, and
        // starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        DebugConfig.logInfo("200720p-FloatingWindowHelper-startRelateViewDetails-uri_video->"+uri_video+
                "\n-uri_video->"+uri_video+"\n-uri_audio->"+uri_audio+
                "\n-uri_subtitle->"+uri_subtitle+"\n-seekToTime->"+seekToTime+
                "-autoPlay_mark->"+autoPlay+"-LocalVideoPlayMark->"+LocalVideoPlayMark+
                "-curVideoId->"+curVideoId+"-curCoverUrl->"+curCoverUrl+"\n-HopeLandscapeMark->"+HopeLandscapeMark+
                "-nextVideoId->"+nextVideoId + "-nextCoverUrl->"+nextCoverUrl);
    }
    /**
     * 小窗继续播放
     * */
    public static void playOnPopupPlayer(Context context,
                                         String uri_video,
                                         String uri_audio,
                                         String uri_subtitle,
                                         long seekToTime,
                                         boolean autoPlay,
                                         boolean LocalVideoPlayMark,
                                         String curVideoId,
                                         String curCoverUrl,
                                         String nextVideoId,
                                         String nextCoverUrl,
                                         String title,
                                         String author,
                                         boolean HopeLandscapeMark,
                                         PlayParams playParams,
                                         SimpleExoPlayer mediaSource,
                                         Bitmap thumbnail) {
        // Without overlay permission, the request is made and the method returns before touching
        // the static fields or starting the service, so the caller must call again once permission
        // is granted.
        if(!FloatingPermission.hasPermission(context)){
            FloatingPermission.requestPermission(context);
            return;
        }
        // Set only after the permission check passes, so a refused call leaves the previous popup
        // values in place.
        FloatingWindowHelper.playParams = playParams;
        FloatingWindowHelper.mediaSource = mediaSource;
        FloatingWindowHelper.thumbnail = thumbnail;

        Intent intent = new Intent(context, FloatingWindowPlayer.class);
        popupStartTime = System.nanoTime();
        intent.putExtra("time_mark",popupStartTime);
        intent.putExtra("uri_video", uri_video);
        intent.putExtra("uri_audio", uri_audio);
        intent.putExtra("uri_subtitle", uri_subtitle);
        intent.putExtra("seekToTime", seekToTime);
        intent.putExtra("autoPlay_mark", autoPlay);
        intent.putExtra("LocalVideoPlayMark", LocalVideoPlayMark);
        intent.putExtra("curVideoId",curVideoId);
        intent.putExtra("curCoverUrl",curCoverUrl);
        intent.putExtra("nextVideoId",nextVideoId);
        intent.putExtra("nextCoverUrl",nextCoverUrl);
        // Unlike the related-details launch, the popup Intent also carries title and author.
        intent.putExtra("title", title);
        intent.putExtra("author", author);
        intent.putExtra("HopeLandscapeMark", HopeLandscapeMark);
        startServiceCompat(context,intent);

        DebugConfig.logInfo("200720p-FloatingWindowHelper-playOnPopupPlayer-uri_video->"+uri_video+
                "\n-uri_audio->"+uri_audio+
                "\n-uri_subtitle->"+uri_subtitle+"\n-seekToTime->"+seekToTime+
                "-autoPlay_mark->"+autoPlay+"-LocalVideoPlayMark->"+LocalVideoPlayMark+
                "-curVideoId->"+curVideoId+"-curCoverUrl->"+curCoverUrl+"\n-HopeLandscapeMark->"+HopeLandscapeMark+
                "-nextVideoId->"+nextVideoId + "-nextCoverUrl->"+nextCoverUrl);
    }

    /**
     * From Android 8.0 (API 26) a background app must use startForegroundService, and the started
     * service has to call startForeground shortly afterwards or the system stops it; older
     * versions use startService.
     */
    public static void startServiceCompat(Context context,Intent intent){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
    public static void stopFloatingService(Context context){
        // Targets FloatingWindowPlayer by class, so it stops the service that playOnPopupPlayer
        // starts.
        Intent intent = new Intent(context, FloatingWindowPlayer.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.stopService(intent);
        } else {
            context.stopService(intent);
        }
    }
}
