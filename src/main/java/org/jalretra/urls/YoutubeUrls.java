package org.jalretra.urls;

import android.text.TextUtils;

public class YoutubeUrls {

    /**
     * Plain concatenation; the ID is inserted exactly as given.
     */
    public static String buildYoutubeUrl(String videoID) {
        return "https://m.youtube.com/watch?v=" + videoID;
    }

    public static boolean isYoutubeChannelOrSearchUrl(String url) {
        return !TextUtils.isEmpty(url) && (url.contains("youtube.com/channel") || url.contains("youtube.com/user")
                || url.contains("results?search_query"));
    }

    public static boolean isGoogleSorryUrl(String url) {
        return !TextUtils.isEmpty(url) && url.contains("google.com/sorry/index");
    }

    public static boolean isYoutubeUrl(String url) {
        return !TextUtils.isEmpty(url) && url.contains("youtube.com");
    }

    /**
     * Also true for any URL containing "videoplayback", whatever its host.
     */
    public static boolean isYoutubeVideoUrl(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("youtube.com/watch")) {
            return true;
        }
        if (!TextUtils.isEmpty(url) && url.contains("videoplayback")) {
            return true;
        }
        return false;
    }

    public static String getYoutubeVideoUrl(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("youtube.com/watch")) {
            String videoID = UrlParams.getQueryParam(url, "v");
            if (!TextUtils.isEmpty(videoID)) {
                return buildYoutubeUrl(videoID);
            }
        }

        if (!TextUtils.isEmpty(url) && url.contains("youtube.com/")) {
            String videoID = UrlParams.getQueryParam(url, "video_id");
            if (!TextUtils.isEmpty(videoID)) {
                return buildYoutubeUrl(videoID);
            }
        }

        return "";
    }

    public static String getShortYoutubeUrl(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("//youtu.be")) {
            String videoID = UrlParams.getQueryParam(url, "v");
            if (!TextUtils.isEmpty(videoID)) {
                return buildYoutubeUrl(videoID);
            }

            // Without a "v" parameter, the last path segment is returned as is
            videoID = url.substring(url.lastIndexOf("/") + 1);
            if (!TextUtils.isEmpty(videoID) && !videoID.contains("?") && !videoID.contains("&")) {
                return videoID;
            }
        }

        return "";
    }
}
