/*
 * Exports a time range as an animated GIF. startRecording sizes a GIFEncoder and registers for
 * encoder frame callbacks, then starts playback from startTime. onFrameRendered draws every fifth
 * texture (and the last) into an offscreen framebuffer, reads the pixels back into a Bitmap and
 * adds it to the GIF. It also reports progress, and when the range ends it calls stopRecording.
 * The framebuffer, program and pixel buffer are created lazily on the first drawn frame and live
 * until release.
 */
package com.google.android.exoplayer3.compose.render;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.util.Log;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer3.media.EffectLibrary;
import com.google.android.exoplayer3.media.VertexData;
import com.google.android.exoplayer3.glfilter.GlTextures;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.GlUtil;
import com.qme.effect.GIFEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GifComposeRender extends ComposeRender implements EncoderFrameListener {

  protected final String TAG = getClass().getSimpleName();
  private GlUtil.Attribute[] attributes;
  private GlUtil.Uniform[] uniforms;
  private GIFEncoder gifEncoder;
  private ByteBuffer pixelBuffer;
  private int[] frameTexture;
  private int[] framebuffer;
  protected volatile long lastFrameTime;
  private boolean isLastFrame = false;
  /**
   * Only frames whose count is a multiple of this value are encoded, so 0, 5, 10 and so on.
   */
  private int frameInterval = 5;
  private int frameCount = 0;
  private int program = 0;

  public GifComposeRender() {
    Log.d(TAG, String.format("COMPOSE-DEBUG create gif compose render: %s", this.toString()));
    // Creation fails unless EffectLibrary reports it is available.
    Assertions.checkState(isAvailable());
  }

  public static boolean isAvailable() {
    return EffectLibrary.isAvailable();
  }

  @Override
  protected void startRecording() {
    setupEncoder();
    running = true;
    videoSource.setTimeRange(startTime, endTime);
    // Seeks to startTime and starts playback, after which frames arrive through onFrameRendered.
    notifyState(true, true);
  }

  @Override
  protected void stopRecording() {
    // Works only while recording and once an encoder exists. The player is paused without a seek
    // before the GIF is finalized and destroyed.
    if (running) {
      if (gifEncoder != null) {
        running = false;
        isLastFrame = false;
        if (videoSource != null) {
          videoSource.prepare();
        }
        notifyState(false, false);
        gifEncoder.finish();
        gifEncoder.destroy();
      }
    }
  }

  @Override
  public void onEglContextCreated(EGLContext eglContext) {
    recorder.setEglContext(eglContext);
  }

  @Override
  protected void setRecording(boolean isRecording) {

  }

  @Override
  public void onPresentationTime(long presentationTimeUs) {

  }

  private void setupEncoder() {

    recorder.setOutputFile(outputFile);
    recorder.setVideoFrameRate(10);
    recorder.setAudioBitRate(2000000);

    // Output size is taken from the encoder only once the player has a video format. Otherwise the
    // config keeps whatever size it already holds.
    if (((SimpleExoPlayer) player).getVideoFormat() != null) {
      int videoWidth = videoSource.getVideoWidth();
      int videoHeight = videoSource.getVideoHeight();
      int size = 480;
      int max = Math.max(videoWidth, videoHeight);
      // Scale the longer side down to 480 and keep both sides even.
      if (max > size) {
        // Example: 640x358 gives ratio 0.75, which yields 480 and a rounded 269. Making it even
        // gives 480x268. Sizes whose longer side is 480 or less are kept unchanged.
        float ratio = size * 1.0f / max;
        videoWidth = Math.round(videoWidth * ratio);
        videoHeight = Math.round(videoHeight * ratio);
        videoWidth = videoWidth - videoWidth % 2;
        videoHeight = videoHeight - videoHeight % 2;
      }
      recorder.setVideoWidth(videoWidth);
      recorder.setVideoHeight(videoHeight);
    }

    gifEncoder = new GIFEncoder(recorder.getOutputFile(), recorder.getVideoWidth(),
            recorder.getVideoHeight());
    if (gifEncoder != null) {
      frameTexture = new int[1];
      framebuffer = new int[1];
      if (videoSource != null) {
        videoSource.setComposeCallback(this);
      }
    }
  }

  @Override
  public void onFrameRendered(int textureId, long presentationTimeUs) {

    // The first frame fixes the origin for progress and for the frame delay.
    if (firstFrameTime < 0) {
      firstFrameTime = presentationTimeUs;
      lastFrameTime = presentationTimeUs;
    }
    long curProgress = C.usToMs(presentationTimeUs - firstFrameTime);
    // curProgress is in milliseconds, like startTime and endTime. With a range of 4000 ms, the
    // frame 4000 ms after the first is the last one.
    isLastFrame = curProgress >= endTime - startTime;
    if (running) {
      // Only every frameInterval-th frame and the last one go into the GIF.
      if (frameCount % frameInterval == 0 || isLastFrame) {
        // The framebuffer, texture, program and pixel buffer are built on the first encoded frame,
        // with the GL context current on the rendering thread.
        if (framebuffer[0] == 0) {
          initFramebuffer();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GlUtil.checkGlError();

        GLES20.glUseProgram(program);
        for (GlUtil.Uniform uniform : uniforms) {
          switch (uniform.name) {
            case "tex_sampler_0":
              uniform.setSamplerTexId(textureId, 0);
              break;
          }
        }
        for (GlUtil.Attribute attribute : attributes) {
          attribute.bind();
        }
        for (GlUtil.Uniform uniform : uniforms) {
          uniform.bind();
        }
        GLES20.glViewport(0, 0, recorder.getVideoWidth(), recorder.getVideoHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Draws a full-screen quad of four vertices that samples the frame texture into the
        // offscreen framebuffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError();

        // Reads four bytes per pixel in RGBA order into pixelBuffer, which initFramebuffer sized
        // as width times height times 4.
        GLES20.glReadPixels(/* x= */ 0, /* y= */ 0, recorder.getVideoWidth(),
                recorder.getVideoHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        GlUtil.checkGlError();
        pixelBuffer.rewind();

        Bitmap bitmap = Bitmap.createBitmap(recorder.getVideoWidth(), recorder.getVideoHeight(),
                Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixelBuffer);
        // The delay is the time since the last encoded frame. For the first frame that is 0, so
        // 200 ms is used instead.
        int delay = (int) C.usToMs(presentationTimeUs - lastFrameTime);
        gifEncoder.addFrame(bitmap, delay > 0 ? delay : 200);
        lastFrameTime = presentationTimeUs;
        bitmap.recycle();
        pixelBuffer.clear();

        if (isLastFrame) {
          stopRecording();
          if (listener != null) {
            listener.onProgress(100);
            listener.onStatus(recorder.getOutputFile());
          }
        } else {
          if (listener != null) {
            // Example: 1000 ms into a 4000 ms range gives progress 25, capped at 100.
            int progress = (int) (curProgress * 1.0f / (endTime - startTime) * 100);
            progress = Math.min(progress, 100);
            listener.onProgress(progress);
          }
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      }
    }
    // Counts every callback, including those made while not recording, so the selection by
    // frameInterval depends on all frames seen.
    frameCount++;
  }

  @Override
  public void release() {
    // Expects setupEncoder to have allocated frameTexture and framebuffer. The ids are reset to 0
    // so a later frame would rebuild them.
    GLES20.glDeleteTextures(1, frameTexture, 0);
    GLES20.glDeleteFramebuffers(1, framebuffer, 0);
    GLES20.glDeleteProgram(program);
    program = 0;
    framebuffer[0] = 0;
    frameTexture[0] = 0;
    pixelBuffer = null;
  }

  private void initProgram() {
    if (program != 0) {
      return;
    }
    // The vertex shader flips the vertical texture coordinate. The fragment shader copies
    // tex_sampler_0 straight to the output.
    String vertex = "attribute vec4 a_position;\nattribute vec3 a_texcoord;\n"
            + "varying vec2 v_texcoord;\nvoid main() {\n  gl_Position = a_position;\n"
            + "  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n}\n";
    String fragment = "precision mediump float;\nuniform sampler2D tex_sampler_0;\n"
            + "varying vec2 v_texcoord;\nvoid main() {\n  gl_FragColor = texture2D(tex_sampler_0, "
            + "v_texcoord);\n}\n";
    program = GlUtil.compileProgram(vertex, fragment);
    GlUtil.checkGlError();
    attributes = Assertions.checkNotNull(GlUtil.getAttributes(program));
    uniforms = Assertions.checkNotNull(GlUtil.getUniforms(program));

    for (GlUtil.Attribute attribute : attributes) {
      // Positions use three components per vertex and texture coordinates use two, as the shader
      // attributes expect.
      if (attribute.name.equals("a_position")) {
        attribute.setBuffer(VertexData.POSITIONS, 3);
      } else if (attribute.name.equals("a_texcoord")) {
        attribute.setBuffer(VertexData.TEX_COORDS, 2);
      }
    }
  }

  private void initFramebuffer() {
    if (framebuffer[0] == 0) {
      // The texture gets RGBA storage at the output size and becomes the framebuffer's color
      // target, so drawing and glReadPixels both use that size.
      frameTexture[0] = GlTextures.createTexture();
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, recorder.getVideoWidth(),
              recorder.getVideoHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
      GlUtil.checkGlError();

      GLES20.glGenFramebuffers(1, framebuffer, 0);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
      GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
              GLES20.GL_TEXTURE_2D, frameTexture[0], 0);
      GlUtil.checkGlError();
      int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
      // An incomplete framebuffer is only logged, and setup continues.
      if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
        Log.e(TAG,
                "ALEX-DEBUG glCheckFramebufferStatus status != GL_FRAMEBUFFER_COMPLETE");
      }

      initProgram();

      pixelBuffer = ByteBuffer.allocate(recorder.getVideoWidth() * recorder.getVideoHeight() * 4);
      pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }
  }
}
