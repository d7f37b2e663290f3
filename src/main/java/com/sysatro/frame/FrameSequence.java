/*
 * Decodes image bytes into a frame sequence. Data that starts with the GIF signature and has a
 * header that parses with at least one frame keeps the raw bytes and parsed header for
 * frame-by-frame decoding. Anything else is decoded once by BitmapFactory into a single still
 * bitmap. Width, height, frame count and loop count come from whichever of the two is present, and
 * frames are drawn through Decoder objects created from the sequence.
 */
package com.sysatro.frame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A decoded image with one or more frames. GIF data is decoded frame by frame with glide's gif
 * decoder; any other format BitmapFactory can read (e.g. WebP, PNG, JPEG) is a single frame.
 */
public final class FrameSequence {
    private final byte[] data;
    private final GifHeader gifHeader;
    private final Bitmap still;
    private final int width;
    private final int height;

    private FrameSequence(byte[] data, GifHeader gifHeader, Bitmap still, int width, int height) {
        this.data = data;
        this.gifHeader = gifHeader;
        this.still = still;
        this.width = width;
        this.height = height;
    }

    public static FrameSequence decodeByteArray(byte[] data) {
        // A GIF whose header reports an error or has no frames falls through to BitmapFactory, and
        // if that also fails the call throws IllegalArgumentException.
        if (data.length >= 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            GifHeader header = new GifHeaderParser().setData(data).parseHeader();
            if (header.getStatus() == GifDecoder.STATUS_OK && header.getNumFrames() > 0) {
                return new FrameSequence(data, header, null, header.getWidth(), header.getHeight());
            }
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("cannot decode frames");
        }
        return new FrameSequence(data, null, bitmap, bitmap.getWidth(), bitmap.getHeight());
    }

    public static FrameSequence decodeStream(InputStream stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole stream into memory in 16 KB chunks before decoding, and a read error
        // surfaces as IllegalArgumentException; closing the stream is left to the caller.
        byte[] buffer = new byte[16 * 1024];
        try {
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return decodeByteArray(out.toByteArray());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameCount() {
        return gifHeader != null ? gifHeader.getNumFrames() : 1;
    }

    /** 0 means loop forever. */
    public int getDefaultLoopCount() {
        if (gifHeader == null) {
            return 1;
        }
        // A throwaway decoder reads the loop count from the data, and a negative result is
        // reported as 1, the same as for a still image.
        int count = new StandardGifDecoder(NoPoolProvider.INSTANCE, gifHeader, ByteBuffer.wrap(data)).getNetscapeLoopCount();
        return count < 0 ? 1 : count;
    }

    public boolean isOpaque() {
        // GIF sequences have no still bitmap, so they always report false.
        return still != null && !still.hasAlpha();
    }

    public Decoder createDecoder() {
        return new Decoder();
    }

    /** Draws frames into caller-owned bitmaps of the sequence's size. */
    public final class Decoder {
        /**
         * Each Decoder wraps the shared byte array in its own ByteBuffer, so separate decoders
         * keep separate frame positions.
         */
        private final StandardGifDecoder gif = gifHeader != null
                ? new StandardGifDecoder(NoPoolProvider.INSTANCE, gifHeader, ByteBuffer.wrap(data)) : null;

        /**
         * Renders frame frameNr into output and returns how long it shows, in milliseconds.
         * previousFrameNr is the frame output already holds, or below 0 when it holds none.
         */
        public long decodeFrame(int frameNr, Bitmap output, int previousFrameNr) {
            Canvas canvas = new Canvas(output);
            // Clears output first, so pixels from an earlier frame never show through transparent
            // areas.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (gif == null) {
                canvas.drawBitmap(still, 0f, 0f, null);
                return 0;
            }
            // The gif decoder only moves forward, so asking for the current frame or an earlier
            // one restarts it from the beginning.
            if (gif.getCurrentFrameIndex() >= frameNr) {
                gif.resetFrameIndex();
            }
            Bitmap frame = null;
            // Decodes every frame up to frameNr in turn, since each GIF frame may draw over the
            // one before; for example, going from frame 2 to frame 5 decodes 3, 4 and 5.
            while (gif.getCurrentFrameIndex() < frameNr) {
                gif.advance();
                frame = gif.getNextFrame();
            }
            if (frame != null) {
                canvas.drawBitmap(frame, 0f, 0f, null);
            }
            return gif.getDelay(frameNr);
        }

        public void destroy() {
            if (gif != null) {
                gif.clear();
            }
        }
    }

    /**
     * Allocates a fresh bitmap or array on every request and does nothing on release, which leaves
     * freed buffers to the garbage collector.
     */
    private static final class NoPoolProvider implements GifDecoder.BitmapProvider {
        static final NoPoolProvider INSTANCE = new NoPoolProvider();

        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
