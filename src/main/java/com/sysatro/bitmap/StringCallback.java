/*
 * Adapts a lambda to the BaseRequest dispatch hook for results whose body is a String, carried
 * with url, headers, source Event and status code. dispatch forwards one StringResult to the
 * callback. StringResult is an immutable value type with equality, hashing and a string form over
 * all five fields, the body included.
 */
package com.sysatro.bitmap;

import com.sysatro.cache.Event;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Headers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringCallback extends BaseRequest {
    @NotNull
    private final Function1<StringCallback.StringResult, Unit> callback;

    @Override
    public void dispatch(@NotNull Object... obj) {
        // A lone StringResult is forwarded; zero, several or wrongly typed arguments leave the
        // callback uncalled.
        StringCallback.StringResult result = (obj.length == 1 ? obj[0] : null) instanceof StringCallback.StringResult ? (StringCallback.StringResult)obj[0] : null;
        if (result != null) {
            this.callback.invoke(result);
        }

    }

    /**
     * The cast only fixes the parameter type to StringResult; the lambda still just receives
     * results.
     */
    public StringCallback(@NotNull Function1<? super StringCallback.StringResult, Unit> block) {
        this.callback = (Function1<StringCallback.StringResult, Unit>) block;
    }

    public static final class StringResult extends BaseResult {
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
        private final String content;

        /**
         * Stores the arguments unchecked; content is kept as the one String instance given.
         */
        public StringResult(String url, Headers headers, Event from, int code, String content) {
            this.url = url;
            this.headers = headers;
            this.source = from;
            this.code = code;
            this.content = content;
        }

        @NotNull
        public final String getContent() {
            return this.content;
        }

        /**
         * Two results are equal when url, headers, source, code and the full content text all
         * match, so identical bodies with identical metadata compare equal.
         */
        @Override
        public boolean equals(@Nullable Object any) {
            if (this == any) {
                return true;
            } else if (any instanceof StringCallback.StringResult) {
                StringCallback.StringResult that = (StringCallback.StringResult) any;
                if (Intrinsics.areEqual(this.getUrl(), that.getUrl()) && Intrinsics.areEqual(this.getHeaders(), that.getHeaders()) && Intrinsics.areEqual(this.getSource(), that.getSource()) && this.getCode() == that.getCode() && Intrinsics.areEqual(this.content, that.content)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * 31-multiplier fold over the fields equals checks, with nulls as 0; e.g. all null with
         * code 200 gives 200 * 31 = 6200, to which the content's hash is added.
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
            String content = this.content;
            int contentHash;
            if (content != null) {
                contentHash = content.hashCode();
            } else {
                contentHash = 0;
            }

            return result + contentHash;
        }

        /**
         * Includes the whole content, so a large body yields an equally large string.
         */
        @Override
        @NotNull
        public String toString() {
            return "Result(url=" + this.getUrl() + ", headers=" + this.getHeaders() + ", from=" + this.getSource() + ", code=" + this.getCode() + ", content=" + this.content + ")";
        }
    }
}
