/*
 * Implements the analytics delegate by building string maps of event attributes and sending them
 * to AnalyticsReporter. The logEvent* overloads chain down to logEventMap, which always reports
 * with the Application context whatever context the caller passed. The session hooks (logEvent,
 * onResume, onPause) do nothing. flush links WebView statistics events into the same path.
 * setUserId and registerListener instead upload a report segment through ServerApi, and ignore the
 * result.
 */
package com.syrenor.process;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.syrenor.spn.home.HomeRoot;
import com.common.unit.AnalyticsReporter;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.report.ReportPayload;
import com.calmeto.main.request.ServerApi;
import com.tx.webkit.extension.WebViewStaticsExtension;

import java.util.HashMap;
import java.util.Map;

public class DottingUtil implements AnalyticsFacade.AnalyticsDelegate {
    private static String TAG = DottingUtil.class.getSimpleName();

    public DottingUtil() {
    }

    @Override
    public void logEvent(Context context, String key) {
    }

    @Override
    public void logEventData(String key, String action, String attr, String ext) {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", action);
        if (!TextUtils.isEmpty(attr)) {
            // The key is spelled "arrt" here and in logEventExtended; reports use this exact key.
            map.put("arrt", attr);
        }
        if (!TextUtils.isEmpty(ext)) {
            map.put("ext", ext);
        }
        logEventMap(AppContextHolder.getAppContext(), key, map);
    }

    @Override
    public void logEventContext(Context context, String eventId, String action, String attr) {
        logEventFull(context, eventId, action, attr, null);
    }

    @Override
    public void logEventFull(Context context, String eventId, String action, String attr, String ext) {
        logEventExtended(context, eventId,action,attr,ext,null);
    }

    @Override
    public void logEventExtended(Context context, String eventId, String action, String attr, String ext, String extraUse) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("action", action);
        // The context is replaced by the Activity that findActivity resolves from it, so page
        // names come from that Activity even when a wrapper was passed in.
        Activity act = BrowserNavigator.INSTANCE.findActivity(context);
        if (act != null) {
            context = act;
        }
        // curpage is the Activity's simple class name only when attr is empty; otherwise attr is
        // used as given.
        if (TextUtils.isEmpty(attr) && context instanceof Activity) {
            hashMap.put("curpage", context.getClass().getSimpleName());
        } else {
            hashMap.put("curpage", attr);
        }

        if (context instanceof Activity) {
            // The previous page is looked up by this activity's hashCode in the name map
            // AppContextHolder holds, then passed through resolvePageName.
            String prePage = resolvePageName(AppContextHolder.getActivityName(context.hashCode()));
            if (!TextUtils.isEmpty(prePage)) {
                hashMap.put("prepage", prePage);
            }
        }
        if (!TextUtils.isEmpty(ext)) {
            // The caller's ext goes under "arrt" and extraUse under "ext", so the keys are shifted
            // by one against the parameter names.
            hashMap.put("arrt", ext);
        }
        if (!TextUtils.isEmpty(extraUse)) {
            // eventId is dereferenced here, so a null eventId with a non-empty extraUse throws.
            // For "sdj_download" only the first colon is removed, e.g. "a:b:c" becomes "ab:c".
            if (eventId.equals("sdj_download")) {
                hashMap.put("ext", extraUse.replaceFirst(":", ""));
            } else {
                hashMap.put("ext", extraUse);
            }
        }
        logEventMap(AppContextHolder.getAppContext(), eventId, hashMap);
    }

    @Override
    public void logEventMap(Context context, String eventId, Map<String, String> map) {
        Map<String, String> properties = map;
        // A null map is replaced with an empty one, so the reporter never receives null.
        if (map == null) {
            properties = new HashMap<>();
        }
        AnalyticsReporter.logEventWithParams(eventId, properties);
    }

    public String resolvePageName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        try {
            // Shows up as "homepage" only when the name is MainActivity and its home root is in
            // home-tab mode. Any exception, such as no MainActivity being set yet, falls through
            // to the raw name.
            if (name.equals(MainActivity.class.getSimpleName())) {
                if (AppContextHolder.getMainActivity().getHomeRoot().getPageMode() == HomeRoot.PageMode.HomeTabMode.INSTANCE) {
                    return "homepage";
                }
            }

        } catch (Exception e) {
        }
        return name;
    }

    private void sendEvent(String eventName, HashMap hashMap) {
        logEventMap(AppContextHolder.getAppContext(), eventName, hashMap);
    }

    @Override
    public void onResume(Context context) {
    }

    @Override
    public void onPause(Context context) {
    }

    @Override
    public void flush() {
        // Each call installs a new listener that routes WebView statistics events through
        // sendEvent, and from there to logEventMap.
        WebViewStaticsExtension.setDottingListener((eventName, params) -> sendEvent(eventName, params));

    }

    @Override
    public void setUserId(String userId) {
        try {
            // Sends an empty segment; userId is the only data in this report.
            ReportPayload.ReportEvent.Segment p = new ReportPayload.ReportEvent.Segment();
            postReport(userId, p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void registerListener(String source, ReportPayload.ReportEvent.Segment p) {
        try {
            postReport(source, p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void postReport(String userId, ReportPayload.ReportEvent.Segment p) {
        // Both callbacks are empty, so upload failures are neither retried nor reported.
        ServerApi.uploadLog(userId, p, new DefaultRequestCallback() {
            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onResponse(String response) {
            }
        });
    }
}
