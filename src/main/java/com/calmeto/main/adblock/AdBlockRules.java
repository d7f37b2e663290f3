/*
 * Keeps a downloaded ad-block rule file in step with the rule URL published in the app settings.
 * The fetch step parses the settings and compares the published URL with the one stored in
 * preferences, and the save step downloads and writes the rule file. The preference key is shared:
 * it is written only after a download has been written to disk, so it always names the URL whose
 * rules were last saved.
 */
package com.calmeto.main.adblock;

import android.text.TextUtils;

import com.syrenor.spn.adblock.AdblockPaths;
import com.common.unit.ui.NetworkUtil;
import com.common.unit.FileUtil;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.net.GsonRequestCallback;
import com.calmeto.main.request.ServerApi;
import com.calmeto.main.start.DvbApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;

import us.zaltemex.common.cache.Prefs;

public class AdBlockRules {

    private AdBlockRules() {
    }

    public static AdBlockRules getInstance() {
        // The holder class is loaded on first call, so the single instance is created lazily
        // without explicit locking.
        return Holder.INSTANCE;
    }

    /**
     * Entry point: with no network it does nothing; otherwise the rest of the work runs inside the
     * request callbacks.
     */
    public void fetchRules() {
        // Check network connection
        if (!NetworkUtil.isNetworkAvailable(DvbApplication.getContext())) {
            return;
        }
        ServerApi.fetchAppSettings(
            new GsonRequestCallback() {
                @Override
                public void onResponse(String response) {
                    if (TextUtils.isEmpty(response)) {
                        return;
                    }
                    AdBlockConfig config;
                    Gson gson = new Gson();
                    try {
                        config = gson.fromJson(response, AdBlockConfig.class);
                    } catch (JsonSyntaxException ignore) {
                        return;
                    }
                    // Any missing level in the parsed tree ends the update quietly, leaving the
                    // existing rule file and stored URL untouched.
                    if (config == null
                            || config.dl_appsetting == null
                            || config.dl_appsetting.map == null) {
                        return;
                    }
                    String key = "key_local_ad_block_rules_url";
                    String url = Prefs.getString(key, "");
                    String ruleUrl = config.dl_appsetting.map.adsfilter;
                    if (TextUtils.isEmpty(ruleUrl)) {
                        // new ruleUrl is invalid
                        return;
                    }
                    if (ruleUrl.equals(url)) {
                        // rules url is unchanged
                        return;
                    }
                    // only download rules if local ruleUrl has been changed
                    saveRules(ruleUrl);
                }

                @Override
                public void onError(int resultCode, String msg) {
                }
            });
    }

    /**
     * Called only from the settings callback, after the URL is known to be non-empty and different
     * from the stored one.
     */
    private void saveRules(final String ruleUrl) {
        // Check network connection
        if (!NetworkUtil.isNetworkAvailable(DvbApplication.getContext())) {
            return;
        }
        ServerApi.downloadAdBlockRules(
            ruleUrl,
            new DefaultRequestCallback() {
                @Override
                public void onResponse(String response) {
                    // An empty body neither writes the file nor records the URL, so the next fetch
                    // sees the URL as changed and tries again.
                    if (TextUtils.isEmpty(response)) {
                        return;
                    }
                    String dir = AdblockPaths.adblockDir;
                    String ruleName = "safe_mobile_rule.dat";
                    // Save to file
                    FileUtil.makeDirs(dir);
                    File out = new File(dir, ruleName);
                    // The file is overwritten under a fixed name, so only the latest rule set is
                    // kept.
                    FileUtil.writeFile(out, response);
                    // Save rule's url
                    Prefs.putString("key_local_ad_block_rules_url", ruleUrl);
                }

                @Override
                public void onError(int resultCode, String msg) {
                }
            });
    }

    private static class Holder {
        private static final AdBlockRules INSTANCE = new AdBlockRules();
    }

}
