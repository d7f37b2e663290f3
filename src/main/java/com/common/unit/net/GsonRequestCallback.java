/*
 * Reads the body as a JSON envelope and hands the subclass only the data element as JSON text, or
 * else an error code and message. For example, {"errno":0,"data":[1]} delivers "[1]", while
 * {"code":5,"errmsg":"x"} reports onError(5, "x") because msg is absent.
 */
package com.common.unit.net;

import android.text.TextUtils;

import com.common.unit.DebugConfig;
import com.common.unit.ui.Logger;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class GsonRequestCallback extends DefaultRequestCallback {
    @Override
    public void onResponse(Call call, Response response) {
        if (abandoned) {
            response.close();
            return;
        }
        // Set before onResponse(data), so an exception thrown by the subclass is only logged and
        // is not reported again as a parse error after a success.
        boolean delivered = false;
        try {
            String responseMsg = response.body().string();
            DebugConfig.debugLog("SelfDefaultRequestCallback-onResponse-responseMsg->" + responseMsg);
            DefaultResponseBean defaultResponseBean = new Gson().fromJson(responseMsg, DefaultResponseBean.class);
            // Either code or errno being 0 marks a successful reply
            if (defaultResponseBean != null && defaultResponseBean.data != null && (defaultResponseBean.code == 0 || defaultResponseBean.errno == 0)) {
                String data = defaultResponseBean.data.toString();
                delivered = true;
                onResponse(data);
            } else {
                // A null bean, as Gson returns for an empty body, throws here and ends in the
                // catch as a parse error.
                onError(defaultResponseBean.code, TextUtils.isEmpty(defaultResponseBean.msg) ? defaultResponseBean.errmsg : defaultResponseBean.msg);
            }
        } catch (Exception ex) {
            if (delivered) {
                Logger.d("mtest", "GsonRequestCallback onResponse handler e: " + ex.getMessage());
                return;
            }
            succeeded = false;
            onError(-10, "return data analysis error");
        }
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        if (abandoned) {
            return;
        }
        succeeded = false;
        onError(-10, e.getMessage());
        Logger.d("mtest", "DefaultRequestCallback  onFailure e: " + e.getMessage());
    }
}
