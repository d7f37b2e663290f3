/*
 * Wraps an OkHttp request body so that writing it reports upload progress to a callback, while
 * content length and type come unchanged from the wrapped body. writeTo puts a counting
 * ForwardingSink around the target, buffers it, lets the wrapped body write through it and then
 * flushes. Each chunk that passes adds to a running byte total and, when the length is known and
 * positive, produces a percentage for the callback.
 */
package com.sysatro.cache;

import com.sysatro.bitmap.ProgressCallback;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public final class ProgressRequestBody extends RequestBody {
    private final RequestBody body;
    private BufferedSink bufferedSink;
    private final ProgressCallback progressListener;

    private final class ProgressSink extends ForwardingSink {
        /**
         * -2 marks "not yet looked up", so it cannot be confused with the -1 that RequestBody uses
         * for an unknown length.
         */
        private long contentLength = -2;
        private long totalWritten;

        ProgressSink(Sink sink) {
            super(sink);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            Intrinsics.checkParameterIsNotNull(source, "source");
            // Bytes are forwarded before counting, so progress is reported only for data the next
            // sink has accepted.
            super.write(source, byteCount);
            // The content length is looked up once, on the first write
            if (this.contentLength == -2) {
                this.contentLength = ProgressRequestBody.this.contentLength();
            }
            this.totalWritten += byteCount;
            // An unknown (-1) or zero length reports nothing, which also keeps the division below
            // from dividing by zero.
            if (this.contentLength > 0) {
                ProgressCallback listener = ProgressRequestBody.this.progressListener;
                // The long division truncates before rounding: 999 of 1000 bytes gives 99 and 2500
                // of 10000 gives 25. The clamp keeps the value within 0 to 100 even if more bytes
                // pass than the declared length.
                int max = Math.max(0, Math.min(100, Math.round(100 * this.totalWritten / this.contentLength)));
                listener.reportProgress(max, this.totalWritten);
            }
        }
    }

    public ProgressRequestBody(RequestBody requestBody, ProgressCallback progressCall) {
        Intrinsics.checkParameterIsNotNull(requestBody, "requestBody");
        Intrinsics.checkParameterIsNotNull(progressCall, "progressCall");
        this.body = requestBody;
        this.progressListener = progressCall;
    }

    @Override
    public long contentLength() throws IOException {
        return this.body.contentLength();
    }

    @Override
    public MediaType contentType() {
        return this.body.contentType();
    }

    @Override
    public void writeTo(BufferedSink target) throws IOException {
        if (target != null) {
            // Each call wraps its own target, so a retry or redirect writes to the new sink and
            // counts its bytes from zero.
            this.bufferedSink = Okio.buffer(wrapSink(target));
            BufferedSink sink = this.bufferedSink;
            if (sink != null) {
                this.body.writeTo(sink);
                // Without this flush, bytes still held in the buffer would neither reach the
                // target nor be counted before writeTo returns.
                sink.flush();
            }
        }
    }

    private final Sink wrapSink(BufferedSink target) {
        return new ProgressSink((Sink) target);
    }
}
