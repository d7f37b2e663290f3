package com.syrenor.spn.browser;

import com.calmeto.main.home.AppDirectories;
import com.calmeto.main.request.ServerApi;
import com.common.unit.net.DefaultRequestCallback;
import com.google.gson.Gson;
import com.syrenor.spn.bean.WebJsBean;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;

import us.zaltemex.common.cache.Md5Util;

/**
 * Fetches the media-sniffer scripts for all sites (backend key dl_sniffer_js) and keeps each one
 * in the web_js folder, named after its site key; a kept file whose md5 matches is not fetched
 * again.
 */
public final class WebJsInjector {

    private static final WebJsInjector instance = new WebJsInjector();

    private volatile WebJsBean webJs;

    private WebJsInjector() {
    }

    public static WebJsInjector getInstance() {
        return instance;
    }

    public void requestWebJsAllSites() {
        ServerApi.fetchKeyList("dl_sniffer_js", new DefaultRequestCallback() {
            @Override
            public void onResponse(String response) {
                applyConfig(response);
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }

    private void applyConfig(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONObject data = json.optJSONObject("data");
            if (json.optInt("code", -1) != 0 || data == null) {
                return;
            }
            WebJsBean bean = new Gson().fromJson(data.toString(), WebJsBean.class);
            if (bean == null || bean.dl_sniffer_js == null || bean.dl_sniffer_js.list == null) {
                return;
            }
            webJs = bean;
            for (WebJsBean.JSBean.ItemBean item : bean.dl_sniffer_js.list) {
                File file = new File(AppDirectories.webJsDir, item.key + ".js");
                if (file.exists() && item.js_md5 != null && item.js_md5.equalsIgnoreCase(Md5Util.md5OfFile(file))) {
                    item.needDownLoadJs = false;
                } else if (item.js_url != null) {
                    fetchScript(item, file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchScript(final WebJsBean.JSBean.ItemBean item, final File file) {
        ServerApi.fetchUrl(item.js_url, new DefaultRequestCallback() {
            @Override
            public void onResponse(String script) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(script.getBytes(StandardCharsets.UTF_8));
                    item.jsContent = new SoftReference<>(script);
                    item.needDownLoadJs = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }
}
