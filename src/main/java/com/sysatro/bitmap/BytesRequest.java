/*
 * Delivers a raw byte download result to a callback. dispatch is reached from BaseRequest.run,
 * either inline or through a scheduled action. It forwards the argument only when exactly one is
 * given and it is a BytesResult, and drops every other call silently. BytesResult is an immutable
 * value of url, headers, event source, code and bytes, with equality, hashing and text built over
 * all five.
 */
package com.sysatro.bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import com.sysatro.cache.Event;

import java.util.Arrays;

import okhttp3.Headers;

public class BytesRequest extends BaseRequest {


    /**
     * Set only by the one-argument constructor.
     */
    private Function1<BytesResult, Unit> callback;

    public BytesRequest() {
    }

    public BytesRequest(Function1<BytesResult, Unit> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        this.callback = callback;
    }

    @Override
    public void dispatch(Object... obj) {
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        // Example: dispatch(result) invokes the callback; dispatch(result, extra) or
        // dispatch("text") does nothing.
        BytesResult result = (obj.length == 1 ? obj : null) != null ? (obj[0] instanceof BytesResult ? (BytesResult) obj[0] : null) : null;
        if (result != null) {
            callback.invoke(result);
        }
    }

    /**
     * Supplies the headers and source required by BaseResult from its own fields.
     */
    public static final class BytesResult extends BaseResult {

        private final String url;

        public String getUrl() {
            return url;
        }

        private final Headers headers;

        @Override
        public Headers getHeaders() {
            return headers;
        }

        private final Event from;

        @Override
        public Event getSource() {
            return from;
        }

        private final int code;

        public int getCode() {
            return code;
        }

        private final byte[] bytes;

        /**
         * url, from and bytes must be non-null, while headers may be null; the array is kept by
         * reference.
         */
        public BytesResult(String url, Headers headers, Event from, int code, byte[] bytes) {
            Intrinsics.checkParameterIsNotNull(url, "url");
            Intrinsics.checkParameterIsNotNull(from, "from");
            Intrinsics.checkParameterIsNotNull(bytes, "bytes");
            this.url = url;
            this.headers = headers;
            this.from = from;
            this.code = code;
            this.bytes = bytes;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof BytesResult)) {
                return false;
            }
            BytesResult result = (BytesResult) other;
            // Arrays go through Object.equals here, so results with equal but distinct byte arrays
            // compare unequal.
            if (Intrinsics.areEqual(getUrl(), result.getUrl()) && Intrinsics.areEqual(getHeaders(), result.getHeaders()) && Intrinsics.areEqual(getSource(), result.getSource()) && getCode() == result.getCode() && Intrinsics.areEqual(this.bytes, result.bytes)) {
                return true;
            }
            return false;
        }

        /**
         * Folds fields with multiplier 31 in the order url, headers, source, code, then bytes
         * contents, with 0 for null fields. Example: code 2 adds 2·31 before the bytes hash is
         * added.
         */
        public int hashCode() {
            int i = 0;
            int hashCode;
            String url = getUrl();
            if (url != null) {
                hashCode = url.hashCode();
            } else {
                hashCode = 0;
            }
            hashCode *= 31;
            Headers headers = getHeaders();
            if (headers != null) {
                i = headers.hashCode();
            }
            int hashCode2 = (((((hashCode + i) * 31) + (getSource() != null ? getSource().hashCode() : 0)) * 31) + getCode()) * 31;
            i = this.bytes != null ? Arrays.hashCode(this.bytes) : 0;
            return hashCode2 + i;
        }

        public String toString() {
            // Prints the full byte contents, so large payloads give long strings.
            return "Result(url=" + getUrl() + ", headers=" + getHeaders() + ", from=" + getSource() + ", code=" + getCode() + ", bytes=" + Arrays.toString(this.bytes) + ")";
        }
    }
}
