/*
 * Two ways to hand a frame to a sink. Each defaults to returning false, so an implementation
 * overrides only the form it accepts.
 */
package com.google.android.exoplayer3.media.encoder;

import java.nio.ByteBuffer;

public interface FrameSink {

    default boolean writeFrame(ByteBuffer byteBuffer, long timestamp, int trackType, int size, int encoding) { return false; }
    default boolean writeFrameData(byte[] frameData, int size, int frameIndex, long offset, int isSuspect, int encoding, int based) { return false;}

}
