/*
 * Sorts file names into kinds by looking for known extension strings anywhere in the lowercased
 * name. It uses that kind to pick a notification icon, renders drawable resources to Bitmaps, and
 * logs analytics events for finished or failed downloads, split by the item's caller. Because
 * matching is by substring, a name can belong to several kinds, and the order of checks in
 * getBigIconRes decides which one wins.
 */
package com.syrenor.spn.download.ui.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.AppContextHolder;
import com.syrenor.spn.filebrowser.FileOpener;

import free.speedvpn.video.downloader.R;

/**
 * Summary: 文件类型判断<br/>
 */
public final class FileTypeHelper {

    public static final FileTypeHelper instance = new FileTypeHelper();
    private static final String[] imageExts = new String[]{
            "jpg", "png", "jpeg", "bmp", "gif", "webp"
    };
    private static final String[] apkExts = new String[]{"apk",};
    private static final String[] archiveExts = new String[]{"rar", "zip", "tar", "zip", "gzip",
            "gz", "cab", "7z", "iso"};
    /**
     * "webm" is listed here, so .webm files count as audio.
     */
    private static final String[] audioExts = new String[]{"mp3", "wav", "wma", "m4a", "mp2",
            "ac3", "ape", "dts", "webm"};
    /**
     * mp4 and m3u8 are also in streamExts, and m3u8 is in hlsExts, so such names match those lists
     * too.
     */
    private static final String[] videoExts = new String[]{"rmvb", "rmb", "avi", "wmv", "mp4",
            "3gp", "flv", "mkv", "flac", "m3u8"};
    private static final String[] streamExts = new String[]{"mp4", "m3u8"};
    private static final String[] hlsExts = new String[]{"m3u8"};
    private static final String[] pageExts = new String[]{"html", "htm", "mht", "xml"};
    private static final String[] docExts = new String[]{"pdf", "doc", "xls", "ppt", "docx",
            "xlsx", "pptx", "txt", "log", "log_n", "chm"};
    private static final String[] torrentExts = new String[]{"torrent"};

    private FileTypeHelper() {
    }

    /**
     * 不管视频流类型还是m3u8类型, 均认为是视频
     */
    public final boolean isVideo(String fileName) {
        return matchesAny(fileName, videoExts);
    }

    /**
     * Returns false for a null or empty name. Otherwise it returns true as soon as any token
     * occurs anywhere in the lowercased name. For example, "navigation.html" contains "avi", so
     * isVideo returns true for it, and isPage does as well.
     */
    public final boolean matchesAny(String fileName, String[] tokens) {
        Intrinsics.checkNotNullParameter(tokens, "tokens");
        if (fileName == null) {
            return false;
        }
        String fn = fileName.length() > 0 ? fileName : null;
        if (fn == null) {
            return false;
        } else {
            for (int i = 0, len = tokens.length; i < len; ++i) {
                String text = fileName.toLowerCase();
                Intrinsics.checkNotNullExpressionValue(text, "(this as java.lang.String).toLowerCase()");
                // The final false keeps the search case-sensitive. The text is already lowercased
                // and the tokens are lowercase.
                if (StringsKt.contains(text, tokens[i], false)) {
                    return true;
                }
            }

            return false;
        }
    }

    public final boolean isPage(String fileName) {
        return matchesAny(fileName, pageExts);
    }

    public final boolean isImage(String fileName) {
        return matchesAny(fileName, imageExts);
    }

    public final boolean isAudio(String fileName) {
        return matchesAny(fileName, audioExts);
    }

    public final boolean isTorrent(String fileName) {
        return matchesAny(fileName, torrentExts);
    }

    public final boolean isM3u8(String fileName) {
        return matchesAny(fileName, hlsExts);
    }

    /**
     * Audio is checked before video and image, so "clip.webm" gets the music icon. Names that
     * match none of the three get the generic file icon.
     */
    public final int getBigIconRes(String fileName) {
        return isAudio(fileName) ? R.drawable.notification_music_big_icon : (isVideo(fileName) ? R
                .drawable.notification_video_big_icon : (isImage(fileName) ? R.drawable
                .notification_image_big_icon : R.drawable.notification_file_big_icon));
    }

    public final Bitmap toBitmap(Context context, int rid) {
        Intrinsics.checkNotNullParameter(context, "context");
        Bitmap bitmap;
        // On API levels above 21, the drawable is drawn onto an ARGB_8888 bitmap of its intrinsic
        // size, which also works for drawables that are not bitmaps. Older levels decode the
        // resource directly with BitmapFactory.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Drawable toBitmap = context.getDrawable(rid);
            Intrinsics.checkNotNull(toBitmap);
            bitmap = Bitmap.createBitmap(toBitmap.getIntrinsicWidth(), toBitmap
                    .getIntrinsicHeight(), Bitmap
                    .Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds must cover the whole canvas, or the drawable would draw at a zero size.
            toBitmap.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            toBitmap.draw(canvas);
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), rid);
        }
        return bitmap;
    }


    public final void reportDownloadSuccess(DownloadItemData data) {
        Intrinsics.checkNotNullParameter(data, "data");
        String caller = data.getCaller();
        // hashCode picks a case and equals confirms it. Callers other than "playVideo" and
        // "newsVideo" fall through to the generic event, which carries the title's extension and
        // the URL. getCaller() is used without a null check.
        switch (caller.hashCode()) {
            case -1886160473:
                if (caller.equals("playVideo")) {
                    AnalyticsFacade.logEventExtended(AppContextHolder.getAppContext(),
                            "sdj_newsdetail_player", "click",
                            "videoplayer", "", "sucdownload");
                    return;
                }
                break;
            case 292447592:
                if (caller.equals("newsVideo")) {
                    AnalyticsFacade.logEventExtended(AppContextHolder.getAppContext(),
                            "sdj_newsdetail", "click",
                            "videodetail", "", "sucdownload");
                    return;
                }
                break;
        }
        AnalyticsFacade.logEventExtended(AppContextHolder.getAppContext(), "sdj_download", "suc", "",
                FileOpener.getExtension(data.getTitle()),
                data.getUrl());
    }

    public final void reportDownloadFailure(DownloadItemData data) {
        Intrinsics.checkNotNullParameter(data, "data");
        String caller = data.getCaller();
        // Mirrors reportDownloadSuccess, with "errordownload" and "fail" instead of "sucdownload"
        // and "suc".
        switch (caller.hashCode()) {
            case -1886160473:
                if (caller.equals("playVideo")) {
                    AnalyticsFacade.logEventExtended(AppContextHolder.getAppContext(),
                            "sdj_newsdetail_player", "click",
                            "videoplayer", "", "errordownload");
                    return;
                }
                break;
            case 292447592:
                if (caller.equals("newsVideo")) {
                    AnalyticsFacade.logEventExtended(AppContextHolder.getAppContext(),
                            "sdj_newsdetail", "click",
                            "videodetail", "", "errordownload");
                    return;
                }
                break;
        }
        AnalyticsFacade.logEventExtended(AppContextHolder.getAppContext(), "sdj_download", "fail", "",
                FileOpener.getExtension(data.getTitle()),
                data.getUrl());
    }
}
