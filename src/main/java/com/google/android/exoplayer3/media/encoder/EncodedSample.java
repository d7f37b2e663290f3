/*
 * Pairs one encoded frame's bytes with its MediaCodec.BufferInfo, so the frame can be queued and
 * written to the muxer later.
 */
package com.google.android.exoplayer3.media.encoder;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class EncodedSample {


    private ByteBuffer buffer;
    private MediaCodec.BufferInfo bufferInfo;
    private boolean isVideo;

    /**
     * wrap shares the given array instead of copying it, and bufferInfo is kept by reference, so
     * callers must not reuse either one.
     */
    public EncodedSample(byte[] buffer, MediaCodec.BufferInfo bufferInfo, boolean isVideo) {
        this.buffer = ByteBuffer.wrap(buffer);
        this.bufferInfo = bufferInfo;
        this.isVideo = isVideo;
    }

    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

}
