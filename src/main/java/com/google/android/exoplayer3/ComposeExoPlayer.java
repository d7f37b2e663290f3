/*
 * Builds a SimpleExoPlayer whose renderers factory holds two volatile hooks: a frame lock and a
 * FrameSink. setEncodeResult and setFrameSink write these hooks, and the playback threads read
 * them. The custom video renderer blocks on the lock after each output buffer is released. The
 * wrapped audio sink copies each new PCM buffer to the sink before the real sink plays it. Setting
 * either hook to null turns its behaviour off.
 */
package com.google.android.exoplayer3;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.ForwardingAudioSink;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer3.media.encoder.EncodeResult;
import com.google.android.exoplayer3.media.encoder.FrameSink;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The player an export drives (ComposeRender and Mp4ComposeRender use it as a ComposePlayer): while
 * a FrameSink is set, the decoded audio is handed to it as well as played; while recording, each
 * released video frame waits until the effect renderer has drawn it (the EncodeResult's frame lock
 * is notified per drawn frame), so the encoder gets every frame of the range.
 */
public class ComposeExoPlayer extends SimpleExoPlayer implements ComposePlayer {

    /** Longest wait for one frame to be drawn before the next is released. */
    private static final long FRAME_WAIT_MS = 100;

    /**
     * Kept so the setters can reach the same factory instance whose renderers read the hooks.
     */
    private final ComposeRenderersFactory renderersFactory;

    public ComposeExoPlayer(Context context) {
        this(context, new ComposeRenderersFactory(context));
    }

    /**
     * The factory is made before super so one instance is both handed to the builder and stored.
     */
    private ComposeExoPlayer(Context context, ComposeRenderersFactory renderersFactory) {
        super(new SimpleExoPlayer.Builder(context, renderersFactory));
        this.renderersFactory = renderersFactory;
    }

    @Override
    public void setEncodeResult(EncodeResult result) {
        // A null or failed result clears the lock, so frames are released without waiting.
        renderersFactory.frameLock = result != null && result.isSuccess() ? result.getResult() : null;
    }

    @Override
    public void setFrameSink(FrameSink sink) {
        renderersFactory.frameSink = sink;
    }

    private static final class ComposeRenderersFactory extends DefaultRenderersFactory {

        /**
         * Volatile because the setters run on the caller's thread and the renderer and sink read
         * on playback threads.
         */
        volatile FrameSink frameSink;
        volatile Object frameLock;

        ComposeRenderersFactory(Context context) {
            super(context);
        }

        @Override
        protected void buildVideoRenderers(Context context, int extensionRendererMode,
                                           MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback,
                                           Handler eventHandler, VideoRendererEventListener eventListener,
                                           long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
            // Only this MediaCodec video renderer is added, in place of the default video
            // renderers.
            out.add(new MediaCodecVideoRenderer(context, mediaCodecSelector, allowedVideoJoiningTimeMs,
                    enableDecoderFallback, eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY) {
                @Override
                protected void renderOutputBuffer(MediaCodecAdapter codec, int index, long presentationTimeUs) {
                    // The wait comes after super, so the frame is already released to the surface
                    // before this thread blocks.
                    super.renderOutputBuffer(codec, index, presentationTimeUs);
                    awaitFrameDrawn();
                }

                @Override
                protected void renderOutputBufferV21(MediaCodecAdapter codec, int index, long presentationTimeUs,
                                                     long releaseTimeNs) {
                    super.renderOutputBufferV21(codec, index, presentationTimeUs, releaseTimeNs);
                    awaitFrameDrawn();
                }
            });
        }

        private void awaitFrameDrawn() {
            // Read once into a local, so clearing the field at the same moment cannot leave a null
            // to synchronize on.
            Object lock = frameLock;
            if (lock == null) {
                return;
            }
            synchronized (lock) {
                try {
                    // Returns on notify or after at most 100 ms, so a missed notify delays a frame
                    // rather than stalling playback.
                    lock.wait(FRAME_WAIT_MS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that wait cleared.
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                           boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
            return new ForwardingAudioSink(super.buildAudioSink(context, enableFloatOutput,
                    enableAudioTrackPlaybackParams, enableOffload)) {
                // Stays 16-bit until configure reports the input format's encoding, and is passed
                // to the sink with each buffer.
                private int pcmEncoding = C.ENCODING_PCM_16BIT;
                /** The buffer last handed to the sink: a buffer offered again (not yet fully played) is not handed twice. */
                private ByteBuffer offered;

                @Override
                public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels)
                        throws ConfigurationException {
                    pcmEncoding = inputFormat.pcmEncoding;
                    super.configure(inputFormat, specifiedBufferSize, outputChannels);
                }

                @Override
                public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
                        throws InitializationException, WriteException {
                    FrameSink sink = frameSink;
                    // ExoPlayer offers the same buffer again until it is fully consumed, so the
                    // identity check copies it once. For example, if buffer A returns false,
                    // false, then true, it is written once.
                    if (sink != null && buffer != offered && buffer.hasRemaining()) {
                        // super.handleBuffer reads from the buffer's current position afterwards,
                        // so the sink must leave the position unchanged.
                        sink.writeFrame(buffer, presentationTimeUs, buffer.remaining(), C.TRACK_TYPE_AUDIO, pcmEncoding);
                    }
                    offered = buffer;
                    boolean handled = super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
                    if (handled) {
                        // Cleared once the buffer is fully consumed, so a later buffer reusing the
                        // same object is forwarded again.
                        offered = null;
                    }
                    return handled;
                }

                @Override
                public void flush() {
                    // After a flush the next buffer is new data, even if it is the same object.
                    offered = null;
                    super.flush();
                }
            };
        }
    }
}
