/*
 * Holds one video's metadata, plus download-progress fields, and builds display strings from it.
 * formatDuration and formatViewCount each fill a cached string field on first use from its numeric
 * field, then return that string on later calls. Both use fixed placeholder values when data is
 * missing. Instances come only from the static factories; fromSearchResult copies a search hit's
 * fields.
 */
package com.calmeto.main.video;

import com.calmeto.main.details.base.DownloadInfo;
import com.calmeto.main.search2.SqContentInfo;

import java.io.Serializable;
import java.text.DecimalFormat;

public class VideoInfo extends DownloadInfo implements Serializable {
    public String videoId;
    public String title;
    public long viewCount;
    public long during;
    public String categoryId;
    public String description;
    public String url_high;
    public String url_medium;
    public String url_default;
    public int width_high;
    public int width_medium;
    public int width_default;
    public int height_high;
    public int height_medium;
    public int height_default;
    public String channelId;
    public String channelTitle;
    public String uploads;
    public long likeCount;
    public long dislikeCount;
    public int favoriteCount;
    public int commentCount;

    public String viewCount_str;
    public String uploaderAvatarUrl;
    public String uploaderUrl;
    public String uploadName;
    public String description_content;
    public String during_str;
    public String UploaderSubscribeCount;
    public String tettualUploadDate;

    public DownloadInfo mDownInfo;
    public String curDowningUri = "";
    public boolean downing = false;
    public int curDowningProgress = -1;
    public int curDowningGroupStatus = -1;

    /**
     * Pattern #.## keeps up to two fraction digits and drops trailing zeros; the decimal separator
     * follows the default locale.
     */
    private DecimalFormat df = new DecimalFormat("#.##");


    /**
     * Private, so instances are created only by fromObject and fromSearchResult.
     */
    private VideoInfo() {
    }

    public String formatDuration() {
        // Computes the string only once; a value already in during_str is returned as it is.
        if (during_str == null || during_str.equals("")) {
            // A non-positive duration is replaced by 1210 seconds, which formats as 20:10, and the
            // replacement is written back into during.
            if (during <= 0) during = 1210L;
            long timerSecond = during % 60;
            long timerMinute = during / 60;
            long timerHour = 0;
            // For example, 3725 seconds gives 62 minutes and 5 seconds, which is split into 1 hour
            // and 2 minutes and produces 1:02:05.
            if (timerMinute >= 60) {
                timerHour = timerMinute / 60;
                timerMinute = timerMinute % 60;
            }
            StringBuilder sb = new StringBuilder();
            if (timerHour > 0) {
                sb.append(timerHour + ":");
                if (timerMinute >= 10) {
                    sb.append(timerMinute);
                } else {
                    sb.append("0" + timerMinute);
                }
                if (timerSecond >= 10) {
                    sb.append(":" + timerSecond);
                } else {
                    sb.append(":0" + timerSecond);
                }
                during_str = sb.toString();
            } else if (timerMinute > 0) {
                sb.append(timerMinute);
                if (timerSecond >= 10) {
                    sb.append(":" + timerSecond);
                } else {
                    sb.append(":0" + timerSecond);
                }
                during_str = sb.toString();
            } else {
                // Under a minute, a zero-minute prefix is added: 7 seconds gives 0:07.
                sb.append(timerSecond >= 10 ? "0:" + timerSecond : "0:0" + timerSecond);
                during_str = sb.toString();
            }
        }
        // The computed branches never leave an empty string, so this fallback applies only to a
        // preset whitespace-only or -1 value.
        if (during_str == null || during_str.equals("") || during_str.trim().equals("") || during_str.equals("-1")) {
            during_str = "15:21";
        }

        return during_str;
    }

    public String formatViewCount() {
        // Computes the string only once; a value preset here, as fromSearchResult does, is
        // returned as it is.
        if (viewCount_str == null || viewCount_str.equals("")) {
            // A non-positive count becomes 1252 and is stored back into viewCount.
            if (viewCount <= 0) viewCount = 1252L;
            // Counts keep at most two decimals: 1252 gives 1.25K Views, 2500000 gives 2.5M Views,
            // and exactly 1000 gives 1K Views.
            if (viewCount >= 1000000) {
                viewCount_str = df.format(viewCount / 1000000f) + "M Views";
            } else if (viewCount >= 1000) {
                viewCount_str = df.format(viewCount / 1000f) + "K Views";
            } else {
                viewCount_str = viewCount + " Views";
            }
        }
        return viewCount_str;
    }

    public static VideoInfo fromObject(Object obj) {
        // Returns null for null input; any other object gives a new instance with default field
        // values.
        if (obj == null) return null;
        VideoInfo vi = new VideoInfo();
        return vi;
    }

    public static VideoInfo fromSearchResult(SqContentInfo videoInfo) {
        if (videoInfo == null) {
            return null;
        }

        // Only the six fields below are set; numeric fields stay 0, so formatDuration on the
        // result falls back to its placeholder duration.
        VideoInfo newVideo = new VideoInfo();
        try {

            newVideo.videoId = videoInfo.id;
            newVideo.title = videoInfo.title;
            // Fills viewCount_str directly, so formatViewCount returns this text rather than
            // formatting viewCount.
            newVideo.viewCount_str = DownloadInfo.formatCount(videoInfo.viewCount);
            newVideo.url_high = videoInfo.thumbnailUrl;
            newVideo.uploaderAvatarUrl = videoInfo.uploaderIconUrl;
            newVideo.uploadName = videoInfo.uploaderName;
        } catch (Exception e) {
            // If a step throws, the error is logged and the partly filled object is still
            // returned.
            e.printStackTrace();
        }
        return newVideo;
    }
}
