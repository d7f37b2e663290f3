/*
 * Wraps an OkHttp ResponseBody so that, when a DiskCache.Editor is supplied, every byte the
 * consumer reads is also written to the editor's stream 0. At end of stream the copy is flushed,
 * closed and committed. A read error, or a close that cannot drain the rest quickly, aborts the
 * edit instead. Without an editor the original source passes straight through. Length and content
 * type always come from the wrapped body. BitmapFactory and EXIF options travel with the body for
 * whoever decodes it.
 */
package com.sysatro.cache;

import android.graphics.BitmapFactory;

import kotlin.jvm.internal.Intrinsics;

import okio.Source;
import okio.Timeout;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

public final class CachingResponseBody extends ResponseBody {
    private BitmapFactory.Options decodeOptions;
    private ExifOptions exifOptions;
    private BufferedSource bufferedSource;
    private final ResponseBody responseBody;
    private final DiskCache.Editor editor;

    public CachingResponseBody(ResponseBody responseBody, DiskCache.Editor editor) {
        super();
        this.responseBody = responseBody;
        this.editor = editor;
    }

    @Override
    public long contentLength() {
        return this.responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        BufferedSource bodySource;
        // Without an editor nothing is cached, and each call returns the wrapped body's own
        // source.
        if (this.editor == null) {
            bodySource = this.responseBody.source();
            Intrinsics.checkExpressionValueIsNotNull(bodySource, "responseBody.source()");
        } else {
            // Wrapped only once, so repeated source() calls share one stream and the editor's
            // output is opened only once.
            if (this.bufferedSource == null) {
                this.bufferedSource = Okio.buffer(wrapSource(this.responseBody.source(), this.editor));
            }
            bodySource = this.bufferedSource;
            if (bodySource == null) {
                Intrinsics.throwNpe();
            }
        }
        return bodySource;
    }

    private Source wrapSource(Source delegate, DiskCache.Editor editor) {
        return new CachingResponseBody.CacheWritingSource(delegate, editor);
    }

    @Override
    public MediaType contentType() {
        return this.responseBody.contentType();
    }

    public final BitmapFactory.Options getDecodeOptions() {
        return decodeOptions;
    }

    public final void setDecodeOptions(BitmapFactory.Options decodeOptions) {
        this.decodeOptions = decodeOptions;
    }

    public final void setExifOptions(ExifOptions exifOptions) {
        this.exifOptions = exifOptions;
    }

    public final ExifOptions getExifOptions() {
        return this.exifOptions;
    }

    // Copies everything read from the delegate into the disk cache editor
    public static final class CacheWritingSource implements Source {
        private final BufferedSink cacheSink;
        private boolean cacheRequestClosed;
        final Source source;
        final DiskCache.Editor editor;

        CacheWritingSource(Source delegate, DiskCache.Editor editor) {
            this.source = delegate;
            this.editor = editor;
            BufferedSink bufferedSink;
            // Opening stream 0 here means the cache file is created as soon as source() first
            // wraps the body, before any byte is read.
            bufferedSink = Okio.buffer(Okio.sink(this.editor.newOutputStream(0)));
            Intrinsics.checkExpressionValueIsNotNull(bufferedSink, "Okio.buffer(Okio.sink(editor.newOutputStream(0)))");
            this.cacheSink = bufferedSink;
        }

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
            Intrinsics.checkParameterIsNotNull(sink, "sink");
            long read;
            try {
                read = this.source.read(sink, byteCount);
            } catch (IOException e) {
                // The edit is aborted before the read failure is rethrown, so a partial copy is
                // never committed.
                if (!this.cacheRequestClosed) {
                    this.cacheRequestClosed = true;
                    this.editor.abort();
                }
                throw e;
            }
            // Only a clean end of stream commits; the sink is flushed and closed first so all
            // buffered bytes reach the editor.
            if (read == -1L) {

                if (!this.cacheRequestClosed) {
                    this.cacheRequestClosed = true;
                    this.cacheSink.flush();
                    this.cacheSink.close();
                    this.editor.commit();
                }
                return -1L;
            } else {
                // The delegate appended read bytes at the end of sink, so they start at
                // sink.size() - read. Example: sink held 100 bytes and read returns 50, giving
                // size 150, so bytes 100 to 149 are copied.
                sink.copyTo(this.cacheSink.buffer(), sink.size() - read, read);
                // Writes full segments to the cache file right away, so the copy does not all stay
                // in memory until commit.
                this.cacheSink.emitCompleteSegments();
                return read;
            }
        }

        @Override
        public Timeout timeout() {
            Timeout timeout = this.source.timeout();
            Intrinsics.checkExpressionValueIsNotNull(timeout, "source.timeout()");
            return timeout;
        }

        @Override
        public void close() throws IOException {
            // Util.discard tries to read the rest within 100 ms; reaching the end goes through
            // read and commits. If draining fails or times out, the edit is aborted. The delegate
            // is closed in every case.
            if (!(this.cacheRequestClosed || Util.discard(this, 100, TimeUnit.MILLISECONDS))) {
                if (!this.cacheRequestClosed) {
                    this.cacheRequestClosed = true;
                    this.editor.abort();
                }
            }
            this.source.close();
        }
    }
}
