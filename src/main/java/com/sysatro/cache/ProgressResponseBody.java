/*
 * Wraps a ResponseBody so that every read reports progress to a ProgressCallback. The offset is a
 * byte count added to both what has been read and the total length, so a download that continues
 * from offset shows overall progress. source() builds the counting, buffered wrapper once and
 * reuses it. contentLength and contentType come from the wrapped body.
 */
package com.sysatro.cache;

import com.sysatro.bitmap.ProgressCallback;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public final class ProgressResponseBody extends ResponseBody {
    private BufferedSource bufferedSource;
    private final ProgressCallback progressListener;
    private final ResponseBody responseBody;
    private final long offset;

    private final class ProgressSource extends ForwardingSource {
        /**
         * Bytes read through this wrapper only, not counting offset.
         */
        private long totalBytes;

        ProgressSource(Source source) {
            super(source);
        }

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
            Intrinsics.checkParameterIsNotNull(sink, "sink");
            long byteRead = super.read(sink, byteCount);
            // End of stream (-1) adds nothing, but progress is still reported once more with the
            // unchanged total.
            this.totalBytes += byteRead != -1 ? byteRead : 0;
            // Progress counts the already downloaded offset as well
            if (ProgressResponseBody.this.contentLength() > 0) {
                ProgressCallback listener = ProgressResponseBody.this.progressListener;
                // Example: offset 500, contentLength 1500, totalBytes 250 gives 100 × 750 / 2000 =
                // 37 by long division, clamped to 0 to 100. The listener then gets 37 and 750
                // bytes.
                int max = Math.max(0, Math.min(100, Math.round(100 * (this.totalBytes + ProgressResponseBody.this.offset) / (ProgressResponseBody.this.contentLength() + ProgressResponseBody.this.offset))));
                listener.reportProgress(max, ProgressResponseBody.this.offset + this.totalBytes);
            }
            return byteRead;
        }
    }

    public ProgressResponseBody(ResponseBody responseBody, ProgressCallback progressCall, long offset) {
        Intrinsics.checkParameterIsNotNull(responseBody, "responseBody");
        Intrinsics.checkParameterIsNotNull(progressCall, "progressCall");
        this.responseBody = responseBody;
        this.progressListener = progressCall;
        this.offset = offset;
    }

    @Override
    public long contentLength() {
        return this.responseBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return this.responseBody.contentType();
    }

    @Override
    public BufferedSource source() {
        // Built once, so byte counting continues across repeated source() calls.
        if (this.bufferedSource == null) {
            BufferedSource source = this.responseBody.source();
            Intrinsics.checkExpressionValueIsNotNull(source, "responseBody.source()");
            this.bufferedSource = Okio.buffer(source(source));
        }
        BufferedSource current = this.bufferedSource;
        if (current == null) {
            Intrinsics.throwNpe();
        }
        return current;
    }

    private final Source source(Source source) {
        return new ProgressSource(source);
    }
}
