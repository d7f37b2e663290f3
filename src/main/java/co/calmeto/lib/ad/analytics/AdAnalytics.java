/*
 * Sends ad lifecycle events (load start, load success, load failure, show expected, show success,
 * click, cache expiry) to AnalyticsFacade under fixed event names that start with sd_all_ad_. Each
 * method first checks its string arguments with Intrinsics, so a null argument throws before
 * anything is sent. It then wraps the arguments in a ReportEvent.Segment and passes the segment
 * with the event name to AnalyticsFacade.registerListener. Callers use the shared singleton, which
 * keeps no other state and needs no order of calls.
 */
package co.calmeto.lib.ad.analytics;

import kotlin.jvm.internal.Intrinsics;

import com.syrenor.process.AnalyticsFacade;
import com.common.unit.report.ReportPayload.ReportEvent;

public final class AdAnalytics {
    /**
     * Both public fields point at the same single object, so either name can be used.
     */
    public static final AdAnalytics instance = new AdAnalytics();
    public static final AdAnalytics INSTANCE = instance;

    /**
     * Hiển thị quảng cáo thành công
     */
    public void logShowSuccess(String action, String arrt) {
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(arrt, "arrt");
        AnalyticsFacade.registerListener("sd_all_ad_show_succ", new ReportEvent.Segment(action, arrt));
    }

    /**
     * Click
     */
    public void logClick(String action, String arrt) {
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(arrt, "arrt");
        AnalyticsFacade.registerListener("sd_all_ad_click", new ReportEvent.Segment(action, arrt));
    }

    /**
     * Bắt đầu load ad
     */
    public void logLoad(String action, String arrt, String ext) {
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(arrt, "arrt");
        Intrinsics.checkNotNullParameter(ext, "ext");
        AnalyticsFacade.registerListener("sd_all_ad_load", new ReportEvent.Segment(action, arrt, ext));
    }

    /**
     * Load ad thành công
     */
    public void logLoadSuccess(String action, String arrt, String ext, long time) {
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(arrt, "arrt");
        Intrinsics.checkNotNullParameter(ext, "ext");
        // Load success and load failure build the segment through SegmentBuilder, so they can
        // carry a time or a title as well as action, arrt and ext.
        AnalyticsFacade.registerListener("sd_all_ad_load_succ",
                new ReportEvent.Segment.SegmentBuilder()
                        .withAction(action)
                        .withArrt(arrt)
                        .withExt(ext)
                        .withSegTimes(time)
                        .build());
    }

    /**
     * Load ad thất bại
     */
    public void logLoadFail(String action, String arrt, String ext, String title) {
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(arrt, "arrt");
        Intrinsics.checkNotNullParameter(ext, "ext");
        Intrinsics.checkNotNullParameter(title, "title");
        // Same builder path as load success, with the failure title in place of the elapsed time.
        AnalyticsFacade.registerListener("sd_all_ad_load_fail",
                new ReportEvent.Segment.SegmentBuilder()
                        .withAction(action)
                        .withArrt(arrt)
                        .withExt(ext)
                        .withTitle(title)
                        .build());
    }

    /**
     * Muốn show quảng cáo
     */
    public void logShowExpected(String action) {
        Intrinsics.checkNotNullParameter(action, "action");
        AnalyticsFacade.registerListener("sd_all_ad_show_expected", new ReportEvent.Segment(action));
    }

    /**
     * Cache hết hạn
     */
    public void logCacheExpired(String action, String arrt, String ext) {
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(arrt, "arrt");
        Intrinsics.checkNotNullParameter(ext, "ext");
        AnalyticsFacade.registerListener("sd_all_ad_cache_expired", new ReportEvent.Segment(action, arrt, ext));
    }

    /**
     * Private, so outside code uses instance or INSTANCE instead of creating its own.
     */
    private AdAnalytics() {
    }
}
