package com.network.request;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks a media url for its size without downloading it: a GET whose body is left unread (a server
 * may leave Content-Length out of a HEAD answer, and a row without a size counts as dead), following
 * redirects.
 * The callback hears the final url when a redirect moved it, then the Content-Length, or
 * "url_error" when the url is malformed or the server answers with an error code. Callbacks run on
 * OkHttp's worker thread.
 */
public class UrlFetcher {

    public interface Callback {
        void onError(String errorMessage);

        void onUrlUpdated(String url);

        void onContentLength(long size);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    private final String url;
    private final Callback callback;

    public UrlFetcher(String url, Callback callback) {
        this.url = url;
        this.callback = callback;
    }

    public void send() {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            callback.onError("url_error");
            return;
        }
        Request request = new Request.Builder().url(httpUrl).build();
        CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        callback.onError("url_error");
                        return;
                    }
                    String finalUrl = response.request().url().toString();
                    if (!finalUrl.equals(httpUrl.toString())) {
                        callback.onUrlUpdated(finalUrl);
                    }
                    String length = response.header("Content-Length");
                    long size = -1;
                    if (length != null) {
                        try {
                            size = Long.parseLong(length.trim());
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    callback.onContentLength(size);
                } finally {
                    response.close();
                }
            }
        });
    }
}
