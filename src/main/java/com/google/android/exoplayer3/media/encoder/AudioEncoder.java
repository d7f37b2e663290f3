/*
 * Encodes 16-bit PCM taken from the shared AudioSampleBuffer into AAC with a MediaCodec, and hands
 * the encoded frames to the shared muxer. The constructor creates and starts the codec, and
 * start() runs the run loop on its own thread. That loop feeds and drains the codec only while the
 * muxer is started, PCM is buffered and onStopRequested has set the flag. Encoded frames are
 * copied into EncodedSample objects and parked in audioQueue. drain() then optionally sends end of
 * stream and writes every parked sample to the muxer, under the track index set by the inherited
 * drainOutput.
 */
package com.google.android.exoplayer3.media.encoder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class AudioEncoder extends MediaEncoder implements Runnable {

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Holds encoded samples between the encoding loop and drain(). It is bounded at 100000
     * entries, and once it is full, offer drops the new sample instead of blocking.
     */
    private Queue<EncodedSample> audioQueue;
    /**
     * Each input and output dequeue in drainEncoder waits at most 2000 us (2 ms).
     */
    private final int dequeueTimeoutUs = 2000;
    private int channelCount;
    private int sampleRate;
    private int bitRate;

    private Thread mThread = null;
    /**
     * Timestamp given to the next input buffer. It starts at 0 and advances by the duration of
     * each PCM buffer queued.
     */
    private long presentationTimeUs = 0;
    /**
     * Volatile because start() and stop() change it on the caller's thread while run() polls it on
     * the encoding thread.
     */
    protected volatile boolean running = false;


    public AudioEncoder(MuxerWrapper muxer, EncoderConfig config, OutputListener listener) {
        super(muxer, listener);
        presentationTimeUs = 0;
        sampleRate = config.getAudioSampleRate();
        channelCount = config.getChannelCount();
        bitRate = config.getAudioBitRate();
        audioQueue = new ArrayBlockingQueue<>(100000);
        configureEncoder();
    }

    /**
     * Only an IOException from creating the codec is caught; it is logged and the encoder field is
     * left unset.
     */
    private void configureEncoder() {
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_LEFT | AudioFormat.CHANNEL_IN_RIGHT);
        String logString = " AudioBitrate=" + bitRate + " AudioSamplerate=" + sampleRate + "  NumAudioChannels=" + channelCount;
        Log.i(TAG, "ALEX-DEBUG ==> audio. configure format:" + logString + "  . Encoder out format:" + mediaFormat);

        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "prepareEncoder Audio error:" + e);
        }
    }

    public synchronized void enqueue(EncodedSample encodedSample) {
        audioQueue.offer(encodedSample);
    }

    /**
     * A Thread cannot be started twice, so a fresh one wraps this runnable when the previous one
     * has finished. The running check stops a second start() from launching another loop.
     */
    public void start() {
        if (!running) {
            running = true;
            if (mThread == null || !mThread.isAlive()) {
                mThread = new Thread(this);
            }
            mThread.start();
        }
    }

    /**
     * Clearing running makes run() leave its loop, and join waits until it has also cleared the
     * shared PCM buffer.
     */
    public void stop() {
        stopRequested = false;
        running = false;
        try {
            mThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStopRequested() {
        stopRequested = true;
    }

    @Override
    public void run() {
        // An exception in one pass is logged and the loop carries on with the next pass.
        while (running) {
            if (isMuxerStarted()) {
                try {
                    if (AudioSampleBuffer.getInstance().getAvailable() > 0 && stopRequested) {
                        drainEncoder(false);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "run Audio error:" + e);
                }
            }
        }
        // Any PCM still unread in the shared buffer is discarded when the loop ends.
        AudioSampleBuffer.getInstance().clear();
        Log.i(TAG, "COMPOSE-DEBUG audioEncode thread exit.");
    }

    /**
     * With endOfStream true, the codec is first sent end of stream and drained until its
     * end-of-stream buffer appears. Then all queued samples go to the muxer in order; the muxer
     * drops them with a warning if it has not started.
     */
    public void drain(boolean endOfStream) {
        if (endOfStream) {
            drainEncoder(true);
        }

        while (!audioQueue.isEmpty()) {
            EncodedSample data = audioQueue.poll();
            muxer.writeSampleData(trackIndex, data.getByteBuffer(), data.getBufferInfo());
        }
    }

    private void drainEncoder(boolean endOfStream) {
        // Feeding step: if the codec offers an input buffer within the timeout, it gets either the
        // end-of-stream flag or as much buffered PCM as fits. Either way it is stamped with
        // presentationTimeUs before that value is advanced.
        int inputBufferIndex = encoder.dequeueInputBuffer(dequeueTimeoutUs);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = encoder.getInputBuffer(inputBufferIndex);
            try {
                inputBuffer.clear();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (endOfStream) {
                encoder.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                // After clear() the buffer's position is 0, and readTo sets the limit to the bytes
                // copied. So limit() is the payload size even when less PCM was buffered than the
                // buffer can hold.
                AudioSampleBuffer.getInstance().readTo(inputBuffer, inputBuffer.remaining());
                encoder.queueInputBuffer(inputBufferIndex, 0, inputBuffer.limit(), presentationTimeUs, 0);
                // Two bytes per sample per channel (16-bit PCM). Example: 4096 stereo bytes are
                // 1024 frames; at 44100 Hz the timestamp advances by 23219 us.
                long sampleCount = ((long) inputBuffer.limit()) / (2L * channelCount);
                float usPerSample = 1000000.0f / ((float) sampleRate);
                presentationTimeUs += (long) (((float) sampleCount) * usPerSample);
            }
        }

        MediaCodec.BufferInfo bufferInfo;
        do {
            // A new BufferInfo is needed for each buffer because EncodedSample keeps the
            // reference; reusing one would rewrite the size and timestamp of samples already
            // queued.
            bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, dequeueTimeoutUs);
            // Returns as soon as no output is ready within the timeout. Otherwise it loops until a
            // buffer flagged end of stream arrives.
            if (outputBufferIndex < 0) {
                return;
            }
            ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferIndex);
            // Codec-config buffers, whose flags equal exactly BUFFER_FLAG_CODEC_CONFIG, get size 0
            // and are not queued as samples.
            if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                bufferInfo.size = 0;
            }
            if (bufferInfo.size > 0) {
                // The buffer is narrowed to the valid region before copying out, because the codec
                // may place data at a nonzero offset.
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                byte[] encodedData = new byte[bufferInfo.size];
                outputBuffer.get(encodedData);
                enqueue(new EncodedSample(encodedData, bufferInfo, false));
            }
            encoder.releaseOutputBuffer(outputBufferIndex, false);
        } while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);
        // An end-of-stream buffer that arrives when none was requested is only logged.
        if (!endOfStream) {
            Log.w(TAG, "reached end of stream unexpectedly");
        }
    }

    @Override
    protected boolean isVideo() {
        return false;
    }

}
