/*
 * Sends decoded video frames to a RenderProcessor without showing them on screen. At construction
 * it makes an EGL context with a pbuffer current on the calling thread and builds an external
 * texture, a SurfaceTexture and outputSurface. setVideoOutput points the player at outputSurface
 * and registers the inner VideoRenderer for frame metadata. Each onFrameAvailable either latches
 * and renders the frame or drops it, depending on renderEnabled. The inner VideoRenderer matches
 * frames to presentation times through a queue keyed by release time. release must run on the
 * constructing thread because it deletes the GL texture and tears down EGL there.
 */
package com.google.android.exoplayer3.compose.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer3.media.gl.render.RangeListener;
import com.google.android.exoplayer3.media.gl.render.RenderProcessor;
import com.google.android.exoplayer3.media.encoder.EglContextCallback;
import com.google.android.exoplayer2.util.GlUtil;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.TimedValueQueue;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Offscreen video sink: the player decodes into outputSurface, which is backed by an external
 * texture, and each frame is passed to a RenderProcessor. The EGL context is made current on the
 * thread that constructs this object.
 */
public class ComposeOfflineSurface implements SurfaceTexture.OnFrameAvailableListener,
        VideoListener {

    protected final String TAG = getClass().getSimpleName();
    /**
     * Pending video size: -1 means nothing is pending. VideoRenderer.renderFrame hands a pending
     * size to the RenderProcessor once and then resets both values to -1.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    /**
     * Last size that was applied. onVideoSizeChanged compares against it so that a repeated report
     * of the same size is not applied again.
     */
    private int lastVideoWidth = -1;
    private int lastVideoHeight = -1;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private SurfaceTexture surfaceTexture;
    private VideoRenderer renderer;
    private Surface outputSurface;
    /**
     * One-element array holding the external texture id. initSurfaceTexture creates it,
     * renderFrame samples it and release deletes it.
     */
    private int[] textureIds;
    private ExoPlayer.VideoComponent videoOutput;
    private EglContextCallback contextListener;
    /**
     * Read on every onFrameAvailable: true renders the frame, false only latches and discards it.
     */
    private boolean renderEnabled = true;
    /**
     * Stays false until the first size reaches the RenderProcessor. Until then frames only request
     * thumbnails instead of being rendered.
     */
    private boolean sizeApplied = false;

    public ComposeOfflineSurface(Context context, boolean renderEnabled,
                                 RenderProcessor videoRenderer) {
        renderer = new VideoRenderer(videoRenderer);
        initEgl();
        initSurfaceTexture();
    }

    /**
     * Returns early when the same player is passed again, so listeners are not registered twice.
     * Passing null only detaches the current player, which release relies on.
     */
    public void setVideoOutput(ExoPlayer.VideoComponent videoOutput) {
        if (videoOutput == this.videoOutput) {
            return;
        }
        // The old player gives up the surface and the metadata listener before the new one is
        // attached, so only one player feeds this surface at a time.
        if (this.videoOutput != null) {
            if (outputSurface != null) {
                this.videoOutput.clearVideoSurface(outputSurface);
            }
            this.videoOutput.clearVideoFrameMetadataListener(renderer);
        }
        this.videoOutput = videoOutput;
        if (videoOutput != null) {
            videoOutput.setVideoFrameMetadataListener(renderer);
            videoOutput.setVideoSurface(outputSurface);
        }
    }

    public void setContextListener(EglContextCallback glCallback) {
        this.contextListener = glCallback;
    }

    public void setVideoFormatSize(int width, int height) {
        Log.i(TAG,
                String.format("ALEX-DEBUG setVideoFormatSize w:%d, h:%d", width, height));
        videoWidth = width;
        videoHeight = height;
    }

    public void release() {
        Log.d(TAG,"RELEASE-DEBUG " + "ComposeOfflineSurface.");
        // The player is detached first, so no more frames or metadata arrive while the renderer,
        // surface and texture are freed. EGL goes last because glDeleteTextures needs the context
        // still current.
        setVideoOutput(null);
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = null;
        GLES20.glDeleteTextures(1, textureIds, 0);
        releaseEgl();
    }

    private void releaseEgl() {
        // The context is unbound from this thread before it is destroyed. eglReleaseThread and
        // eglTerminate then free the thread state and the display.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(eglDisplay);
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    private void initEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        // The major EGL version is written to version[0] and the minor one to version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }
        // Configure EGL for pbuffer and OpenGL ES 2.0, 8 bits per RGBA channel.
        int[] attribList = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }
        // Configure context for OpenGL ES 2.0.
        int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, attrib_list, 0);
        GlUtil.checkGlError();
        if (eglContext == null) {
            throw new RuntimeException("null context");
        }
        // The pbuffer only needs to exist so the context can be made current. At construction
        // videoWidth is still -1, so the surface is 1x1.
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, videoWidth > 0 ? videoWidth : 1, EGL14.EGL_HEIGHT,
                videoWidth > 0 ? videoHeight : 1, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttribs, 0);
        GlUtil.checkGlError();
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        // Binds the context to the calling thread. initSurfaceTexture and every later GL call from
        // this object need that binding.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    private void initSurfaceTexture() {
        textureIds = new int[1];
        // Needs the context made current by initEgl, which is why the constructor calls initEgl
        // first.
        textureIds[0] = GlUtil.createExternalTexture();
        surfaceTexture = new SurfaceTexture(textureIds[0]);
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(this);
            outputSurface = new Surface(surfaceTexture);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        try {
            if (renderer != null) {
                // The flag is set before rendering, so renderFrame latches this new image rather
                // than drawing the previous texture again.
                renderer.frameAvailable.set(true);
                if (renderEnabled) {
                    try {
                        renderer.renderFrame(surfaceTexture);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Even when rendering is off, the frame is latched so the producer's buffer is
                    // released and the timestamp queue stays drained.
                    renderer.dropFrame(surfaceTexture);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.i(TAG,
                String.format("ALEX-DEBUG onVideoSizeChanged w:%d, h:%d,rotation:%d", width, height,
                        unappliedRotationDegrees));
        // Only a size different from the last applied one becomes pending. For example, a second
        // report of 1280x720 after 1280x720 was applied changes nothing.
        if (width != lastVideoWidth || height != lastVideoHeight) {
            videoWidth = width;
            videoHeight = height;
        }
    }

    public void setRenderEnabled(boolean enabled) {
        renderEnabled = enabled;
    }

    private final class VideoRenderer implements RangeListener, VideoFrameMetadataListener {

        private final RenderProcessor outputRenderer;
        /**
         * Maps each frame's release time in nanoseconds to its presentation time in microseconds.
         * onVideoFrameAboutToBeRendered fills it and latching drains it.
         */
        private final TimedValueQueue<Long> timestamps;
        /**
         * Set by onFrameAvailable and cleared by renderFrame through compareAndSet, so each new
         * image is latched at most once.
         */
        public final AtomicBoolean frameAvailable;
        /**
         * Last context reported to contextListener. It starts as EGL_NO_CONTEXT, so the first
         * rendered frame always reports.
         */
        private EGLContext currentContext = EGL14.EGL_NO_CONTEXT;
        private long presentationTime;
        private float[] transformMatrix = null;

        public VideoRenderer(RenderProcessor renderer) {
            this.outputRenderer = renderer;
            this.frameAvailable = new AtomicBoolean();
            this.timestamps = new TimedValueQueue<>();
            transformMatrix = new float[16];
            renderer.setRangeListener(this);
        }

        /**
         * With no RenderProcessor it only latches and drains. Otherwise it applies any pending
         * size, latches a new image if one is flagged, then either renders the texture or asks for
         * a thumbnail.
         */
        public void renderFrame(SurfaceTexture surfaceTexture) {
            // Looked up after latching. Null when no entry matches. In that case the previous
            // presentation time is reused.
            Long presentationTime = null;
            if (outputRenderer == null) {
                surfaceTexture.updateTexImage();
                timestamps.pollFloor(surfaceTexture.getTimestamp());
                return;
            }
            // Hand a pending video size to the output renderer once.
            if (videoWidth != -1 && videoHeight != -1) {
                outputRenderer.setSurfaceSize(videoWidth, videoHeight);
                lastVideoWidth = videoWidth;
                lastVideoHeight = videoHeight;
                videoWidth = -1;
                videoHeight = -1;
                sizeApplied = true;
            }
            // If no new image is flagged, the texture and transform from the last latch are drawn
            // again with the previous presentation time.
            if (frameAvailable.compareAndSet(true, false)) {
                surfaceTexture.updateTexImage();
                // pollFloor returns the entry with the largest key not above the texture timestamp
                // and removes it along with older ones. With keys 100, 200 and 300 and a timestamp
                // of 250, it returns the value at 200 and leaves only 300.
                presentationTime = timestamps.pollFloor(surfaceTexture.getTimestamp());
                surfaceTexture.getTransformMatrix(transformMatrix);
                if (presentationTime != null) {
                    this.presentationTime = presentationTime;
                }
            }
            if (sizeApplied) {
                // Reports the current EGL context whenever it differs from the last one seen, so
                // the listener can share it (for example with an encoder).
                if (contextListener != null && !currentContext.equals(EGL14.eglGetCurrentContext())) {
                    currentContext = EGL14.eglGetCurrentContext();
                    contextListener.onEglContextCreated(EGL14.eglGetCurrentContext());
                    Log.d(TAG,"onDrawFrame ==> CONTEXT: " + EGL14.eglGetCurrentContext().toString());
                }
                outputRenderer.renderFrame(textureIds[0], this.presentationTime, transformMatrix);
            } else {
                // Before any size is applied, only a thumbnail at the last known presentation time
                // is requested.
                outputRenderer.requestThumbnail(this.presentationTime);
            }
        }

        /**
         * Latches and discards the image. This frees the producer's buffer and removes its queue
         * entry without drawing.
         */
        public void dropFrame(SurfaceTexture surfaceTexture) {
            surfaceTexture.updateTexImage();
            timestamps.pollFloor(surfaceTexture.getTimestamp());
        }

        public void release() {
            Log.d(TAG,"RELEASE-DEBUG " + "VideoRenderer.");
            if (outputRenderer != null) {
                outputRenderer.release();
            }
            timestamps.clear();
        }

        @Override
        public void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format,
                      MediaFormat mediaFormat) {
            // Keyed by release time so renderFrame can look it up with
            // SurfaceTexture.getTimestamp.
            timestamps.add(releaseTimeNs, presentationTimeUs);
            if (contextListener != null) {
                contextListener.onPresentationTime(presentationTimeUs);
            }
        }

        @Override
        public void onRangeSet() {
            // When a new time range is set, stale timestamps are discarded so they cannot match
            // frames from the new range.
            timestamps.clear();
        }

    }
}
