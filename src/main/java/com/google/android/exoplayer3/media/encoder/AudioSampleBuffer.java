/*
 * Process-wide PCM staging area: a lazily created singleton around a RingBuffer that starts at
 * 5,242,880 bytes (1024 * 1024 * 5) and grows as needed. Producers write raw bytes, and
 * AudioEncoder reads them into codec input buffers.
 */
package com.google.android.exoplayer3.media.encoder;

import java.nio.ByteBuffer;

public class AudioSampleBuffer {

     private static AudioSampleBuffer instance;
     private RingBuffer ringBuffer = new RingBuffer(1024 * 1024 * 5);

     public static synchronized  AudioSampleBuffer getInstance() {
        if (instance == null) instance = new AudioSampleBuffer();
        return instance;
    }

    public void write(byte[] data, int offset, int length) {
        ringBuffer.write(data, offset, length);
    }

    /**
     * Copies at most what is buffered. For example, asked for 4096 bytes with 1000 buffered, it
     * copies 1000 and sets the limit to position + 1000.
     */
    public int readTo(ByteBuffer buffer, int length) {
        int position = buffer.position();
        int available = ringBuffer.getAvailable();
        if (length > available) length = available;
        byte[] audioData = new byte[length];
        ringBuffer.read(audioData);
        buffer.put(audioData, 0, length);
        buffer.limit(position + length);
        return length;
    }

    public int getAvailable() {
        return ringBuffer.getAvailable();
    }

    public void clear() {
        ringBuffer.clear();
    }
}
