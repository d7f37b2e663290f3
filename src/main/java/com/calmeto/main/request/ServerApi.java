/*
 * Builds OkHttp requests for the app's backend and enqueues them asynchronously, so each result
 * reaches the caller's DefaultRequestCallback rather than being returned. Most endpoints are POST
 * forms to a base URL read from Prefs under "v2mate_debug_server_key", with a fixed default when
 * no value is stored. They start from createCommonFormBuilder, which adds device, app and user
 * identity plus a fresh nonce, timestamp and RequestSigner signature. Two shared clients differ
 * only in connect timeout, and each call picks one. The plain GET helpers take complete URLs from
 * the caller and add no common fields.
 */
package com.calmeto.main.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.common.unit.DebugConfig;
import com.common.unit.AppHelper;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.report.ReportPayload;
import com.common.unit.ui.Logger;
import com.common.unit.ui.TimeUtil;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.util2.DeviceInfoUtil;
import com.calmeto.main.util2.DeviceUtil;
import com.calmeto.main.util2.GzipUtil;
import com.calmeto.main.util2.LocaleUtil;
import com.calmeto.main.util2.SpeedLogStore;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.Prefs;
import us.zaltemex.common.cache.UidProvider;

public class ServerApi {

    /**
     * Returns the client built once by the holder class; the holder is initialized on first use,
     * so every request through this getter shares one client with a 20-second connect timeout.
     */
    private static OkHttpClient getLongTimeoutClient() {
        return LongTimeoutClient.client;
    }

    /**
     * Shares one client with a 3-second connect timeout, used for the key lookups and short GETs,
     * so these fail faster than the other calls when the host cannot be reached.
     */
    private static OkHttpClient getShortTimeoutClient() {
        return ShortTimeoutClient.client;
    }

    /**
     * Sends only the common signed fields; the server's answer goes to callback.
     */
    public static void fetchRegion(DefaultRequestCallback callback) {
        FormBody.Builder builder = createCommonFormBuilder();
        FormBody body = builder.build();
        String baseUrl = Prefs.getString("v2mate_debug_server_key",
                "https://api.service.example/");
        String url = baseUrl + "cms/app/region";
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();
        getLongTimeoutClient().newCall(request).enqueue(callback);
    }

    /**
     * Any failure, including a missing package, is printed and turned into "", so callers such as
     * buildCommonParams then send an empty appver instead of throwing.
     */
    public static String getVersion(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }


    public static void checkUpgrade(String sourceUrl,
                                    String userAgent,
                                    DefaultRequestCallback callback) {
        // In debug mode the method returns before anything is enqueued, so callback is never
        // called and callers must not wait on it.
        if (AppHelper.isDebugMode()) {
            return;
        }
        String baseUrl = Prefs.getString("v2mate_debug_server_key",
                "https://api.service.example/");
        String url = baseUrl + "cms/app/upgrade";
        FormBody.Builder builder = createCommonFormBuilder();
        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        getLongTimeoutClient().newCall(request).enqueue(callback);
    }

    public static void fetchAllSiteKeys(DefaultRequestCallback callback) {
        String baseUrl = Prefs.getString("v2mate_debug_server_key",
                "https://api.service.example/");
        String url = baseUrl + "cms/key/mget";
        FormBody.Builder builder = createCommonFormBuilder();

        // The three key names are joined with commas into one key_list value, so a single
        // cms/key/mget request asks for all three.
        StringBuffer buffer = new StringBuffer();
        buffer.append("dl_all_sites")
                .append(",")
                .append("dl_all_sites_type")
                .append(",")
                .append("dl_whatsapp_switch");
        builder.add("key_list", buffer.toString());
        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        getShortTimeoutClient().newCall(request).enqueue(callback);
    }

    /**
     * Sends a bare GET with no common fields or signature, on the short-timeout client; fetchUrl2
     * and fetchUrl3 build the same request.
     */
    public static void fetchUrl(String url, DefaultRequestCallback callback) {
        Request request = new Request.Builder()
                .url(url).get().build();
        getShortTimeoutClient().newCall(request).enqueue(callback);
    }

    public static void fetchAppSettings(DefaultRequestCallback callback) {
        String baseUrl = Prefs.getString("v2mate_debug_server_key",
                "https://api.service.example/");
        String url = baseUrl + "cms/key/mget";
        FormBody.Builder builder = createCommonFormBuilder();
        // Asks cms/key/mget for the single key "dl_appsetting", using the same request shape as
        // fetchAllSiteKeys.
        builder.add("key_list", new StringBuffer()
                .append("dl_appsetting")
                .toString());
        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        getShortTimeoutClient().newCall(request).enqueue(callback);
    }

    public static void fetchUrl2(String url, DefaultRequestCallback callback) {
        Request request = new Request.Builder()
                .url(url).get().build();
        getShortTimeoutClient().newCall(request).enqueue(callback);
    }

    public static void fetchAdConfig(DefaultRequestCallback callback) {
        String baseUrl = Prefs.getString("v2mate_debug_server_key",
                "https://api.service.example/");
        String url = baseUrl + "cms/key/mget";
        FormBody.Builder builder = createCommonFormBuilder();
        // Asks for the single key "dl_adconf_gp"; downloadAdConfigFile then fetches each file URL
        // separately.
        builder.add("key_list", new StringBuffer()
                .append("dl_adconf_gp")
                .toString());
        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        getShortTimeoutClient().newCall(request).enqueue(callback);
    }

    /**
     * Plain GET of the rules file URL that the app settings hand out.
     */
    public static void downloadAdBlockRules(String url, DefaultRequestCallback callback) {
        Request request = new Request.Builder()
                .url(url).get().build();
        // Uses the long-timeout client, unlike the other bare GET helpers, which use the short
        // one.
        getLongTimeoutClient().newCall(request).enqueue(callback);
    }

    /**
     * Plain GET of one ad-config file URL from the "dl_adconf_gp" list.
     */
    public static void downloadAdConfigFile(String url, DefaultRequestCallback callback) {
        Request request = new Request.Builder()
                .url(url).get().build();
        getLongTimeoutClient().newCall(request).enqueue(callback);
    }

    public static void fetchUrl3(String url, DefaultRequestCallback callback) {
        Request request = new Request.Builder()
                .url(url).get().build();
        getShortTimeoutClient().newCall(request).enqueue(callback);
    }

    public static void fetchKeyList(String keyList,
                                    DefaultRequestCallback callback) {
        String baseUrl = Prefs.getString("v2mate_debug_server_key",
                "https://api.service.example/");
        String url = baseUrl + "cms/key/mget";
        FormBody.Builder builder = createCommonFormBuilder();
        // A null or empty keyList leaves key_list out of the form entirely rather than sending an
        // empty value.
        if (!TextUtils.isEmpty(keyList)) {
            builder.add("key_list", new StringBuffer()
                    .append(keyList).toString());
        }
        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        getShortTimeoutClient().newCall(request).enqueue(callback);
    }

    public static void fetchHotkeyList(String type, DefaultRequestCallback callback) {

        FormBody.Builder builder = createCommonFormBuilder();
        // A null or empty type omits the field; the one value "adultcatetag" is replaced by
        // "adultcatetag_b" before sending, and any other value is sent unchanged.
        if (!TextUtils.isEmpty(type)) {
            if ("adultcatetag".equals(type)) {
                type = "adultcatetag_b";
            }
            builder.add("type", type);
        }
        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(Prefs.getString("v2mate_debug_server_key",
                        "https://api.service.example/") + "v1/hotkey/listtype")
                .post(body)
                .build();

        getLongTimeoutClient().newCall(request).enqueue(callback);
    }

    /**
     * 注册用户
     */
    public static void registerUser(String mail, DefaultRequestCallback callback) {
        // The password comes from SpeedLogStore rather than the caller; null is sent as an empty
        // string so the field is always present.
        String password = SpeedLogStore.getPassword();
        FormBody.Builder builder = createCommonFormBuilder();
        builder.add("email", mail);
        builder.add("password", password == null ? "" : password);
        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(Prefs.getString("v2mate_debug_server_key",
                        "https://api.service.example/") + "user/auth/reg")
                .post(body)
                .build();
        getLongTimeoutClient().newCall(request).enqueue(callback);
    }

    public static void registerUser(String mail,
                                    String password,
                                    DefaultRequestCallback callback) {
        FormBody.Builder builder = createCommonFormBuilder();
        builder.add("email", mail);
        // Same request as the one-argument overload, but with a caller-supplied password; null
        // again becomes "".
        builder.add("password", password == null ? "" : password);

        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(Prefs.getString("v2mate_debug_server_key",
                        "https://api.service.example/") + "user/auth/reg")
                .post(body)
                .build();
        getLongTimeoutClient().newCall(request).enqueue(callback);
    }

    /**
     * 重置密码
     */
    public static void resetPassword(String mail,
                                     DefaultRequestCallback callback) {
        FormBody.Builder builder = createCommonFormBuilder();
        builder.add("email", mail);
        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(Prefs.getString("v2mate_debug_server_key",
                        "https://api.service.example/") + "user/auth/findpwd")
                .post(body)
                .build();
        getLongTimeoutClient().newCall(request).enqueue(callback);
    }


    /**
     * 获取VPN信息
     */
    public static void getVpnInfo(DefaultRequestCallback callback) {
        FormBody.Builder builder = createCommonFormBuilder();
        FormBody body = builder.build();
        String url = Prefs.getString("v2mate_debug_server_key",
                "https://api.service.example/") + "vpn/info/get";
        // Logs the resolved URL through DebugConfig before the request is built.
        DebugConfig.log("201215r-BaseHttp-getVpnInfo-url->" + url);
        // nullSafe hands the builder back unchanged, so the request is the same as building it
        // directly.
        Request request = nullSafe(new Request.Builder()
                .post(body)
                .url(url))
                .build();
        getLongTimeoutClient().newCall(request).enqueue(callback);
    }

    public static void requestVpnInfo(DefaultRequestCallback callback) {
        getVpnInfo(callback);
    }

    /**
     * 获取音乐列表数据
     */
    public static void listMusic(String id, String nextPageToken, String size,
                                 DefaultRequestCallback callback) {
        // Each optional field is added only when non-empty, so the server sees an absent field
        // instead of an empty one.
        FormBody.Builder builder = createCommonFormBuilder();
        if (!TextUtils.isEmpty(nextPageToken)) {
            builder.add("next_page_token", nextPageToken);
        }

        if (!TextUtils.isEmpty(id)) {
            builder.add("id", id);
        }

        if (!TextUtils.isEmpty(size)) {
            builder.add("size", size);
        }
        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(Prefs.getString("v2mate_debug_server_key",
                        "https://api.service.example/") + "v1/music/list")
                .post(body)
                .build();
        getLongTimeoutClient().newCall(request).enqueue(callback);
    }

    /**
     * 获取音乐列表详勤信息
     */
    public static void getMusicInfo(String id, DefaultRequestCallback callback) {
        FormBody.Builder builder = createCommonFormBuilder();
        if (!TextUtils.isEmpty(id)) {
            builder.add("id", id);
        }
        FormBody body = builder.build();
        Request request = new Request.Builder()
                .url(Prefs.getString("v2mate_debug_server_key",
                        "https://api.service.example/") + "v1/music/listInfo")
                .post(body)
                .build();
        getLongTimeoutClient().newCall(request).enqueue(callback);
    }


    /**
     * Every call builds a new map, so each request gets its own nonce, timestamp and signature;
     * fields a caller adds to the returned builder come after signing and are not covered by
     * "sign".
     */
    public static FormBody.Builder createCommonFormBuilder() {
        Map<String, String> data = buildCommonParams();
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    /**
     * Produces "?k1=v1&k2=v2..." from a new common map; HashMap iteration order sets the pair
     * order, and values are appended without URL encoding.
     */
    public static String buildQueryString() {
        StringBuffer stringBuffer = new StringBuffer();
        Map<String, String> data = buildCommonParams();
        FormBody.Builder builder = new FormBody.Builder();
        int index = 0;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (index == 0) {
                stringBuffer.append("?");
            } else {
                stringBuffer.append("&");
            }
            index++;
            stringBuffer.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue());
        }
        return stringBuffer.toString();
    }

    /**
     * The "v2mate_debug_server_feedbak" flag chooses the test page when true and the production
     * page otherwise, and query values are appended without URL encoding.
     */
    public static String buildFeedbackUrl() {
        String domainName;
        if (!Prefs.getBoolean("v2mate_debug_server_feedbak", false)) {
            domainName = "https://resv2.service.example/apph5/feedback_jp.html";
        } else {
            domainName = "http://testresv2.devsite.example/feedback.html#/";
        }
        String url = "";
        url += domainName;
        url += "?ver=" + ServerApi.getVersion(DvbApplication.getContext());
        url += "&systemVer=" + Build.VERSION.RELEASE;
        url += "&deviceType=" + DeviceUtil.getDeviceModel();
        url += "&channel=" + DeviceInfoUtil.getChannel(DvbApplication.getContext(), false);
        url += "&mid=" + UidProvider.getUid(BaseApplication.getInstance());
        url += "&app_name=" + DvbApplication.getContext().getPackageName();
        return url;
    }

    /**
     * Collects the fields sent with every signed request. Only the fields put before "sign" feed
     * the signature, with the user id as secret; lang, timezone and app_name are added afterwards
     * and are not signed.
     */
    private static Map<String, String> buildCommonParams() {
        String language = LocaleUtil.getLanguageCode(DvbApplication.getContext());
        Map<String, String> data = new HashMap<>();
        String uid = UidProvider.getUid(BaseApplication.getInstance());
        data.put("device", "1");
        data.put("appver", ServerApi.getVersion(DvbApplication.getContext()));
        data.put("format", "JSON");
        data.put("sign_method", "SHA256");
        data.put("sign_version", "1.0.0");
        // The nonce is the current millisecond count followed directly by a random int in 0..9999
        // with no padding; a count of 1000 and a random 42 give "100042".
        data.put("signnonce", "" + System.currentTimeMillis()
                + ((int) (Math.random() * 10000)));
        data.put("timestamp", TimeUtil.currentTimestamp());
        data.put("version", "20201105");
        data.put("mid", uid);
        data.put("channel", DeviceInfoUtil.getChannel(DvbApplication.getContext(), false));
        // The uid serves both as the "mid" field and as the signing secret, so the server needs
        // the same uid to check the signature.
        String sign = RequestSigner.sign(data, uid);
        data.put("sign", sign);
        data.put("lang", language);
        data.put("timezone", TimeZone.getDefault().getID());
        data.put("app_name", DvbApplication.getContext().getPackageName());
        Logger.d("mtest", "appver :" + ServerApi.getVersion(DvbApplication.getContext()));
        return data;
    }

    /**
     * The host comes from the "v2mate_debug_server_feedbak" flag, choosing a fixed test or
     * production URL, and not from the stored debug server key used by the other endpoints.
     */
    public static void checkVerificationCode(DefaultRequestCallback callback, String code) {
        FormBody.Builder builder = ServerApi.createCommonFormBuilder();
        builder.add("code", code);
        FormBody body = builder.build();
        String url = Prefs.getBoolean("v2mate_debug_server_feedbak",
                false) ? "http://qa1.test.devsite.example/v1/dp/check" : "https://api.service.example/v1/dp/check";
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();
        getLongTimeoutClient().newCall(request).enqueue(callback);
    }

    /**
     * 搜索关键词提示
     */
    public static void searchSuggest(String q, DefaultRequestCallback callback) {
        FormBody.Builder builder = createCommonFormBuilder();
        builder.add("wd", q);
        FormBody body = builder.build();
        String baseUrl =
                Prefs.getString("v2mate_debug_server_key",
                        "https://api.service.example/");
        String url = baseUrl + "v1/s/ob/sug";
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();
        getLongTimeoutClient().newCall(request).enqueue(callback);
    }


    /**
     * 自定义log日志上报
     */
    public static void uploadLog(String url,
                                 ReportPayload.ReportEvent.Segment segment,
                                 DefaultRequestCallback callback) {
        // A null content means building or compressing the payload failed; the method then returns
        // without enqueuing, so callback is never called.
        String content = buildLogContent(url, segment);
        if (content == null) {
            return;
        }
        // The null media type sends the body with no Content-Type header; the compressed content
        // is placed directly after "content=".
        RequestBody body = RequestBody.create(null,
                "p=cssdk&content=" + content);
        // The stored debug server, when set, takes the log upload too.
        String upload_url = Prefs.getString("v2mate_debug_server_key",
                "https://dd.service.example/") + "qs/plog.php";
        Request request = new Request.Builder()
                .post(body)
                .url(upload_url)
                .build();
        getLongTimeoutClient().newCall(request).enqueue(callback);
    }

    /**
     * Wraps url as the payload key, adds segment only when it is non-null, serializes with Gson
     * and compresses with GzipUtil; any exception is printed and reported as null.
     */
    public static String buildLogContent(String url,
                                         ReportPayload.ReportEvent.Segment segment) {
        try {
            ReportPayload payload = new ReportPayload();
            payload.setKey(url);
            if (segment != null) {
                payload.addSegment(segment);
            }
            Gson gson = new Gson();
            return GzipUtil.gzipCompress(gson.toJson(payload));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns its argument unchanged; a null builder yields null.
     */
    public static Request.Builder nullSafe(Request.Builder builder) {
        if (builder == null) {
            return null;
        }

        return builder;
    }

    /**
     * Holder class, so the client is built when getLongTimeoutClient first touches it: 20-second
     * connect and 30-second read timeouts.
     */
    private static class LongTimeoutClient {
        private static OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Built on first use by getShortTimeoutClient: 3-second connect timeout, with the same
     * 30-second read timeout as the long client.
     */
    private static class ShortTimeoutClient {
        private static OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

}
