/*
 * Adapts a lambda to the BaseRequest dispatch hook for results that carry a raw OkHttp Response
 * alongside the url, headers, source Event and status code. dispatch forwards a single
 * ResponseResult to the stored callback. ResponseResult is immutable and defines equality, hashing
 * and a string form over all five fields.
 */
package com.sysatro.bitmap;

import com.sysatro.cache.Event;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Headers;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResponseCallback extends BaseRequest {
    private Function1<ResponseCallback.ResponseResult, Unit> callback;

    @Override
    public void dispatch(@NotNull Object... obj) {
        // Exactly one argument of type ResponseResult triggers the callback; anything else,
        // including null, is ignored.
        ResponseCallback.ResponseResult result = (obj.length == 1 ? obj[0] : null) instanceof ResponseCallback.ResponseResult ? (ResponseCallback.ResponseResult)obj[0] : null;
        if (result != null) {
            this.callback.invoke(result);
        }

    }

    public ResponseCallback(@NotNull Function1<? super ResponseCallback.ResponseResult, Unit> block) {
        // The wildcard is narrowed so invoke takes a ResponseResult; the callback only consumes it.
        this.callback = (Function1<ResponseCallback.ResponseResult, Unit>) block;
    }

    public static final class ResponseResult extends BaseResult {
        @NotNull
        private final String url;
        @Nullable
        private final Headers headers;
        @NotNull
        private final Event source;
        private final int code;

        @NotNull
        public String getUrl() {
            return this.url;
        }

        @Override
        @Nullable
        public Headers getHeaders() {
            return this.headers;
        }

        @Override
        @NotNull
        public Event getSource() {
            return this.source;
        }

        public int getCode() {
            return this.code;
        }

        @NotNull
        private final Response response;

        /**
         * Stores every argument as given; headers may be null, and the non-null annotations on
         * url, source and response are not enforced here.
         */
        public ResponseResult(String url, Headers headers, Event from, int code, Response response) {
            this.url = url;
            this.headers = headers;
            this.source = from;
            this.code = code;
            this.response = response;
        }

        /**
         * Equality includes the Response object, compared with its own equals, so two results are
         * equal only if their responses are, on top of matching url, headers, source and code.
         */
        @Override
        public boolean equals(@Nullable Object any) {
            if (this == any) {
                return true;
            } else if (any instanceof ResponseCallback.ResponseResult) {
                ResponseCallback.ResponseResult that = (ResponseCallback.ResponseResult) any;
                if (Intrinsics.areEqual(this.getUrl(), that.getUrl()) && Intrinsics.areEqual(this.getHeaders(), that.getHeaders()) && Intrinsics.areEqual(this.getSource(), that.getSource()) && this.getCode() == that.getCode() && Intrinsics.areEqual(this.response, that.response)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Mirrors equals field by field with the usual 31 multiplier and 0 for nulls; e.g. with
         * url, headers, source and response null and code 404 the result is 404 * 31 = 12524.
         */
        @Override
        public int hashCode() {
            String url = this.getUrl();
            int result = url != null ? url.hashCode() : 0;
            result *= 31;
            Headers headers = this.getHeaders();
            int partHash = headers != null ? headers.hashCode() : 0;
            result = (result + partHash) * 31;
            Event source = this.getSource();
            partHash = source != null ? source.hashCode() : 0;
            result = (result + partHash) * 31 + this.getCode();
            result *= 31;
            Response response = this.response;
            int responseHash;
            if (response != null) {
                responseHash = response.hashCode();
            } else {
                responseHash = 0;
            }

            return result + responseHash;
        }

        /**
         * Embeds the Response's own string form under response=.
         */
        @Override
        @NotNull
        public String toString() {
            return "Result(url=" + this.getUrl() + ", headers=" + this.getHeaders() + ", from=" + this.getSource() + ", code=" + this.getCode() + ", response=" + this.response + ")";
        }
    }
}
