/*
 * Adapts a lambda to the BaseRequest dispatch hook for results that carry an InputStream alongside
 * url, headers, source Event and status code. dispatch forwards a single StreamResult to the
 * callback. StreamResult is an immutable holder whose getStream hands out the stored stream
 * itself, so whoever reads it advances it for every holder of that result.
 */
package com.sysatro.bitmap;

import com.sysatro.cache.Event;

import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Headers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StreamCallback extends BaseRequest {
    @NotNull
    private final Function1<StreamResult, Unit> callback;

    @Override
    public void dispatch(@NotNull Object... obj) {
        // Only a single StreamResult argument reaches the callback; other shapes are dropped
        // silently.
        StreamResult result = (obj.length == 1 ? obj[0] : null) instanceof StreamResult ? (StreamResult)obj[0] : null;
        if (result != null) {
            this.callback.invoke(result);
        }

    }

    public StreamCallback(@NotNull Function1<? super StreamResult, Unit> block) {
        this.callback = (Function1<StreamResult, Unit>) block;
    }

    public static final class StreamResult extends BaseResult {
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
        private final InputStream stream;

        /**
         * Keeps the stream reference passed in; no copy or buffering happens here.
         */
        public StreamResult(String url, Headers headers, Event from, int code, InputStream stream) {
            this.url = url;
            this.headers = headers;
            this.source = from;
            this.code = code;
            this.stream = stream;
        }

        @NotNull
        public final InputStream getStream() {
            return this.stream;
        }

        /**
         * InputStream does not override Object.equals, so unless the concrete stream class does,
         * two results match only when they share the same stream object as well as url, headers,
         * source and code.
         */
        @Override
        public boolean equals(@Nullable Object any) {
            if (this == any) {
                return true;
            } else if (any instanceof StreamResult) {
                StreamResult that = (StreamResult) any;
                if (Intrinsics.areEqual(this.getUrl(), that.getUrl()) && Intrinsics.areEqual(this.getHeaders(), that.getHeaders()) && Intrinsics.areEqual(this.getSource(), that.getSource()) && this.getCode() == that.getCode() && Intrinsics.areEqual(this.stream, that.stream)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Folds url, headers, source, code and stream with multiplier 31, nulls as 0; the stream
         * part is normally its identity hash, so results built from separate streams usually hash
         * apart.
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
            InputStream stream = this.stream;
            int streamHash;
            if (stream != null) {
                streamHash = stream.hashCode();
            } else {
                streamHash = 0;
            }

            return result + streamHash;
        }

        /**
         * Prints the stream object, not its contents, so logging a result never reads from it.
         */
        @Override
        @NotNull
        public String toString() {
            return "Result(url=" + this.getUrl() + ", headers=" + this.getHeaders() + ", from=" + this.getSource() + ", code=" + this.getCode() + ", stream=" + this.stream + ")";
        }
    }
}
