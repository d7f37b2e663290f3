/*
 * Turns each named folder into an absolute path string ending in a separator, using
 * FileUtil.getFolder, and keeps the results as static fields.
 */
package com.calmeto.main.home;

import android.content.Context;

import com.common.unit.FileUtil;
import com.common.unit.ui.ToastUtil;
import com.calmeto.main.util2.ResourceUtil;
import com.calmeto.main.start.DvbApplication;

import free.speedvpn.video.downloader.R;

import java.io.File;

public class AppDirectories {

    /**
     * The path fields are computed once, when the class first loads, so
     * DvbApplication.getContext() must already return a context by then. A folder that fails to
     * resolve here stays "" for the life of the process.
     */
    public static String subDir = getDirectory(DvbApplication.getContext(), "sub");
    public static String forYouDir = getDirectory(DvbApplication.getContext(), "for_you");
    public static String trendingDir = getDirectory(DvbApplication.getContext(), "trending");
    public static String musicDir = getDirectory(DvbApplication.getContext(), "music");
    public static String newsDir = getDirectory(DvbApplication.getContext(), "news");
    public static String movieDir = getDirectory(DvbApplication.getContext(), "movie");
    public static String musicNewDir = getDirectory(DvbApplication.getContext(), "music_new");
    public static String statusDir = getDirectory(DvbApplication.getContext(), "status");
    public static String webJsDir = getDirectory(DvbApplication.getContext(), "web_js");

    /**
     * A null folder shows the write-permission toast and returns "". On success the separator lets
     * callers append a file name directly, so "…/music/" plus "a.mp3" gives "…/music/a.mp3".
     */
    public static String getDirectory(Context context, String specialFolderName) {
        File file = FileUtil.getFolder(context, specialFolderName);
        if (file == null) {
            ToastUtil.show(context, ResourceUtil.getString(R.string.permission_write));
            return "";
        } else {
            return file.getAbsolutePath() + File.separator;
        }
    }

}
