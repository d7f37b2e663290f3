/*
 * Turns a DownloadItemData record into analytics events at download milestones. Each static method
 * of the nested Companion first builds a flat string map for AnalyticsReporter: source, page URL,
 * a media type bucket and, on completion, timing and size figures. All but reportDownloadStarted
 * then fill a Segment with a retry flag, size in MB, extension, title and host, and hand it to
 * AnalyticsFacade. Nothing is stored between calls. Every value is read from the item at call
 * time, so elapsed times depend on when the caller invokes each method relative to the item's
 * start and resume timestamps.
 */
package com.syrenor.spn.download;

import com.syrenor.dao.gen.DownloadItemData;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.process.UrlUtils;
import com.syrenor.spn.download.ui.helper.FileTypeHelper;
import com.common.unit.AnalyticsReporter;
import com.common.unit.FileUtil;
import com.common.unit.report.ReportPayload.ReportEvent.Segment;

import java.util.HashMap;

public final class DownloadEventReporter {
    /**
     * Shared holder through which callers reach the reporting methods; the methods are static, so
     * this instance carries no state.
     */
    public static final DownloadEventReporter.Companion Companion = new DownloadEventReporter.Companion();

    public static final class Companion {
        private Companion(){

        }

        /**
         * Sends only the map event "dl_download_start"; no Segment is built here.
         */
        public static void reportDownloadStarted(DownloadItemData item) {
            HashMap gaParams = new HashMap();
            gaParams.put("source", item.getSource());
            // The "website" key is left out entirely when the item has no URL, rather than being
            // sent as null.
            if(item.getUrl()!=null){
                gaParams.put("website", item.getUrl());
            }

            // The media bucket is chosen from the local file name, checked in the order image,
            // audio, then video or m3u8; the first match wins.
            if (FileTypeHelper.instance.isImage(item.getFileAbsName())) {
                gaParams.put("type", "photo");
            } else if (FileTypeHelper.instance.isAudio(item.getFileAbsName())) {
                gaParams.put("type", "music");
            } else if (FileTypeHelper.instance.isVideo(item.getFileAbsName())
                    || FileTypeHelper.instance.isM3u8(item.getFileAbsName())) {
                gaParams.put("type", "video");
            } else {
                // When no bucket matches, the type value becomes the URL text itself, or the
                // string "null" when the URL is null, because String.valueOf never returns null.
                gaParams.put("type", String.valueOf(item.getUrl()));
            }


            AnalyticsReporter.logEventWithParams("dl_download_start", gaParams);
        }

        /**
         * Logs the map event "dl_download_success" with elapsed time and size fields, then sends
         * the Segment as "sd_download_task_start".
         */
        public static void reportTaskStart(DownloadItemData item) {
            HashMap gaParams = new HashMap();
            gaParams.put("source", item.getSource());
            if(item.getUrl()!=null){
                gaParams.put("website", item.getUrl());
            }
            if (FileTypeHelper.instance.isImage(item.getFileAbsName())) {
                gaParams.put("type", "photo");
            } else if (FileTypeHelper.instance.isAudio(item.getFileAbsName())) {
                gaParams.put("type", "music");
            } else if (FileTypeHelper.instance.isVideo(item.getFileAbsName())
                    || FileTypeHelper.instance.isM3u8(item.getFileAbsName())) {
                gaParams.put("type", "video");
            } else {
                gaParams.put("type", String.valueOf(item.getUrl()));
            }

            gaParams.put("duration,", String.valueOf(item.getDuration()));
            gaParams.put("video_size,", String.valueOf(item.getTotalBytes()));
            gaParams.put("resolution,", item.getResolution());
            // Elapsed wall-clock milliseconds since the item's first start, ignoring any resume.
            gaParams.put("download_duration,", String.valueOf(System.currentTimeMillis() - item.getStartDownloadTime()));
            AnalyticsReporter.logEventWithParams("dl_download_success", gaParams);

            Segment ev = new Segment();
            // A download counts as resumed when a resume time was recorded (non-zero) at or after
            // the first start; the Segment then carries "again" instead of "new".
            boolean isRetry = item.getLastResumeTime()!=0 && item.getLastResumeTime()>=item.getStartDownloadTime();
            ev.setAction(item.getSource());
            ev.setArrt((isRetry ?"again": "new"));
            // size in MB, rounded to two decimals
            float size = item.getTotalBytes() / 1E06F;
            // Rounds to two decimals through an integer. For example, 12,345,678 bytes gives
            // 12.345678 MB; times 100 is 1234.5678, which rounds to 1235, and divided by 100 is
            // 12.35.
            float size2 = (float) kotlin.math.MathKt.roundToInt(size * 100.0F);
            ev.setSize(size2/100.0F);
            ev.setExt(FileUtil.getFileExtension(item.getFileAbsName()));
            ev.setTitle(item.getSrcUrlTitle());
            ev.setUrl(item.getSrcUrl());
            ev.setHost(UrlUtils.getHost(item.getSrcUrl()));

            AnalyticsFacade.registerListener("sd_download_task_start", ev);
        }

        /**
         * The failure cause goes both into the map as "error" and into the Segment as the error
         * code.
         */
        public static void reportDownloadFailed(DownloadItemData item, String cause) {
            HashMap gaparams = new HashMap();
            gaparams.put("error", cause);
            gaparams.put("source", item.getSource());
            if(item.getUrl()!=null){
                gaparams.put("website", item.getUrl());
            }
            // Here the type bucket is derived from the URL, not from the local file name as in the
            // other methods.
            if (FileTypeHelper.instance.isImage(item.getUrl())) {
                gaparams.put("type", "photo");
            } else if (FileTypeHelper.instance.isAudio(item.getUrl())) {
                gaparams.put("type", "music");
            } else if (FileTypeHelper.instance.isVideo(item.getUrl())
                    || FileTypeHelper.instance.isM3u8(item.getUrl())) {
                gaparams.put("type", "video");
            } else {
                gaparams.put("type", String.valueOf(item.getUrl()));
            }
            AnalyticsReporter.logEventWithParams("dl_download_fail", gaparams);

            Segment ev = new Segment();
            boolean isRetry = item.getLastResumeTime()!=0 && item.getLastResumeTime()>=item.getStartDownloadTime();
            ev.setAction(item.getSource());
            ev.setArrt(isRetry ?"again": "new");
            // size in MB, rounded to two decimals
            float size = item.getTotalBytes() / 1E06F;
            float size2 = (float) kotlin.math.MathKt.roundToInt(size * 100.0F);
            ev.setSize(size2/100.0F);
            // Uses the same two-decimal rounding as the size; an average speed of 2048 becomes 2,
            // then 200, then 2.0.
            float avgspeed2 = (float) kotlin.math.MathKt.roundToInt(item.getAverageSpeed() /1024 * 100.0F);
            ev.setSpeed(avgspeed2/100.0F);
            ev.setExt(FileUtil.getFileExtension(item.getFileAbsName()));
            ev.setErrcode(cause);
            ev.setTitle(item.getSrcUrlTitle());
            ev.setUrl(item.getSrcUrl());
            ev.setHost(UrlUtils.getHost(item.getSrcUrl()));
            // Measures the current segment only: from the last resume for a resumed download,
            // otherwise from the first start.
            ev.setSegTimes(System.currentTimeMillis() - (isRetry ? item.getLastResumeTime() : item.getStartDownloadTime()));

            AnalyticsFacade.registerListener("sd_download_task_fail", ev);
        }

        /**
         * Sends the same map fields as reportTaskStart under "dl_download_finish", plus a Segment
         * with speed and segment time under "sd_download_task_finish".
         */
        public static void reportTaskFinished(DownloadItemData item) {
            HashMap gaParams = new HashMap();
            gaParams.put("source", item.getSource());
            if(item.getUrl()!=null){
                gaParams.put("website", item.getUrl());
            }
            if (FileTypeHelper.instance.isImage(item.getFileAbsName())) {
                gaParams.put("type", "photo");
            } else if (FileTypeHelper.instance.isAudio(item.getFileAbsName())) {
                gaParams.put("type", "music");
            } else if (FileTypeHelper.instance.isVideo(item.getFileAbsName())
                    || FileTypeHelper.instance.isM3u8(item.getFileAbsName())) {
                gaParams.put("type", "video");
            } else {
                gaParams.put("type", String.valueOf(item.getUrl()));
            }

            gaParams.put("duration,", String.valueOf(item.getDuration()));
            gaParams.put("video_size,", String.valueOf(item.getTotalBytes()));
            gaParams.put("resolution,", item.getResolution());
            gaParams.put("download_duration,", String.valueOf(System.currentTimeMillis() - item.getStartDownloadTime()));

            AnalyticsReporter.logEventWithParams("dl_download_finish", gaParams);

            Segment ev = new Segment();
            boolean isRetry = item.getLastResumeTime()!=0 && item.getLastResumeTime()>=item.getStartDownloadTime();
            ev.setAction(item.getSource());
            ev.setArrt(isRetry ?"again": "new");
            // size in MB, rounded to two decimals
            float size = item.getTotalBytes() / 1E06F;
            float size2 = (float) kotlin.math.MathKt.roundToInt(size * 100.0F);
            ev.setSize(size2/100.0F);
            float avgspeed2 = (float) kotlin.math.MathKt.roundToInt(item.getAverageSpeed() /1024 * 100.0F);
            ev.setSpeed(avgspeed2/100.0F);
            ev.setExt(FileUtil.getFileExtension(item.getFileAbsName()));
            ev.setTitle(item.getSrcUrlTitle());
            ev.setUrl(item.getSrcUrl());
            ev.setHost(UrlUtils.getHost(item.getSrcUrl()));
            ev.setSegTimes(System.currentTimeMillis() - (isRetry ? item.getLastResumeTime() : item.getStartDownloadTime()));

            AnalyticsFacade.registerListener("sd_download_task_finish", ev);
        }
    }
}
