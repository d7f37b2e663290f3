/*
 * Delivers results that cover several images to a callback. dispatch forwards only a single
 * MultiResult argument, inline or from a scheduled action depending on BaseRequest. The class also
 * exposes a transform function from a string and bitmap to a bitmap through getTransform.
 * MultiResult is a value of url, headers, source, code, a url list and a bitmap list. Its
 * equality, hashing and text are built over all six fields.
 */
package com.sysatro.bitmap;

import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import com.sysatro.cache.Event;

import java.util.List;

import okhttp3.Headers;

public class MultiImageRequest extends BaseRequest {
    /**
     * getTransform casts this wildcard-typed field to exact parameter types.
     */
    private Function2<? super String,? super Bitmap, Bitmap> transform;

    public final Function2<String, Bitmap, Bitmap> getTransform() {
        return (Function2<String, Bitmap, Bitmap>) transform;
    }

    /**
     * Set only by the one-argument constructor.
     */
    private Function1<MultiResult, Unit> callback;

    public MultiImageRequest() {
    }

    public MultiImageRequest(Function1<MultiResult, Unit> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        this.callback = callback;
    }

    @Override
    public void dispatch(Object... obj) {
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        // Any call other than exactly one MultiResult argument is dropped without invoking the
        // callback.
        MultiResult result = (obj.length == 1 ? obj : null) != null ? (obj[0] instanceof MultiResult ? (MultiResult) obj[0] : null) : null;
        if (result != null) {
            callback.invoke(result);
        }
    }

    /**
     * Unlike the other result types, its fields are not final.
     */
    public static final class MultiResult extends BaseResult {

        private String url;
        public String getUrl() {
            return this.url;
        }

        private Headers headers;

        @Override
        public Headers getHeaders() {
            return headers;
        }

        private Event from;
        @Override
        public Event getSource() {
            return from;
        }

        private int code;
        public int getCode() {
            return code;
        }

        private List<String> urls;

        private List<Bitmap> bitmaps;

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof MultiResult)) {
                return false;
            }
            MultiResult result = (MultiResult) other;
            // The lists are compared with List.equals, element by element in order, so the same
            // bitmaps in another order do not match.
            if (Intrinsics.areEqual(getUrl(), result.getUrl()) && Intrinsics.areEqual(getHeaders(), result.getHeaders()) && Intrinsics.areEqual(getSource(), result.getSource()) && getCode() == result.getCode() && Intrinsics.areEqual(this.urls, result.urls) && Intrinsics.areEqual(this.bitmaps, result.bitmaps)) {
                return true;
            }
            return false;
        }

        /**
         * Folds url, headers, source, code, urls and bitmaps with multiplier 31, with 0 for nulls;
         * list hashes depend on element order.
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
            int hashCode2 = this.urls != null ? this.urls.hashCode() : 0;
            hashCode2 = (hashCode + hashCode2) * 31;
            i = this.bitmaps != null ? this.bitmaps.hashCode() : 0;
            return hashCode2 + i;
        }

        public String toString() {
            // Prints both lists through their own toString, listing every url and bitmap.
            return "Result(url=" + getUrl() + ", headers=" + getHeaders() + ", from=" + getSource() + ", code=" + getCode() + ", urls=" + this.urls + ", bitmaps=" + this.bitmaps + ")";
        }
    }
}
