/*
 * Base for encoders that each own one MediaCodec and write to a MuxerWrapper shared with other
 * encoders. drainOutput takes at most one output buffer per call. A format change adds this
 * encoder's track once and notifies the listener with isVideo(). A real buffer adds the track if
 * that has not happened yet, and is written only once the muxer has started. release shuts the
 * codec down and releases the muxer, which closes the file only after every added track has called
 * it.
 */
package com.google.android.exoplayer3.media.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public abstract class MediaEncoder {


    protected final String TAG = this.getClass().getSimpleName();

    protected MuxerWrapper muxer;
    protected MediaCodec encoder;
    /**
     * Reused by every drainOutput call; the codec overwrites it on each dequeue.
     */
    protected MediaCodec.BufferInfo bufferInfo;

    protected final boolean keyFrameOnly = false;
    /**
     * drainOutput waits up to 1000 us (1 ms) for an output buffer.
     */
    protected final int timeoutUs = 1000;
    protected long lastPresentationTimeUs = 0;
    /**
     * Stays -1 until the muxer assigns a track; drainOutput checks it so each encoder adds its
     * track only once.
     */
    protected int trackIndex = -1;
    protected boolean eosReceived = false;
    /**
     * Volatile so that a value set on one thread is seen by a subclass's encoding loop.
     */
    protected volatile boolean stopRequested = false;


    public MediaEncoder(MuxerWrapper muxer, OutputListener listener) {
        this.muxer = muxer;
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.listener = listener;
    }


    protected abstract void onStopRequested();

    protected abstract boolean isVideo();


    private OutputListener listener;

    public interface OutputListener {
        void onOutputFormatChanged(MediaFormat mediaFormat, boolean isVideo);
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void drainOutput() {
        int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = encoder.getOutputFormat();
            Log.d(TAG, String.format("COMPOSE-DEBUG ==> mMuxer.addTrack, name:%s",encoder.getName()));
            // The guard keeps a repeated format change from adding a second track.
            // MuxerWrapper.addTrack throws IllegalStateException if the muxer has already started.
            if (trackIndex < 0) {
                trackIndex = muxer.addTrack(format);
            }
            Log.d(TAG, "COMPOSE-DEBUG ==> encoder output format changed: " + " TrackIndex=" + trackIndex + "  config:" + format);
            if (listener != null) {
                listener.onOutputFormatChanged(format, isVideo());
            }
        } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
        } else {
            Log.d(TAG, "COMPOSE-DEBUG ==> prepareTrack encoderStatus: " + encoderStatus + " isVideo:" + isVideo());
            // Other negative status codes are only logged. For a real buffer, the track is added
            // here if no format change came first. Output that arrives before the muxer starts is
            // released without being written.
            if (encoderStatus >= 0) {
                if (trackIndex < 0) {
                    Log.d(TAG, "COMPOSE-DEBUG ==> add track for with encoderStatus.");
                    MediaFormat format = encoder.getOutputFormat();
                    trackIndex =  muxer.addTrack(format);
                }
                if (muxer.isStarted()) {
                    ByteBuffer outputBuffer = encoder.getOutputBuffer(encoderStatus);
                    // Codec-config buffers, whose flags equal exactly BUFFER_FLAG_CODEC_CONFIG,
                    // are not written as samples.
                    if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        bufferInfo.size = 0;
                    }
                    if (bufferInfo.size > 0) {
                        byte[] encodedData = new byte[bufferInfo.size];
                        outputBuffer.get(encodedData);// 将outputbuffer转化成byte数组
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                    }
                }
                // Every dequeued buffer is handed back to the codec, written or not, so the codec
                // keeps output buffers to fill.
                encoder.releaseOutputBuffer(encoderStatus, false);
            }
        }
    }

    public boolean isMuxerStarted() {
        return muxer.isStarted();
    }

    /**
     * The codec is torn down only while encoder is set, and encoder is then set to null.
     * muxer.release, however, runs on every call and counts toward the muxer's release total.
     */
    public void release() {
        Log.d(TAG, "COMPOSE-DEBUG media encoder release begin.");
        if (encoder != null) {
            Log.d(TAG, "COMPOSE-DEBUG media encoder release processing1.");
            encoder.flush();
            encoder.stop();
            Log.d(TAG, "COMPOSE-DEBUG media encoder release processing2.");
            encoder.release();
            encoder = null;
        }
        Log.d(TAG, "COMPOSE-DEBUG media encoder release processing3.");
        if (muxer != null) {
            muxer.release();
        }
        Log.d(TAG, "COMPOSE-DEBUG media encoder release end.");
    }

}
