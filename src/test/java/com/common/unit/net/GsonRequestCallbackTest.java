/*
 * Feeds hand-built OkHttp responses straight into a GsonRequestCallback whose overrides record
 * each outcome as text, then checks that list in call order.
 */
package com.common.unit.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GsonRequestCallbackTest {
    private final List<String> results = new ArrayList<>();

    private final GsonRequestCallback callback = new GsonRequestCallback() {
        @Override
        public void onResponse(String responseMsg) {
            results.add("ok " + responseMsg);
        }

        @Override
        public void onError(int code, String errorMsg) {
            results.add("error " + code + " " + errorMsg);
        }
    };

    /**
     * Response.Builder needs a request, protocol, code and message; the body carries the JSON
     * under test.
     */
    private static Response reply(int code, String body) {
        return new Response.Builder().request(new Request.Builder().url("https://api.service.example/x").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("m")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
    }

    @Test
    public void envelopeDataIsPassedOnAndFailuresBecomeErrors() {
        // A zero errno with a data object passes only the data on, as JSON text.
        callback.onResponse(null, reply(200, "{\"errno\":0,\"data\":{\"a\":1}}"));
        // Code 7 with an empty msg is reported with errmsg as its message.
        callback.onResponse(null, reply(500, "{\"code\":7,\"msg\":\"\",\"errmsg\":\"bad sign\",\"data\":{}}"));
        // Code 0 with no data is still an error, with code 0 and a null message.
        callback.onResponse(null, reply(200, "{\"code\":0}"));
        // A body that is not JSON becomes error -10.
        callback.onResponse(null, reply(200, "not json"));
        // After abandon, neither this response nor the failure adds an entry, so the list holds
        // four.
        callback.abandon();
        callback.onResponse(null, reply(200, "{\"code\":0,\"data\":[1]}"));
        callback.onFailure(null, new IOException("Canceled"));

        assertEquals("ok {\"a\":1}", results.get(0));
        assertEquals("error 7 bad sign", results.get(1));
        assertEquals("error 0 null", results.get(2));
        assertEquals("error -10 return data analysis error", results.get(3));
        assertEquals(4, results.size());
    }
}
