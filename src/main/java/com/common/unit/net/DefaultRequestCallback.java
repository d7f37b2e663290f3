/*
 * Adapts an OkHttp Callback into two abstract hooks: onResponse(String) with the body text, and
 * onError(code, message). A caller can drop a pending request with abandon(). Once abandoned is
 * set, later replies are closed unread and no hook runs.
 */
package com.common.unit.net;

import android.os.Handler;
import android.os.Looper;

import com.common.unit.ui.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class DefaultRequestCallback implements Callback {
    private Handler handler = new Handler(Looper.getMainLooper());
    private Call call;
    /**
     * Cleared when a transport failure is reported; subclasses read and set it as well.
     */
    protected boolean succeeded = true;
    protected boolean abandoned = false;

    @Override
    public void onFailure(Call call, final IOException e) {
        // After abandon(), a failure (the cancel's too) is dropped like a reply.
        if (abandoned) {
            return;
        }
        succeeded = false;
        onError(-10, e.getMessage());
        Logger.d("mtest", "DefaultRequestCallback  onFailure e: " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        if (abandoned) {
            response.close();
            return;
        }
        if (response.isSuccessful()) {
            // string() reads the whole body and closes it, so this path needs no separate close.
            onResponse(response.body().string());
        } else {
            response.close();
            onError(-10, "response not Successful()-code->" + response.code());
        }
    }


    public abstract void onResponse(final String responseMsg);

    public abstract void onError(final int code, final String errorMsg);

    public void abandon() {
        try {
            this.abandoned = true;
            if (call != null) {
                call.cancel();
                call = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
