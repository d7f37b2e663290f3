/*
 * Delivers decoded image results to a callback and holds an optional transform from a string and
 * bitmap to a bitmap, exposed through getTransform and setTransform. dispatch forwards only a
 * single ImageResult argument, inline or from a scheduled action depending on BaseRequest.
 * ImageResult is a value of url, headers, source, code, bitmap, raw data and tags. Its equality,
 * hashing and text cover all seven fields.
 */
package com.sysatro.bitmap;

import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import com.sysatro.cache.Event;

import java.util.Arrays;

import okhttp3.Headers;

public class ImageRequest extends BaseRequest {
    /**
     * Null until setTransform is called; the getter casts the wildcard type to exact parameter
     * types.
     */
    private Function2<? super String,? super Bitmap, Bitmap> transform;

    private final Function1<ImageResult, Unit> callback;

    public ImageRequest(Function1<? super ImageResult, Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.callback = (Function1)block;
    }

    public final Function2<String, Bitmap, Bitmap> getTransform() {
        return (Function2<String, Bitmap, Bitmap>) transform;
    }

    public final void setTransform(Function2<? super String,? super Bitmap, Bitmap> transform) {
        this.transform = transform;
    }

    @Override
    public void dispatch(Object... obj) {
        Intrinsics.checkParameterIsNotNull(obj, "obj");
        // Example: dispatch(imageResult) invokes the callback, while dispatch() or
        // dispatch(imageResult, other) does nothing.
        ImageResult result = (obj.length == 1 ? obj : null) != null ? (obj[0] instanceof ImageResult ? (ImageResult) obj[0] : null) : null;
        if (result != null) {
            callback.invoke(result);
        }
    }

    public static final class ImageResult extends BaseResult {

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

        private final Bitmap bitmap;

        public final Bitmap getBitmap() {
            return bitmap;
        }

        private final byte[] data;

        public final byte[] getData() {
            return data;
        }

        /**
         * Only url and from are checked; bitmap, data and tags may be null, and both arrays are
         * kept by reference.
         */
        public ImageResult(String url, Headers headers, Event from, int code, Bitmap bitmap, byte[] data, byte[] tags) {
            Intrinsics.checkParameterIsNotNull(url, "url");
            Intrinsics.checkParameterIsNotNull(from, "from");
            this.url = url;
            this.headers = headers;
            this.from = from;
            this.code = code;
            this.bitmap = bitmap;
            this.data = data;
            this.tags = tags;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ImageResult)) {
                return false;
            }
            ImageResult result = (ImageResult) other;
            // data and tags go through Object.equals, so only the same array instances match.
            if (Intrinsics.areEqual(getUrl(), result.getUrl()) && Intrinsics.areEqual(getHeaders(), result.getHeaders()) && Intrinsics.areEqual(getSource(), result.getSource()) && getCode() == result.getCode() && Intrinsics.areEqual(this.bitmap, result.bitmap) && Intrinsics.areEqual(this.data, result.data) && Intrinsics.areEqual(this.tags, result.tags)) {
                return true;
            }
            return false;
        }

        /**
         * Folds url, headers, source, code, bitmap, data contents and tags contents with
         * multiplier 31, using 0 for nulls.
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
            hashCode = hashCode * 31;
            Headers headers = getHeaders();
            if (headers != null) {
                i = headers.hashCode();
            }
            int hashCode2 = (((((hashCode + i) * 31) + (getSource() != null ? getSource().hashCode() : 0)) * 31) + getCode()) * 31;
            int hashCode3 = this.bitmap != null ? this.bitmap.hashCode() : 0;
            // Adding in reverse operand order gives the same sum, so the fold matches the pattern
            // used for earlier fields.
            hashCode3 = (hashCode3 + hashCode2) * 31;
            hashCode2 = this.data != null ? Arrays.hashCode(this.data) : 0;
            hashCode2 = (hashCode3 + hashCode2) * 31;
            i = this.tags != null ? Arrays.hashCode(this.tags) : 0;
            return hashCode2 + i;
        }

        public String toString() {
            // Prints both arrays in full, so this can be long for real image data.
            return "Result(url=" + getUrl() + ", headers=" + getHeaders() + ", from=" + getSource() + ", code=" + getCode() + ", bitmap=" + this.bitmap + ", data=" + Arrays.toString(this.data) + ", tags=" + Arrays.toString(this.tags) + ")";
        }

        private final byte[] tags;

        public final byte[] getTags() {
            return tags;
        }
    }
}
