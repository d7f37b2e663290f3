/*
 * Downloads ad configuration files whose checksums have changed since the last successful
 * download. The fetch step parses a list of items and, for each one, compares the published md5
 * with the md5 stored in preferences under the item's name. The download step writes each changed
 * file into the config directory and records the md5 only after it matches the written file. An
 * item whose download or check fails keeps a stale or cleared md5, so the next fetch picks it up
 * again.
 */
package com.calmeto.main.adconfig;

import android.text.TextUtils;

import com.common.unit.ui.NetworkUtil;
import com.common.unit.FileUtil;
import com.common.unit.net.DefaultRequestCallback;
import com.common.unit.net.GsonRequestCallback;
import com.calmeto.main.adconfig.model.AdConfigResponse;
import co.calmeto.lib.ad.country.AdConfigPath;
import com.calmeto.main.request.ServerApi;
import com.calmeto.main.start.DvbApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;

import us.zaltemex.common.cache.Md5Util;
import us.zaltemex.common.cache.Prefs;

public class AdConfigManager {

    private AdConfigManager() {
    }

    public static AdConfigManager getInstance() {
        return Holder.INSTANCE;
    }

    public void fetchConfigs() {
        // Check network connection
        if (!NetworkUtil.isNetworkAvailable(DvbApplication.getContext())) {
            return;
        }

        ServerApi.fetchAdConfig(
                new GsonRequestCallback() {
                    @Override
                    public void onResponse(String response) {
                        if (TextUtils.isEmpty(response)) {
                            return;
                        }
                        AdConfigResponse config;
                        Gson gson = new Gson();
                        try {
                            config = gson.fromJson(response, AdConfigResponse.class);
                        } catch (JsonSyntaxException ignore) {
                            return;
                        }
                        // A missing response, group or list ends the run; items already recorded
                        // are left as they are.
                        if (config == null
                                || config.dl_adconf_gp == null
                                || config.dl_adconf_gp.list == null) {
                            return;
                        }
                        for (AdConfigResponse.ConfigGroup.ConfigItem item : config.dl_adconf_gp.list) {
                            // Saved md5 for comparing
                            String md5 = Prefs.getString(item.name, "");
                            String newMd5 = item.md5;
                            // The comparison ignores case, so "ABC" and "abc" count as unchanged;
                            // an item with no published md5 is never downloaded.
                            if (TextUtils.isEmpty(newMd5) || newMd5.equalsIgnoreCase(md5)) {
                                continue;
                            }
                            // Each changed item starts its own request, so several downloads can
                            // be in flight and finish in any order.
                            downloadConfig(item);
                        }
                    }

                    @Override
                    public void onError(int resultCode, String msg) {
                    }
                });
    }

    private void downloadConfig(final AdConfigResponse.ConfigGroup.ConfigItem item) {
        // Check network connection
        if (!NetworkUtil.isNetworkAvailable(DvbApplication.getContext())) {
            return;
        }
        ServerApi.downloadAdConfigFile(
                item.url,
                new DefaultRequestCallback() {
                    @Override
                    public void onResponse(String response) {
                        if (TextUtils.isEmpty(response)) {
                            return;
                        }
                        String dir = AdConfigPath.instance.getConfigDir();
                        String name = item.name;
                        // Save config file
                        FileUtil.makeDirs(dir);
                        File out = new File(dir, name);
                        // The item name from the response is joined onto the directory, and a name
                        // that resolves elsewhere, such as "../x", is refused before anything is
                        // written.
                        if (!isInsideDir(new File(dir), out)) {
                            return;
                        }
                        FileUtil.writeFile(out, response);

                        // Check md5 for sure
                        String newMd5 = item.md5;
                        // The md5 is taken from the bytes on disk, not from the response string,
                        // so it also reflects how the text was written.
                        String currentMd5 = Md5Util.md5OfFile(out);
                        // On a match the published md5 is stored, and the next fetch skips the
                        // item; on a mismatch the file is deleted and the stored md5 is cleared.
                        // If the delete fails, preferences are left unchanged.
                        if (newMd5.equalsIgnoreCase(currentMd5)) {
                            Prefs.putString(item.name, item.md5);
                        } else if (out.delete()) {
                            // current md5 is different -> change val to compare next time
                            Prefs.putString(item.name, "");
                        }
                    }

                    @Override
                    public void onError(int resultCode, String msg) {
                    }
                });
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the comparison; any I/O failure
     * counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // A separator is added to the base so that with dir "/a/cfg", "/a/cfg/x" passes but
            // "/a/cfg2/x" does not.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static class Holder {
        private static final AdConfigManager INSTANCE = new AdConfigManager();
    }
}
