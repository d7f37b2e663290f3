/*
 * Records a rendered export range into an MP4 file. start configures an AVC encoder fed through
 * its input surface, optionally starts an AudioEncoder, and registers tracks on a MuxerWrapper.
 * onFrameRendered is then called on the rendering thread for each frame: it copies the frame
 * texture onto that input surface through a second EGL context that shares textures, and drains
 * encoded output into the muxer. stopRecording ends both streams, drains them, closes the muxer
 * and tears down EGL. The recording and videoEnded flags are shared across threads and gate every
 * frame.
 */
package com.google.android.exoplayer3.media.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.util.GlUtil;
import com.google.android.exoplayer3.compose.render.EncoderFrameListener;
import com.google.android.exoplayer3.media.VertexData;
import com.google.android.exoplayer3.media.gl.egl.EglCore;
import com.google.android.exoplayer3.media.gl.egl.EglWindowSurface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the rendered frames of an export range into an MP4: an AVC encoder fed through its input
 * surface (each frame texture is drawn there on the rendering thread, sharing its EGL context) and,
 * when the config asks for audio, an AudioEncoder reading the shared AudioSampleBuffer. Both write
 * into one MuxerWrapper.
 */
public class MovieEncoder implements EncoderFrameListener, MediaEncoder.OutputListener {

    /** Progress and state of one encoding session. */
    public interface Listener {
        /**
         * Called once the video codec is configured and started, before any audio encoder is
         * created.
         */
        void onEncoderPrepared();

        /**
         * Called only when start succeeds, right after onEncoderWaitReady, with the codec's input
         * surface.
         */
        void onSurfaceCreated(Surface inputSurface);

        /**
         * Called when start has succeeded; the EGL side is not built until the first frame
         * arrives.
         */
        void onEncoderWaitReady();

        /**
         * Called on the rendering thread once the first frame has built the encoder's EGL context,
         * surface and program.
         */
        void onEncoderReady();

        /** Microseconds rendered since the first frame. */
        void onProgress(long renderingTimeUs);

        /**
         * Called once, for the first frame whose time since the first frame reaches durationUs.
         */
        void onVideoEnded();

        /**
         * Called with the output path only when stopRecording completes without an exception.
         */
        void onEncodeFinished(String fileName);

        /**
         * Error -1 comes from start and -2 from stopRecording; the message is the exception's, or
         * "null" when it has none.
         */
        void onEncodeError(int error, String errorMsg);
    }

    private static final String TAG = "MovieEncoder";
    /**
     * Passes positions through and flips t, so the quad corner with t 1 samples the texture at t 0
     * and the reverse.
     */
    private static final String VERTEX_SHADER = "attribute vec4 a_position;\nattribute vec3 a_texcoord;\n"
            + "varying vec2 v_texcoord;\nvoid main() {\n  gl_Position = a_position;\n"
            + "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n}\n";
    /**
     * Copies the bound 2D texture unchanged.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\nuniform sampler2D tex_sampler_0;\n"
            + "varying vec2 v_texcoord;\nvoid main() {\n  gl_FragColor = texture2D(tex_sampler_0, v_texcoord);\n}\n";

    private final EncoderConfig config;
    private Listener listener;
    private MuxerWrapper muxer;
    private MediaCodec videoCodec;
    private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until the codec reports its output format; samples drained before that are not
     * written.
     */
    private int videoTrack = -1;
    private AudioEncoder audioEncoder;
    private Surface inputSurface;
    private EglCore eglCore;
    private EglWindowSurface eglSurface;
    /**
     * When null, the context current on the rendering thread at the first frame is shared instead.
     */
    private EGLContext sharedContext;
    private int program;
    private GlUtil.Attribute[] attributes;
    private GlUtil.Uniform[] uniforms;

    /**
     * Set only after start succeeds and cleared first in stopRecording, so frames outside a
     * session are ignored and a second stop does nothing.
     */
    private volatile boolean recording;
    private volatile boolean videoEnded;
    /**
     * A negative value means the first rendered frame's own time becomes zero.
     */
    private volatile long firstFrameUs = -1;
    private volatile long videoPtsUs;
    private long durationUs;

    public MovieEncoder(EncoderConfig config) {
        this.config = config;
        this.sharedContext = config.getEglContext();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The context the frame textures live in; a new one rebuilds the encoder's EGL surface. */
    public void updateSharedContext(EGLContext eglContext) {
        // releaseEgl nulls eglCore, so the next onFrameRendered builds a new context sharing the
        // new one.
        if (eglContext != null && !eglContext.equals(sharedContext)) {
            sharedContext = eglContext;
            releaseEgl();
        }
    }

    /**
     * Starts a session: frames are timed from firstFrameUs (or from the first frame when negative)
     * and the video ends once durationUs is rendered.
     */
    public void start(long firstFrameUs, long durationUs) {
        this.firstFrameUs = firstFrameUs;
        this.durationUs = durationUs;
        this.videoEnded = false;
        this.videoPtsUs = 0;
        this.videoTrack = -1;
        try {
            // Any failure below releases what was created and reports error -1; recording then
            // stays false.
            muxer = new MuxerWrapper(config.getOutputFile());
            boolean audio = config.isUseAudioInput();
            // Two tracks are expected with audio, else one.
            muxer.setExpectedTrackCount(audio ? 2 : 1);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    config.getVideoWidth(), config.getVideoHeight());
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.getVideoBitRate());
            format.setInteger(MediaFormat.KEY_FRAME_RATE, config.getVideoFrameRate());
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.getIFrameInterval());
            // A level is set only together with a positive profile; zero or negative values leave
            // the codec's defaults.
            if (config.getProfile() > 0) {
                format.setInteger(MediaFormat.KEY_PROFILE, config.getProfile());
                if (config.getLevel() > 0) {
                    format.setInteger(MediaFormat.KEY_LEVEL, config.getLevel());
                }
            }
            videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface is created after configure and before start, the order MediaCodec
            // requires.
            inputSurface = videoCodec.createInputSurface();
            videoCodec.start();
            if (listener != null) {
                listener.onEncoderPrepared();
            }
            if (audio) {
                audioEncoder = new AudioEncoder(muxer, config, this);
                // The AAC track is added up front from its config, so the muxer starts with the
                // video track; the encoded samples wait in the encoder's queue until stop.
                audioEncoder.trackIndex = muxer.addTrack(aacFormat());
                audioEncoder.onStopRequested();
                audioEncoder.start();
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start failed: " + e);
            releaseCodecs();
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
            if (listener != null) {
                listener.onEncodeError(-1, String.valueOf(e.getMessage()));
            }
            return;
        }
        recording = true;
        if (listener != null) {
            listener.onEncoderWaitReady();
            listener.onSurfaceCreated(inputSurface);
        }
    }

    /** Runs on the rendering thread, with the context that owns textureId current. */
    @Override
    public void onFrameRendered(int textureId, long presentationTimeUs) {
        // Frames outside a session or after the range has ended are dropped before any EGL work.
        if (!recording || videoEnded) {
            return;
        }
        if (firstFrameUs < 0) {
            firstFrameUs = presentationTimeUs;
        }
        // Example: with firstFrameUs 1,000,000 and a frame at 1,040,000 the relative time is
        // 40,000 µs; earlier frames clamp to 0.
        long relativeUs = Math.max(0, presentationTimeUs - firstFrameUs);
        // The caller's display, surfaces and context are saved so they can be made current again
        // after drawing to the encoder surface.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext context = EGL14.eglGetCurrentContext();
        if (eglCore == null) {
            // The recordable config lets EGL render into the codec's input surface; sharing the
            // context makes textureId valid in the new one.
            eglCore = new EglCore(sharedContext != null ? sharedContext : context, EglCore.FLAG_RECORDABLE);
            eglSurface = new EglWindowSurface(eglCore, inputSurface, false);
            eglSurface.bindSurface();
            initProgram();
            if (listener != null) {
                listener.onEncoderReady();
            }
        } else {
            eglSurface.bindSurface();
        }
        GLES20.glUseProgram(program);
        // The sampler is pointed at this frame's texture on unit 0 before binding; the attributes
        // feed the four strip vertices of the full-screen quad.
        for (GlUtil.Uniform uniform : uniforms) {
            if ("tex_sampler_0".equals(uniform.name)) {
                uniform.setSamplerTexId(textureId, 0);
            }
            uniform.bind();
        }
        for (GlUtil.Attribute attribute : attributes) {
            attribute.bind();
        }
        GLES20.glViewport(0, 0, config.getVideoWidth(), config.getVideoHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError();
        // The time is given in nanoseconds, so 40,000 µs becomes 40,000,000 ns; the swap in
        // unbindSurface then submits the frame to the codec.
        eglSurface.setPresentationTime(relativeUs * 1000L);
        eglSurface.unbindSurface();
        // Restored only when a display was current, so the caller keeps drawing to its own
        // surface.
        if (display != null && display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, draw, read, context);
        }
        // A non-blocking drain moves whatever output is ready into the muxer after each frame.
        drainVideo(false);
        videoPtsUs = relativeUs;
        if (listener != null) {
            listener.onProgress(relativeUs);
        }
        // Example: with durationUs 5,000,000, the frame at relative 5,000,000 µs or later sets
        // videoEnded and later frames are skipped.
        if (relativeUs >= durationUs) {
            videoEnded = true;
            if (listener != null) {
                listener.onVideoEnded();
            }
        }
    }

    /** Whether the frames of the whole range have been encoded. */
    public boolean isVideoEnded() {
        return videoEnded;
    }

    /** Time of the last encoded video frame, from the first one, in microseconds. */
    public long getVideoPtsUs() {
        return videoPtsUs;
    }

    /** Ends the streams, closes the file and reports it. */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        String file = config.getOutputFile();
        try {
            // Ending input on the surface lets drainVideo wait for the end-of-stream buffer, so
            // every queued frame reaches the muxer before the codec stops.
            if (videoCodec != null) {
                videoCodec.signalEndOfInputStream();
                drainVideo(true);
            }
            if (audioEncoder != null) {
                audioEncoder.stop();
                audioEncoder.drain(true);
                audioEncoder.release();
                audioEncoder = null;
            }
            if (videoCodec != null) {
                videoCodec.stop();
                videoCodec.release();
                videoCodec = null;
                // The muxer is released only after both encoders have been drained.
                if (muxer != null) {
                    muxer.release();
                }
            }
        } catch (RuntimeException e) {
            // On failure the codecs are released and the muxer aborted; the finally block still
            // frees EGL and the input surface, and onEncodeFinished is skipped.
            Log.e(TAG, "stop failed: " + e);
            releaseCodecs();
            if (listener != null) {
                listener.onEncodeError(-2, String.valueOf(e.getMessage()));
            }
            return;
        } finally {
            // EGL objects are dropped in every outcome, so the next session rebuilds them on its
            // first frame.
            releaseEgl();
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
        }
        if (listener != null) {
            listener.onEncodeFinished(file);
        }
    }

    @Override
    public void onOutputFormatChanged(MediaFormat mediaFormat, boolean isVideo) {
        Log.d(TAG, "output format " + mediaFormat + " video:" + isVideo);
    }

    /**
     * Builds the AAC track format from the config alone, since the track is added before any audio
     * is encoded.
     */
    private MediaFormat aacFormat() {
        int sampleRate = config.getAudioSampleRate();
        int channels = config.getChannelCount();
        // Rates in AAC sampling-frequency-index order; a rate not in the table keeps index 4
        // (44100).
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        int index = 4;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == sampleRate) {
                index = i;
            }
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.getAudioBitRate());
        // AudioSpecificConfig of AAC LC (object type 2): 5 bits type, 4 bits rate index, 4 bits channels.
        byte[] csd = {(byte) ((2 << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (channels << 3))};
        // Example: 44100 Hz stereo gives index 4 and bytes 0x12, 0x10, from (2<<3)|(4>>1) and
        // ((4&1)<<7)|(2<<3).
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
        return format;
    }

    /**
     * Without endOfStream it returns as soon as no output is ready; with it, each dequeue waits up
     * to 10 ms and the loop runs until the end-of-stream buffer.
     */
    private void drainVideo(boolean endOfStream) {
        while (true) {
            int status = videoCodec.dequeueOutputBuffer(videoInfo, endOfStream ? 10000 : 0);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added once, from the format the codec reports.
                if (videoTrack < 0) {
                    videoTrack = muxer.addTrack(videoCodec.getOutputFormat());
                }
            } else if (status >= 0) {
                ByteBuffer data = videoCodec.getOutputBuffer(status);
                // Codec config data is not written as a sample; it reaches the muxer inside the
                // output format.
                if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    videoInfo.size = 0;
                }
                if (videoInfo.size > 0 && data != null && videoTrack >= 0) {
                    // Position and limit confine the buffer to this sample's bytes.
                    data.position(videoInfo.offset);
                    data.limit(videoInfo.offset + videoInfo.size);
                    muxer.writeSampleData(videoTrack, data, videoInfo);
                }
                videoCodec.releaseOutputBuffer(status, false);
                if ((videoInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Runs with the encoder context current; positions take three floats per vertex and texture
     * coordinates two.
     */
    private void initProgram() {
        program = GlUtil.compileProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        attributes = GlUtil.getAttributes(program);
        uniforms = GlUtil.getUniforms(program);
        for (GlUtil.Attribute attribute : attributes) {
            if (attribute.name.equals("a_position")) {
                attribute.setBuffer(VertexData.POSITIONS, 3);
            } else if (attribute.name.equals("a_texcoord")) {
                attribute.setBuffer(VertexData.TEX_COORDS, 2);
            }
        }
    }

    /**
     * Used on failure paths, where the muxer is aborted rather than released.
     */
    private void releaseCodecs() {
        if (audioEncoder != null) {
            audioEncoder.release();
            audioEncoder = null;
        }
        if (videoCodec != null) {
            videoCodec.release();
            videoCodec = null;
        }
        if (muxer != null) {
            muxer.abort();
            muxer = null;
        }
    }

    /**
     * Clears the program, surface and context, so the next frame recreates them.
     */
    private void releaseEgl() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }
}
