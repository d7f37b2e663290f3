/*
 * Adapts a Kotlin lambda to the BaseRequest dispatch hook for bitmap results: dispatch unwraps a
 * single BitmapResult argument and hands it to the stored callback. BitmapResult bundles request
 * metadata (url, headers, source Event, status code) with a list of bitmaps and a list of names.
 * It defines value equality, hashing and a readable string over all six fields. An optional
 * function that merges String-keyed bitmap maps is exposed through getCacheMerger.
 */
package com.sysatro.bitmap;

import android.graphics.Bitmap;

import com.sysatro.cache.Event;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Headers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BitmapCallback extends BaseRequest {
    private Function1<BitmapResult, Unit> callback;
    /**
     * Returns the merger or null; the unchecked cast only restates the wildcard-typed field with
     * exact type arguments, so callers get a plain Function2 of String and HashMap.
     */
    public final Function2<String, HashMap<String, Bitmap>, HashMap<String, Bitmap>> getCacheMerger() {
        return (Function2) this.cacheMerger;
    }

    @Nullable
    private Function2<? super String, ? super HashMap<String, Bitmap>, ? extends HashMap<String, Bitmap>> cacheMerger;

    /**
     * Acts only when exactly one argument arrives and it is a BitmapResult; a null, a second
     * argument or any other type is dropped without error, e.g. dispatch(result, extra) invokes
     * nothing.
     */
    @Override
    public void dispatch(@NotNull Object... obj) {
        BitmapResult result = (obj.length == 1 ? obj[0] : null) instanceof BitmapResult ? (BitmapResult)obj[0] : null;
        if (result != null) {
            this.callback.invoke(result);
        }

    }

    public BitmapCallback(@NotNull Function1<? super BitmapResult, Unit> block) {
        // The wildcard is narrowed so invoke takes a BitmapResult; the callback only consumes it.
        this.callback = (Function1<BitmapResult, Unit>) block;
    }

    public static final class BitmapResult extends BaseResult {
        @Nullable
        private String url;
        @Nullable
        private Headers headers;
        @Nullable
        private Event source;
        private int code;

        @Nullable
        public String getUrl() {
            return this.url;
        }

        @Override
        @Nullable
        public Headers getHeaders() {
            return this.headers;
        }

        @Override
        @Nullable
        public Event getSource() {
            return this.source;
        }

        public int getCode() {
            return this.code;
        }

        @NotNull
        private List<Bitmap> bitmaps;
        @NotNull
        private List<String> names;

        /**
         * Value equality over url, headers, source, code and both lists; Intrinsics.areEqual
         * treats two nulls as equal, and the lists compare element by element in order.
         */
        @Override
        public boolean equals(@Nullable Object any) {
            if (this == any) {
                return true;
            } else if (any instanceof BitmapCallback.BitmapResult) {
                BitmapCallback.BitmapResult that = (BitmapCallback.BitmapResult) any;
                if (Intrinsics.areEqual(this.getUrl(), that.getUrl()) && Intrinsics.areEqual(this.getHeaders(), that.getHeaders()) && Intrinsics.areEqual(this.getSource(), that.getSource()) && this.getCode() == that.getCode() && Intrinsics.areEqual(this.bitmaps, that.bitmaps) && Intrinsics.areEqual(this.names, that.names)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Standard 31-multiplier fold over the fields equals uses, in the same order, with null
         * parts counting as 0 and int overflow wrapping. Example: with only code = 5 set the
         * running value goes 0, 0, 5, 155, then 155 * 31 = 4805, plus 0 for names.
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
            List list = this.bitmaps;
            int listHash;
            if (list != null) {
                listHash = list.hashCode();
            } else {
                listHash = 0;
            }

            result = (result + listHash) * 31;
            list = this.names;
            if (list != null) {
                listHash = list.hashCode();
            } else {
                listHash = 0;
            }

            return result + listHash;
        }

        /**
         * Labels the source as from, matching the string form of the other result types.
         */
        @Override
        @NotNull
        public String toString() {
            return "Result(url=" + this.getUrl() + ", headers=" + this.getHeaders() + ", from=" + this.getSource() + ", code=" + this.getCode() + ", bitmaps=" + this.bitmaps + ", names=" + this.names + ")";
        }
    }
}
