/*
 * Fetches remote feature switches once per reset and stores them as preferences that the rest of
 * the app reads. fetchConfig first writes local default flags, with several turned off on China
 * SIM devices, and then requests the server config. The callback passes the "data" object through
 * a chain of apply methods, each reading one section; the version/channel switches can only turn
 * flags off. Every outcome (empty response, non-zero code, parse error or network error) ends in
 * finishLoading, which posts a UI event, and in initGridSiteDefaults, which makes sure a favorites
 * file exists and resyncs it into the database.
 */
package com.calmeto.main;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrenor.common.file.FileStorage;
import com.syrenor.process.AnalyticsFacade;
import com.syrenor.spn.event.AppPreferences;
import com.syrenor.spn.home.gridsite.GridSiteManager;
import com.syrenor.dao.DaoProvider;
import com.syrenor.dao.gen.DaoSession;
import com.common.unit.AnalyticsReporter;
import com.common.unit.google.GoogleControlHolder;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.ui.EventHelper;
import com.common.unit.ui.ResUtils;
import com.calmeto.main.request.ServerApi;
import com.calmeto.main.search.suggest.SearchDataCache;
import com.calmeto.main.start.DvbApplication;
import com.calmeto.main.util2.DeviceInfoUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.zaltemex.common.a.BaseApplication;
import us.zaltemex.common.cache.DebugLog;
import us.zaltemex.common.cache.DeviceInfo;
import us.zaltemex.common.cache.Prefs;

public class OnlineConfigManager {
    /**
     * Created eagerly when the class loads, so the constructor has already set initialized and the
     * first fetchConfig call goes ahead.
     */
    private final static OnlineConfigManager instance = new OnlineConfigManager();
    /**
     * Gate for fetchConfig: true means a fetch may start. It is cleared before any work is done,
     * so later calls return at once even if the earlier fetch failed; only the constructor or
     * reset() sets it back.
     */
    private boolean initialized;

    private OnlineConfigManager() {
        init();
    }

    public static OnlineConfigManager getInstance() {
        return instance;
    }

    private void init() {
        initialized = true;
    }

    /**
     * Re-arms fetchConfig so the next call requests the config again; it does not cancel a request
     * already in flight.
     */
    public void reset() {
        init();
    }

    // Runs only once until reset() is called again
    public void fetchConfig() {
        if (!initialized) {
            return;
        }
        // Cleared before the request rather than on success, so a second call made while the first
        // request is pending does not start another one.
        initialized = false;

        // Runs before the request so the grid-site favorites are available from the bundled asset
        // before any server data arrives.
        initGridSiteDefaults();

        // Defaults written before the request. The server-driven apply methods below can only turn
        // the tt, vpn, se content and download-button flags off, so these values stand when no
        // server rule matches. Nothing in this class sets the YTB flag back to true.
        Prefs.putBoolean("MMKV_KEY_NEED_GOOGLE_SHOW_MAIN_YTB_VIDEO", false);
        Prefs.putBoolean("mmkv_key_need_show_tt", true);

        // On a China SIM, download, se content, se cloud and vpn all start off, and no server
        // response in this class can turn them back on.
        boolean inChina = DeviceInfo.isChinaSim(DvbApplication.getContext());
        if (inChina) {
            Prefs.putBoolean("mmkv_key_need_show_download_button", false);
            Prefs.putBoolean("mmkv_key_need_show_ses_content", false);
            Prefs.putBoolean("mmkv_key_need_show_ses_content_cloud", false);
            Prefs.putBoolean("mmkv_key_need_show_vpn", false);
        } else {
            Prefs.putBoolean("mmkv_key_need_show_download_button", true);
            Prefs.putBoolean("mmkv_key_need_show_ses_content", true);
            Prefs.putBoolean("mmkv_key_need_show_ses_content_cloud", true);
            Prefs.putBoolean("mmkv_key_need_show_vpn", true);
        }


        SearchDataCache.getInstance().loadSuggestKeys();

        ServerApi.fetchAllSiteKeys(new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                DebugLog.debug("dev-online-config", "onResponse1: " + response);

                // Read anew for each response and matched by substring against each switch's
                // version and channel strings in the apply methods.
                String vCode = ServerApi.getVersion(DvbApplication.getContext());
                String cid = DeviceInfoUtil.getChannel(DvbApplication.getContext(),false);
                DebugLog.debug("dev-online-config", "onResponse2: vCode=" + vCode + "cid=" + cid);

                // Only applyAppSwitch assigns this; when it is true the broadcast below also asks
                // listeners to refresh the tab.
                boolean notifyDownloadSwitch = false;

                //解析json
                if (response == null || response.isEmpty()) {
                    // This path returns before the try block, so it calls finishLoading and
                    // initGridSiteDefaults itself instead of relying on the finally.
                    finishLoading();
                    reportFailure("response is empty");
                    initGridSiteDefaults();
                    return;
                }

                try {
                    JSONObject paramJson = new JSONObject(response);
                    // getInt throws JSONException when "code" is missing or not numeric; that
                    // lands in the catch below, and the finally still finishes loading.
                    int code = paramJson.getInt("code");
                    if (code == 0) {
                        // optJSONObject yields null when "data" is absent or not an object. Every
                        // apply method checks for null and then leaves its preferences unchanged.
                        JSONObject jsonObject = paramJson.optJSONObject("data");

                        // Each apply method handles its own errors, so a malformed section only
                        // reports a failure and the sections after it are still applied. The
                        // switch methods run before finishLoading, which depends on the se flags
                        // they may clear.
                        applyTtSwitch(vCode, cid, jsonObject);
                        applyVpnSwitch(vCode, cid, jsonObject);
                        applySeSwitch(vCode, cid, jsonObject);
                        applyRateUsConfig(jsonObject);
                        applyInviteConfig(jsonObject);
                        applyActivityConfig(jsonObject);
                        applyAllSitesConfig(jsonObject);
                        applyWhatsappSwitch(jsonObject);
                        notifyDownloadSwitch = applyAppSwitch(vCode, cid, false, jsonObject);
                    } else {
                        reportFailure("code != 0");
                        initGridSiteDefaults();
                    }

                    if (notifyDownloadSwitch) {
                        sendSwitchNotify(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    reportFailure("JSONException for all");
                    DebugLog.debug("dev-online-config", "JSONException: " + e);
                } finally {
                    // Runs for success, non-zero code and parse errors alike. On the code == 0
                    // path applyAllSitesConfig has already run initGridSiteDefaults, so the
                    // favorites are synced once more here.
                    finishLoading();
                    initGridSiteDefaults();
                }
            }

            @Override
            public void onError(int code, String msg) {
                // Network failure leaves the pre-request defaults in place and still finishes
                // loading and syncs the favorites, the same as a bad response.
                finishLoading();
                reportFailure(msg);
                initGridSiteDefaults();
                DebugLog.debug("dev-online-config", "onFailure: " + msg + "@" + code);
            }
        });
    }

    /**
     * Does nothing unless "dl_all_sites" is present. The type list goes to preferences, and the
     * sites list is written to grid_site_favorite.json only when the type list is present too. If
     * either "list" is not an array, optJSONArray returns null and toString throws a
     * NullPointerException; the broad catch turns that into a failure report. The finally resyncs
     * the grid sites whether or not anything was written.
     */
    private void applyAllSitesConfig(final JSONObject jsonObject) {
        try {
            if (jsonObject != null && !jsonObject.isNull("dl_all_sites")) {
                final JSONObject typeJson = jsonObject.optJSONObject("dl_all_sites_type");
                final JSONObject sitesJson = jsonObject.optJSONObject("dl_all_sites");
                if (typeJson != null && !typeJson.isNull("list")) {
                    JSONArray typeListArray = typeJson.optJSONArray("list");
                    DebugLog.debug("dev-online-config", "dealAllSitesConfig(type): " + typeListArray.toString());
                    Prefs.putString("mmkv_key_all_site_type_config", typeListArray.toString());

                    if (sitesJson != null && !sitesJson.isNull("list")) {
                        JSONArray allSitesListArray = sitesJson.optJSONArray("list");
                        DebugLog.debug("dev-online-config", "dealAllSitesConfig: " + allSitesListArray.toString());
                        // The boolean result of writeFile is only logged, so a failed write is not
                        // reported as a failure.
                        boolean res_afc = FileStorage.writeFile(BaseApplication.getContext(), "grid_site_favorite.json", allSitesListArray.toString());
                        DebugLog.debug("dev-online-config", "dealAllSitesConfig: write?" + res_afc);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure("JSONException for dl_all_sites");
        } finally {
            initGridSiteDefaults();
        }
    }

    /**
     * The bundled asset is copied only when no favorites file exists yet, so an existing file is
     * kept. The default-loaded flag is then cleared and the favorites sync rerun against the
     * current database session. fetchConfig paths can call this up to four times per fetch, so it
     * has to stay repeatable.
     */
    private void initGridSiteDefaults() {
        if (!(new File(GridSiteManager.instance.getFavoriteFilePath()).exists())) {
            ResUtils.copyAssetToFile(BaseApplication.getContext(), "gridsite/grid_site_favorite2.json", GridSiteManager.instance.getFavoriteFilePath());
            DebugLog.debug("dev-online-config", "dealAllSitesConfig: write!");
        }

        AppPreferences.INSTANCE.setGridSiteDefaultLoaded(false);
        DaoSession dbSession = DaoProvider.instance.getSession();
        // The syncFavorites result is linked into the favorite list flow and run with a null
        // listener, so neither completion nor errors are observed here.
        GridSiteManager.instance.getFavoriteListFlow().link(GridSiteManager.instance.syncFavorites(dbSession, true)).runWithoutListener(null);
        DebugLog.debug("dev-online-config", "setGridSiteDefaultLoaded: false");
    }

    /**
     * Only the first element of "list" is used. Both keys get null when "list" is missing, or when
     * that element lacks "domain" or "thumb", so a partial entry clears both. If
     * "dl_switch_activity" is absent, the stored values are kept.
     */
    private void applyActivityConfig(final JSONObject jsonObject) {
        try {
            // 活动邀请码开关控制
            if (jsonObject != null && !jsonObject.isNull("dl_switch_activity")) {
                final JSONObject jObject = jsonObject.optJSONObject("dl_switch_activity");
                if (jObject != null && !jObject.isNull("list")) {
                    JSONArray jArray = jObject.getJSONArray("list");
                    // For an empty array, get(0) throws JSONException; a non-object element throws
                    // ClassCastException at the cast. Both are caught and reported, and the
                    // preferences stay untouched.
                    if (jArray != null && jArray.get(0) != null) {
                        JSONObject obj = (JSONObject) jArray.get(0);
                        String domain = null;
                        String thumb = null;
                        if (obj != null && !obj.isNull("domain") && !obj.isNull("thumb")) {
                            domain = obj.optString("domain");
                            thumb = obj.optString("thumb");
                        }
                        Prefs.putString("mmkv_key_invitation_code_config_html", domain);
                        Prefs.putString("mmkv_key_invitation_code_config_img", thumb);
                    } else {
                        Prefs.putString("mmkv_key_invitation_code_config_html", null);
                        Prefs.putString("mmkv_key_invitation_code_config_img", null);
                    }
                } else {
                    Prefs.putString("mmkv_key_invitation_code_config_html", null);
                    Prefs.putString("mmkv_key_invitation_code_config_img", null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure("JSONException for dl_switch_activity");
        }
    }

    /**
     * Writes only when "dl_invite" is present. optBoolean gives false for values that are neither
     * a boolean nor the strings true or false.
     */
    private void applyInviteConfig(final JSONObject jsonObject) {
        try {
            // 邀请码开关控制
            if (jsonObject != null && !jsonObject.isNull("dl_switch_invite")) {
                final JSONObject jObject = jsonObject.optJSONObject("dl_switch_invite");
                if (jObject != null && !jObject.isNull("map")) {
                    final JSONObject jMapObject = jObject.optJSONObject("map");
                    if (jMapObject != null && !jMapObject.isNull("dl_invite")) {
                        Prefs.putBoolean("mmkv_key_invitation_code_config", jMapObject.optBoolean("dl_invite"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure("JSONException for dl_switch_invite");
        }
    }

    /**
     * Same pattern as applyInviteConfig: the stored value changes only when "dl_rate_us" is
     * present, and non-boolean values read as false.
     */
    private void applyRateUsConfig(final JSONObject jsonObject) {
        try {
            // 评分开关
            if (jsonObject != null && !jsonObject.isNull("dl_switch_rate")) {
                final JSONObject jObject = jsonObject.optJSONObject("dl_switch_rate");
                if (jObject != null && !jObject.isNull("map")) {
                    final JSONObject jMapObject = jObject.optJSONObject("map");
                    if (jMapObject != null && !jMapObject.isNull("dl_rate_us")) {
                        Prefs.putBoolean("rate_us_show_config", jMapObject.optBoolean("dl_rate_us"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure("JSONException for dl_switch_rate");
        }
    }

    /**
     * Finds the list entry whose version equals vCode and takes its channel string. If no entry
     * matches, channelStr keeps its initial value and switchVersion holds the last entry's
     * version. The final check then uses substring containment on both strings.
     */
    private boolean applyAppSwitch(final String vCode, final String cid, boolean notifyDownloadSwitch, final JSONObject jsonObject) {
        try {
            if (jsonObject != null && !jsonObject.isNull("dl_newappswitchs")) {
                final JSONObject jObject = jsonObject.optJSONObject("dl_newappswitchs");
                if (jObject != null && !jObject.isNull("list")) {
                    JSONArray jArray = jObject.optJSONArray("list");
                    String switchVersion = "";
                    String channelStr = "";
                    if (jArray != null && jArray.length() > 0) {
                        for (int i = 0; i < jArray.length(); i++) {
                            // A list element that is not an object throws ClassCastException here;
                            // the catch below reports it.
                            JSONObject obj = (JSONObject) jArray.get(i);
                            switchVersion = obj.optString("dl_switch_version");
                            if (vCode.equals(switchVersion)) {
                                channelStr = obj.optString("dl_channel");
                                break;
                            }
                        }

                        // Example: vCode "120", list [{version "119"}, {version "120", channel
                        // "gp,store"}] and cid "gp". The loop stops at the second entry, "120"
                        // contains "120" and "gp,store" contains "gp", so the download button is
                        // turned off.
                        if (switchVersion.contains(vCode) && channelStr.contains(cid)) {
                            DebugLog.debug("dev-online-config", "onResponse3:: dl_appswitchs off");
                            Prefs.putBoolean("mmkv_key_need_show_download_button", false);
                            notifyDownloadSwitch = false;
                            // Broadcast with refresh-tab false, so listeners receive the new
                            // download-button value at once.
                            sendSwitchNotify(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure("JSONException for dl_app_switchs");
        }
        return notifyDownloadSwitch;
    }

    /**
     * Same list matching as applyAppSwitch. A match turns off both the se content flag and its
     * cloud flag, so the extra check in finishLoading no longer applies.
     */
    private void applySeSwitch(final String vCode, final String cid, final JSONObject jsonObject) {
        try {
            if (jsonObject != null && !jsonObject.isNull("dl_newseswitchs")) {
                final JSONObject jObject = jsonObject.optJSONObject("dl_newseswitchs");
                if (jObject != null && !jObject.isNull("list")) {
                    JSONArray jArray = jObject.optJSONArray("list");
                    String switchVersion = "";
                    String channelStr = "";
                    if (jArray != null && jArray.length() > 0) {
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject obj = (JSONObject) jArray.get(i);
                            switchVersion = obj.optString("dl_switch_version");
                            if (vCode.equals(switchVersion)) {
                                channelStr = obj.optString("dl_channel");
                                break;
                            }
                        }

                        if (switchVersion.contains(vCode) && channelStr.contains(cid)) {
                            DebugLog.debug("dev-online-config", "onResponse3:: dl_seswitchs off");
                            Prefs.putBoolean("mmkv_key_need_show_ses_content", false);
                            Prefs.putBoolean("mmkv_key_need_show_ses_content_cloud", false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure("JSONException for dl_se_switchs");
        }
    }

    /**
     * Reads the "dl_main_ytb_switchs" section but writes the vpn flag, using the same
     * version/channel matching as applyAppSwitch.
     */
    private void applyVpnSwitch(final String vCode, final String cid, final JSONObject jsonObject) {
        try {
            // ytb 总开关
            if (jsonObject != null && !jsonObject.isNull("dl_main_ytb_switchs")) {
                final JSONObject jObject = jsonObject.optJSONObject("dl_main_ytb_switchs");
                if (jObject != null && !jObject.isNull("list")) {
                    JSONArray jArray = jObject.optJSONArray("list");
                    String switchVersion = "";
                    String channelStr = "";
                    if (jArray != null && jArray.length() > 0) {
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject obj = (JSONObject) jArray.get(i);
                            switchVersion = obj.optString("dl_switch_version");
                            if (vCode.equals(switchVersion)) {
                                channelStr = obj.optString("dl_channel");
                                break;
                            }
                        }

                        if (switchVersion.contains(vCode) && channelStr.contains(cid)) {
                            DebugLog.debug("dev-online-config", "onResponse3::dl_vpnswitchs off");
                            Prefs.putBoolean("mmkv_key_need_show_vpn", false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure("JSONException for dl_vpn_switchs");
        }
    }

    /**
     * A single map rather than a list, with no exact-version loop. For example, a version string
     * "118,119,120" matches vCode "119" by containment. Both keys must be present. On a match the
     * event is posted so listeners can react without waiting for finishLoading.
     */
    private void applyTtSwitch(final String vCode, final String cid, final JSONObject jsonObject) {
        try {
            // tt 开关控制
            if (jsonObject != null && !jsonObject.isNull("dl_switch_tt")) {
                final JSONObject jObject = jsonObject.optJSONObject("dl_switch_tt");
                if (jObject != null && !jObject.isNull("map")) {
                    JSONObject jMapObject = jObject.optJSONObject("map");
                    if (jMapObject != null && !jMapObject.isNull("dl_switch_version") && !jMapObject
                            .isNull("dl_channel")) {
                        String switchVersion = jMapObject.optString("dl_switch_version");
                        String channelStr = jMapObject.optString("dl_channel");
                        if (switchVersion.contains(vCode) && channelStr.contains(cid)) {
                            DebugLog.debug("dev-online-config", "onResponse3:: dl_ttswitchs off");
                            Prefs.putBoolean("mmkv_key_need_show_tt", false);
                            EventHelper.post(new GoogleControlHolder.Placeholder());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportFailure("JSONException for dl_tt_switchs");
        }
    }

    /**
     * If the cloud se flag survived the switches and the separate "_switch" preference is true
     * (default false), the se content flag is still turned off. The event is posted on every path,
     * success or failure.
     */
    private void finishLoading() {
        if (Prefs.getBoolean("mmkv_key_need_show_ses_content_cloud") && Prefs.getBoolean("mmkv_key_need_show_ses_content_switch", false)) {
            Prefs.putBoolean("mmkv_key_need_show_ses_content", false);
        }

        EventHelper.post(new GoogleControlHolder.Placeholder());
    }


    /**
     * Sends an in-process broadcast carrying the download-button preference as it is stored at the
     * moment of the call. Both branches put the same two extras; the refresh-tab value simply
     * equals needRefreshTab.
     */
    private void sendSwitchNotify(boolean needRefreshTab) {
        boolean needShowDownloadBtn = Prefs.getBoolean("mmkv_key_need_show_download_button", false);

        Intent intent = new Intent();
        intent.setAction("action_app_switch_notify");
        if (needRefreshTab) {
            intent.putExtra("extra_app_refresh_tab", true);
            intent.putExtra("extra_app_switch_notify", needShowDownloadBtn);
        } else {
            intent.putExtra("extra_app_switch_notify", needShowDownloadBtn);
            intent.putExtra("extra_app_refresh_tab", false);
        }
        LocalBroadcastManager.getInstance(DvbApplication.getContext()).sendBroadcast(intent);
    }

    /**
     * Logs dl_cloud_fail with the given reason and sets a fixed analytics user id. No preference
     * changes, so the flags keep whatever was written before the failure.
     */
    private void reportFailure(String msg) {
        AnalyticsReporter.logEventWithParam("dl_cloud_fail", "reason", msg);
        AnalyticsFacade.setUserId("sd_all_cloud_fail");
    }

    /**
     * Has no try block, unlike the other apply methods; the isNull, optJSONObject and optBoolean
     * calls it uses return defaults instead of throwing.
     */
    private void applyWhatsappSwitch(JSONObject jsonObject) {
        if (jsonObject != null && !jsonObject.isNull("dl_whatsapp_switch")) {
            final JSONObject jObject = jsonObject.optJSONObject("dl_whatsapp_switch");
            if (jObject != null && !jObject.isNull("map")) {
                final JSONObject jMapObject = jObject.optJSONObject("map");
                if (jMapObject != null && !jMapObject.isNull("dl_whatsapp")) {
                    Prefs.putBoolean("mmkv_key_whatsapp_switch_config", jMapObject.optBoolean("dl_whatsapp"));
                }
            }
        }
    }
}
