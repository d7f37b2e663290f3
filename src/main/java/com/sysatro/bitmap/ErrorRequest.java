/*
 * Carries failures to a callback. deliver sends an ErrorResult through BaseRequest.run, so it is
 * dispatched inline or scheduled depending on the builder, paused flag and thread. dispatch
 * forwards only a single ErrorResult argument. ErrorResult is a value of url, headers, source,
 * code, optional throwable and message, with equality and hashing over all six.
 */
package com.sysatro.bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import com.sysatro.cache.Event;

import okhttp3.Headers;

public class ErrorRequest extends BaseRequest {
    private final Function1<ErrorResult, Unit> callback;

    /**
     * The wildcard callback is narrowed by a cast; it is only ever invoked with an ErrorResult.
     */
    public ErrorRequest(Function1<? super ErrorResult, Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.callback = (Function1)block;
    }

    @Override
    public void dispatch(Object... obj) {
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        // Any call other than exactly one ErrorResult argument is dropped without invoking the
        // callback.
        ErrorResult result = (obj.length == 1 ? obj : null) != null ? (obj[0] instanceof ErrorResult ? (ErrorResult) obj[0] : null) : null;
        if (result != null) {
            callback.invoke(result);
        }
    }

    public static final class ErrorResult extends BaseResult {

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

        private final Throwable cause;
        /**
         * url, from and msg must be non-null; headers and e may be null.
         */
        public ErrorResult(String url, Headers headers, Event from, int code, Throwable e, String msg) {
            Intrinsics.checkParameterIsNotNull(url, "url");
            Intrinsics.checkParameterIsNotNull(from, "from");
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            this.url = url;
            this.headers = headers;
            this.from = from;
            this.code = code;
            this.cause = e;
            this.msg = msg;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ErrorResult)) {
                return false;
            }
            ErrorResult result = (ErrorResult) other;
            // Throwables are compared with equals, which for exceptions not overriding it means
            // the same instance.
            if (Intrinsics.areEqual(getUrl(), result.getUrl()) && Intrinsics.areEqual(getHeaders(), result.getHeaders()) && Intrinsics.areEqual(getSource(), result.getSource()) && getCode() == result.getCode() && Intrinsics.areEqual(this.cause, result.cause) && Intrinsics.areEqual(this.msg, result.msg)) {
                return true;
            }
            return false;
        }

        /**
         * Same 31-multiplier fold as the other results, continuing with the throwable's hash and
         * then the message's, each 0 when null.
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
            hashCode = (((((hashCode + i) * 31) + (getSource() != null ? getSource().hashCode() : 0)) * 31) + getCode()) * 31;
            int hashCode2 = this.cause != null ? this.cause.hashCode() : 0;
            hashCode2 = (hashCode + hashCode2) * 31;
            i = this.msg != null ? this.msg.hashCode() : 0;
            return hashCode2 + i;
        }

        public String toString() {
            return "Result(url=" + getUrl() + ", headers=" + getHeaders() + ", from=" + getSource() + ", code=" + getCode() + ", e=" + this.cause + ", msg=" + this.msg + ")";
        }

        private final String msg;

    }



    /**
     * Wraps the result in a single-element argument array, meeting dispatch's one-argument rule;
     * run's return value is discarded.
     */
    public final void deliver(ErrorResult result) {
        Intrinsics.checkParameterIsNotNull(result, "result");
        super.run(result);
    }
}
