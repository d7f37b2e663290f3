/*
 * Renders each decoded video frame through a chain of GL passes: an external OES texture is drawn,
 * with an optional crop, into an offscreen texture at output size, then run through the filter
 * chain. The result may be read back as a thumbnail bitmap or a saved JPEG, handed to a compose
 * callback, and finally drawn either to the current view or, for OFFLINE_VIEW, to a separate EGL
 * window surface. Sizes flow from setSurfaceSize (input, made even) through computeCrop (output)
 * into the render target and the filter chain. initialize must run with the GL context current
 * before renderFrame is useful. frameLock serializes frames and is notified after each one.
 */
package com.google.android.exoplayer3.media.gl.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.google.android.exoplayer3.compose.render.EncoderFrameListener;
import com.google.android.exoplayer3.compose.render.ThumbnailListener;
import com.google.android.exoplayer3.media.ExportMode;
import com.google.android.exoplayer3.media.VertexData;
import com.google.android.exoplayer3.media.encoder.VideoEncoder;
import com.google.android.exoplayer3.media.gl.egl.EglCore;
import com.google.android.exoplayer3.media.gl.egl.EglWindowSurface;
import com.google.android.exoplayer3.glfilter.FilterChain;
import com.google.android.exoplayer3.glfilter.GlFilter;
import com.google.android.exoplayer3.glfilter.GlTextures;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.GlUtil;
import com.google.android.exoplayer2.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoEffectRenderProcessor implements VideoEncoder, RenderProcessor {

  /**
   * Chooses the final pass. OFFLINE_VIEW skips the overlay program in initialize and gets it from
   * initEgl instead, then draws to outputSurface; the other two draw to whatever framebuffer is
   * bound.
   */
  public enum ViewType {
    SURFACE_VIEW,
    TEXTURE_VIEW,
    OFFLINE_VIEW
  }

  private final Context context;
  protected final String TAG = getClass().getSimpleName();
  private ViewType viewType;

  /**
   * Texture id of the latest pass result. It is replaced by the main-pass texture and then by the
   * filter chain output, and generateThumbnail samples it.
   */
  private int currentTexture = 0;
  /**
   * One-element arrays because the GLES20 gen and delete calls take int arrays; a value of 0 means
   * nothing is allocated.
   */
  private final int[] mainTexture;
  private final int[] mainFramebuffer;
  private int mainProgram = 0;
  private GlUtil.Attribute[] mainAttributes;
  private GlUtil.Uniform[] mainUniforms;
  private int overlayProgram = 0;
  private GlUtil.Attribute[] overlayAttributes;
  private GlUtil.Uniform[] overlayUniforms;
  /**
   * When non-null, computeCrop takes texture coordinates and the output size from this rect; when
   * null, the output size equals the input size.
   */
  private RectF cropRect;

  private FilterChain filterChain;
  private EncoderFrameListener composeCallback=null;
  private ThumbnailListener  thumbnailListener=null;

  private boolean initialized=false;
  private int inputWidth  =0;
  private int inputHeight =0;
  private int outputWidth =0;
  private int outputHeight=0;
  private int surfaceWidth =0;
  private int surfaceHeight=0;
  private int thumbWidth  =0;
  private int thumbHeight =0;
  /**
   * Set by setTimeRange and cleared by prepare. While set, frames go to the compose callback in
   * COMPOSE mode, and one frame is saved as a JPEG.
   */
  private boolean rangeSet  =false;
  private long rangeStart =-1;
  private long rangeEnd   =-1;

  private final int[] thumbTexture;
  private final int[] thumbFramebuffer;
  private long lastTimestamp;
  private int thumbProgram =0;
  private GlUtil.Attribute[] thumbAttributes;
  private GlUtil.Uniform[] thumbUniforms;
  private int targetTime;
  /**
   * Set by computeCrop once a crop applies after initialization; renderFrame consumes it to
   * rebuild the render target at the new output size.
   */
  private AtomicBoolean sizeChanged;
  private boolean flag=false;
  private int requestedThumbWidth;
  private int requestedThumbHeight;
  private ExportMode exportMode=ExportMode.DEFAULT;
  private Surface outputSurface=null;
  private EglCore eglCore=null;
  private EglWindowSurface eglSurface=null;
  private Bitmap.Config thumbConfig=Bitmap.Config.RGB_565;
  private boolean autoThumb=true;
  private ByteBuffer thumbBuffer=null;
  private RangeListener rangeListener=null;
  private Object frameLock=new Object();
  /**
   * Cleared after the first JPEG is written while a range is set, which stops further ranged
   * thumbnail passes.
   */
  private boolean saveFrame=true;

  public void setSurface(Surface surface){
    Log.d(TAG, "KUN-DEBUG setSurface "+surface);
    this.outputSurface = surface;
  }

  public void setOutputSurfaceSize(int w, int h){
    Log.d(TAG, String.format("KUN-DEBUG setOutputSurfaceSize w:%d, h:%d", w,h));
    // Rounds each dimension down to even, so 1081 becomes 1080.
    this.surfaceWidth = w-(w%2);
    this.surfaceHeight= h-(h%2);
    // The EGL core and window surface are created only once, on the first call. outputSurface
    // should already be set, and the caller's GL context must be current, because initEgl shares
    // it.
    if(this.eglCore==null){
      initEgl();
    }
  }

  public VideoEffectRenderProcessor(Context context, ViewType viewType){
    // The context is used only to locate getExternalFilesDir when saving frames.
    this.context = context.getApplicationContext();
    this.viewType = viewType;
    this.mainTexture         =new int[1];
    this.mainFramebuffer     =new int[1];
    this.sizeChanged =new AtomicBoolean(false);
    this.filterChain =new FilterChain();
    this.thumbTexture        =new int[1];
    this.thumbFramebuffer    =new int[1];
    this.lastTimestamp =0;
  }

  /**
   * 添加滤镜
   * @param filter 滤镜对象
   */
  public void addFilter(GlFilter filter){
    // The filter is sized to the current output size; computeCrop later resizes the whole chain
    // through setSize.
    synchronized(this.filterChain){
      if(this.filterChain!=null)
        this.filterChain.addFilter(filter, this.outputWidth, this.outputHeight);
    }
  }

  /**
   * 删除滤镜
   * @param filter 滤镜对象
   */
  public void removeFilter(GlFilter filter){
    synchronized(this.filterChain){
      if(this.filterChain!=null)
        this.filterChain.removeFilter(filter);
    }
  }

  /**
   * 设置滤镜开关
   * @param enabled 外理开关
   */
  public void setFilterEnabled(boolean enabled){
    synchronized(this.filterChain){
      if(this.filterChain!=null)
        this.filterChain.setEnabled(enabled);
    }
  }

  /**
   * 设置动画因子
   * @param ratio 动画因子
   */
  public void setAniRatio(float ratio){
    synchronized(this.filterChain){
      if(this.filterChain!=null)
        this.filterChain.setAniRatio(ratio);
    }
  }

  /**
   * 设置预览View的旋转角度
   * @param rot View的旋转角度
   */
  public void setViewRotation(float rot){
    synchronized(this.filterChain){
      if(this.filterChain!=null)
        this.filterChain.setViewRotation(rot);
    }
  }

  /**
   * 获取滤镜个数
   * @return 滤镜个数
   */
  public int getFilterCount(){
    // Returns -1 when there is no chain.
    synchronized(this.filterChain){
      return this.filterChain!=null?
              this.filterChain.getFilterCount():-1;
    }
  }

  /**
   * Does nothing until both input dimensions are positive. initMainProgram runs first because its
   * computeCrop call sets the output size that initRenderTarget allocates. Dropping the thumbnail
   * target makes the next thumbnail rebuild at the new size.
   */
  public void initialize(){
    if(inputWidth>0&&inputHeight>0){
      initMainProgram();
      // For OFFLINE_VIEW the overlay program is compiled in initEgl instead.
      if(viewType!=ViewType.OFFLINE_VIEW){
        initOverlayProgram();
      }
      initRenderTarget();
      releaseThumbTarget();
      initialized=true;
    }
  }

  @Override
  public void setSurfaceSize(int width, int height) {
    Log.i(TAG, String.format("KUN-DEBUG setSurfaceSize w:%d,h:%d", width, height));
    // For example, 1921x1081 becomes 1920x1080, and initialize then rebuilds the programs and
    // targets for that size.
    this.inputWidth  = width-(width%2);
    this.inputHeight = height-(height%2);
    initialize();
  }

  @Override
  public void renderFrame(int textureId, long timestampUs, float[] texMatrix) {
    // The lock is held for the whole frame, so frames never overlap; the notify at the end wakes
    // one thread waiting on the object returned by getSurface.
    synchronized (this.frameLock){
      this.currentTexture=textureId;

      // compareAndSet makes the rebuild happen once per size change, even if the flag is set again
      // concurrently.
      if(sizeChanged.compareAndSet(true, false)){
        releaseRenderTarget();
        initRenderTarget();
      }

      // drawMainPass also sets currentTexture to mainTexture, so the input texture id stored above
      // is only used by this call.
      drawMainPass(this.currentTexture, timestampUs, texMatrix);


      synchronized(this.filterChain){
        if(filterChain!=null){
          this.currentTexture=filterChain.applyFilters(this.currentTexture);
        }
      }

      // Parsed as (autoThumb && !rangeSet) || (rangeSet && saveFrame). Without a range, every
      // frame makes a thumbnail while autoThumb is on; with a range, only frames until the first
      // JPEG is saved do.
      if(autoThumb&&!rangeSet||(rangeSet&&saveFrame))
        generateThumbnail(timestampUs);

      // The compose callback gets the filtered texture only in COMPOSE mode with a range set.
      if(exportMode==ExportMode.COMPOSE&&rangeSet){
        if(composeCallback!=null){
          composeCallback.onFrameRendered(currentTexture, timestampUs);
        }
      }


      // The final pass is skipped until an overlay program exists: after initialize for preview
      // views, after initEgl for offline.
      if(overlayProgram!=0){
        if(this.viewType!=ViewType.OFFLINE_VIEW){
          drawOverlay(currentTexture, timestampUs);
        }else{
          drawToOutputSurface(currentTexture, timestampUs);
        }
      }
      this.frameLock.notify();
    }
  }

  @Override
  public void release() {
    Log.d(TAG, "RELEASE-DEBUG VideoEffectRenderProcessor.");
    if(filterChain!=null){
      filterChain.releaseAll();
    }
    releaseRenderTarget();
    releaseEgl();
    releaseMainProgram();
    releaseOverlayProgram();
    releaseThumbTarget();
    if (outputSurface!=null){
      outputSurface.release();
      outputSurface = null;
    }

    composeCallback =null;
  }

  @Override
  public void setRangeListener(RangeListener listener) {
    this.rangeListener= listener;
  }

  @Override
  public void requestThumbnail(long tick) {
    if(exportMode==ExportMode.THUMB){
      if(thumbnailListener!=null){
        thumbnailListener.onThumbnailGet(null, targetTime);
      }
    }
  }

  @Override
  public void setExportMode(ExportMode exportMode) {
    this.exportMode=exportMode;
  }

  @Override
  public void setFrameRate(int frameRate) {
    // The frame rate is stored in targetTime, the value that thumbnail callbacks report alongside
    // each bitmap.
    this.targetTime=frameRate;
  }

  @Override
  public void setComposeCallback(EncoderFrameListener composeCallback) {
    this.composeCallback=composeCallback;
  }

  @Override
  public void setThumbnailListener(ThumbnailListener listener) {
    this.thumbnailListener=listener;
  }

  @Override
  public void setTimeRange(long start, long end) {
    this.rangeStart=start;
    this.rangeEnd  =end;
    this.rangeSet=true;
    if(this.rangeListener!=null){
      this.rangeListener.onRangeSet();
    }
  }

  @Override
  public void prepare() {
    this.rangeSet=false;
    this.rangeStart=-1;
    this.rangeEnd  =-1;
  }

  @Override
  public int getVideoWidth() {
    return this.outputWidth;
  }
  @Override
  public int getVideoHeight() {
    return this.outputHeight;
  }

  @Override
  public Object getSurface() {
    // Returns the frame lock, not a Surface; a caller can synchronize on it and wait, and
    // renderFrame notifies after each frame.
    return frameLock;
  }

  /**
   * Binds by attribute name: positions take 3 floats per vertex and texture coordinates 2. Any
   * other attribute is left without a buffer.
   */
  private void bindAttributes(GlUtil.Attribute[] attributes,float[] mainVertex, float[] mainTexCoord)
  {
    for(GlUtil.Attribute attrib:attributes){
      if(attrib.name.equals("a_position")){
        attrib.setBuffer(mainVertex, 3);
      }else if(attrib.name.equals("a_texcoord")){
        attrib.setBuffer(mainTexCoord, 2);
      }
    }
  }

  /**
   * After releaseMainProgram the zero check passes, so each call recompiles. computeCrop runs
   * first so the output size is current. The fragment shader samples a samplerExternalOES, and the
   * vertex shader transforms texture coordinates by u_texmatrix.
   */
  private void initMainProgram(){
    releaseMainProgram();
    float[] mainTexCoord = computeCrop(false);
    if(mainProgram==0){
      mainProgram = GlUtil.compileProgram(
              "uniform mat4 u_texmatrix;\nattribute vec4 a_position;\nattribute vec3 a_texcoord;\nvarying vec2 v_texcoord;\nvoid main() {\n gl_Position = a_position;\n v_texcoord = (u_texmatrix * vec4(a_texcoord,1.0)).xy;\n}\n",
              "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nuniform samplerExternalOES tex_sampler_0;\nvarying vec2 v_texcoord;\nvoid main() {\n  gl_FragColor = texture2D(tex_sampler_0, v_texcoord);\n}\n");
      GlUtil.checkGlError();
      mainAttributes = Assertions.checkNotNull(GlUtil.getAttributes(mainProgram));
      mainUniforms = Assertions.checkNotNull(GlUtil.getUniforms(mainProgram));
    }
    // The texture coordinates from computeCrop carry the crop, so cropping happens in this pass.
    bindAttributes(mainAttributes, VertexData.POSITIONS, mainTexCoord);
  }

  private void initOverlayProgram(){
    // Compiled once and reused across initialize calls; releaseOverlayProgram resets it.
    if(overlayProgram!=0) {
      return;
    }
    this.overlayProgram =GlUtil.compileProgram(
            "attribute vec4 a_position;\nattribute vec3 a_texcoord;\nvarying vec2 v_texcoord;\nvoid main() {\n  gl_Position = a_position;\n  v_texcoord = vec2(a_texcoord.x, a_texcoord.y);\n}\n",
            "precision mediump float;\nuniform sampler2D tex_sampler_0;\nvarying vec2 v_texcoord;\nvoid main() {\n  gl_FragColor = texture2D(tex_sampler_0, v_texcoord);\n}\n");
    GlUtil.checkGlError();
    overlayAttributes = Assertions.checkNotNull(GlUtil.getAttributes(this.overlayProgram));
    overlayUniforms  = Assertions.checkNotNull(GlUtil.getUniforms(this.overlayProgram));
    bindAttributes(overlayAttributes,VertexData.POSITIONS, VertexData.TEX_COORDS);
  }

  /**
   * The flip makes the bitmap upright, since glReadPixels returns the bottom row first.
   */
  private void initThumbProgram(){
    if(thumbProgram !=0) {
      return;
    }
    // Vertical texture coordinates are flipped for this pass
    this.thumbProgram = GlUtil.compileProgram(
            "attribute vec4 a_position;\nattribute vec3 a_texcoord;\nvarying vec2 v_texcoord;\nvoid main() {\n  gl_Position = a_position;\n  v_texcoord = vec2(a_texcoord.x, 1.0 - a_texcoord.y);\n}\n",
            "precision mediump float;\nuniform sampler2D tex_sampler_0;\nvarying vec2 v_texcoord;\nvoid main() {\n  gl_FragColor = texture2D(tex_sampler_0, v_texcoord);\n}\n");
    GlUtil.checkGlError();
    thumbAttributes = Assertions.checkNotNull(GlUtil.getAttributes(this.thumbProgram));
    thumbUniforms = Assertions.checkNotNull(GlUtil.getUniforms(this.thumbProgram));
    bindAttributes(thumbAttributes,VertexData.POSITIONS, VertexData.TEX_COORDS);
  }

  /**
   * Allocates an empty RGBA texture at output size and attaches it as color attachment 0. An
   * incomplete framebuffer is only logged, and the framebuffer is left bound on return.
   */
  private void initRenderTarget(){
    releaseRenderTarget();
    this.mainTexture[0] = GlTextures.createTexture();
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_RGBA, this.outputWidth,
            this.outputHeight,
            0,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            null
    );
    GlUtil.checkGlError();

    GLES20.glGenFramebuffers(1,this.mainFramebuffer,0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,this.mainFramebuffer[0]);

    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            this.mainTexture[0],
            0
    );
    GlUtil.checkGlError();

    int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
    if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
    {
      Log.e(TAG, "KUN-DEBUG glCheckFramebufferStatus status != GL_FRAMEBUFFER_COMPLETE");
    }
  }

  /**
   * Uses the requested size when both values are positive. Otherwise, if no size is held
   * (releaseThumbTarget sets -1), height is 640 and width follows the aspect ratio, made even:
   * 1920x1080 gives round(640*1.7778)=1138, so 1138x640, and 1080x1920 gives 360x640.
   */
  private void initThumbTarget(){
    if(this.thumbFramebuffer[0]==0){
      this.thumbTexture[0] = GlTextures.createTexture();
      if(requestedThumbWidth>0&&requestedThumbHeight>0){
        thumbWidth=requestedThumbWidth;
        thumbHeight=requestedThumbHeight;
      }else if(thumbWidth<=0||thumbHeight<=0){
        float aspectRatio=1.0f*this.outputWidth/this.outputHeight;
        thumbHeight=640;
        thumbWidth=Math.round(thumbHeight*aspectRatio);
        thumbWidth-=(thumbWidth%2);
      }

      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,
              0,
              GLES20.GL_RGBA,
              this.thumbWidth,
              this.thumbHeight,
              0,
              GLES20.GL_RGBA,
              GLES20.GL_UNSIGNED_BYTE,null
      );
      GlUtil.checkGlError();

      GLES20.glGenFramebuffers(1,this.thumbFramebuffer,0);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,this.thumbFramebuffer[0]);

      GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
              GLES20.GL_COLOR_ATTACHMENT0,
              GLES20.GL_TEXTURE_2D,
              this.thumbTexture[0],
              0
      );
      GlUtil.checkGlError();

      int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
      if(status != GLES20.GL_FRAMEBUFFER_COMPLETE)
      {
        Log.e(TAG, "KUN-DEBUG glCheckFramebufferStatus status != GL_FRAMEBUFFER_COMPLETE");
      }
      initThumbProgram();
    }
  }

  /**
   * Deleting a zero name is ignored by GL, so this is harmless before any target exists.
   */
  private void releaseRenderTarget(){
    GLES20.glDeleteTextures(1, this.mainTexture, 0);
    GLES20.glDeleteFramebuffers(1, this.mainFramebuffer, 0);
    this.mainTexture[0] = 0;
    this.mainFramebuffer[0] = 0;
  }

  private void releaseMainProgram(){
    if(mainProgram!=0){
      GLES20.glDeleteProgram(mainProgram);
      mainProgram = 0;
    }
  }

  /**
   * Resets the size to -1 and drops the readback buffer, so initThumbTarget recomputes the size
   * and generateThumbnail reallocates a buffer to match.
   */
  private void releaseThumbTarget(){
    if(this.thumbFramebuffer[0]!=0){
      GLES20.glDeleteTextures(1, this.thumbTexture,    0);
      GLES20.glDeleteFramebuffers(1,this.thumbFramebuffer,0);
      GLES20.glDeleteProgram(thumbProgram);
      thumbProgram=0;
      this.thumbFramebuffer[0]=0;
      this.thumbTexture[0]=0;
      this.thumbWidth=-1;
      this.thumbHeight=-1;
      this.thumbBuffer=null;
    }
  }

  private void releaseOverlayProgram(){
    if(overlayProgram!=0){
      GLES20.glDeleteProgram(overlayProgram);
      overlayProgram=0;
    }
  }

  /**
   * Draws a four-vertex triangle strip covering the target into mainFramebuffer at output size
   * with alpha blending enabled, then rebinds the default framebuffer.
   */
  private void drawMainPass(int texture, long timestamp, float[] texMatrix) {
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mainFramebuffer[0]);
    GlUtil.checkGlError();

    GLES20.glUseProgram(mainProgram);

    for(GlUtil.Uniform uniform:mainUniforms) {
      switch(uniform.name){
        case "tex_sampler_0":
          uniform.setSamplerTexId(texture, 0);
          break;
        case "u_texmatrix":
          uniform.setFloats(texMatrix);
          break;
      }
    }

    for(GlUtil.Attribute attr:mainAttributes){
      attr.bind();
    }
    for(GlUtil.Uniform uniform:mainUniforms){
      uniform.bind();
    }

    // With a crop, the cropped region is stretched over the whole output texture.
    GLES20.glViewport(0, 0, outputWidth, outputHeight);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GlUtil.checkGlError();
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    currentTexture = mainTexture[0];
  }

  /**
   * Draws to whatever framebuffer is bound when called, using the input size as the viewport.
   */
  private void drawOverlay(int texture, long timeStamp){
    GlUtil.Uniform[] uniforms = Assertions.checkNotNull(overlayUniforms);
    GlUtil.Attribute[] attributes = Assertions.checkNotNull(overlayAttributes);

    GLES20.glUseProgram(this.overlayProgram);
    GlUtil.checkGlError();

    for (GlUtil.Uniform uniform : uniforms) {
      switch(uniform.name){
        case "tex_sampler_0":
          uniform.setSamplerTexId(texture, 0);
          break;
      }
    }

    for(GlUtil.Attribute attr : attributes){
      attr.bind();
    }
    for(GlUtil.Uniform uniform : uniforms){
      uniform.bind();
    }

    GLES20.glViewport(0, 0, inputWidth, inputHeight);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4); //Render
    GlUtil.checkGlError();
  }

  /**
   * Saves the current EGL display, surfaces and context, draws on its own window surface at
   * surface size, then restores them. The call is skipped when there is no output surface or EGL
   * surface.
   */
  private void drawToOutputSurface(int texture, long timeStamp){
    if(this.outputSurface==null)
      return;
    if(this.eglSurface!=null){
      EGLDisplay currentDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
      EGLSurface currentDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
      EGLSurface currentReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
      EGLContext currentContext = EGL14.eglGetCurrentContext();

      eglSurface.bindSurface();
      GLES20.glUseProgram(this.overlayProgram);
      GlUtil.checkGlError();
      for(GlUtil.Uniform uniform : this.overlayUniforms) {
        switch(uniform.name){
          case "tex_sampler_0":
            uniform.setSamplerTexId(texture, 0);
            break;
        }
      }

      for(GlUtil.Attribute attr : this.overlayAttributes){
        attr.bind();
      }
      for(GlUtil.Uniform uniform : this.overlayUniforms){
        uniform.bind();
      }

      GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4); //Render
      GlUtil.checkGlError();
      eglSurface.unbindSurface();

      // Restoring matters because the rest of the pipeline keeps rendering on the caller's surface
      // and context.
      EGL14.eglMakeCurrent(currentDisplay, currentDrawSurface, currentReadSurface, currentContext);
    }
  }

  /**
   * A null config falls back to RGB_565. The new size takes effect at the next generateThumbnail,
   * which compares sizes and rebuilds the target.
   */
  public void setThumbnailSize(int width, int height, Bitmap.Config config){
    requestedThumbWidth = width;
    requestedThumbHeight = height;
    thumbConfig=config;
    if(thumbConfig==null)
      thumbConfig=Bitmap.Config.RGB_565;
  }

  public void disableAutoThumb(){
    this.autoThumb=false;
  }

  /**
   * Does nothing without a listener, including no JPEG saving. startTime is the timestamp in
   * milliseconds (microseconds / 1000) and names the saved file.
   */
  private void generateThumbnail(long timeStamp){
    long startTime=timeStamp/1000L;
    Log.d(TAG, String.format("THUMB t:%d,target:%d", startTime, targetTime));
    if(thumbnailListener!=null){
      Log.d(TAG, String.format("THUMB src_t:%d, dest_t:%d",timeStamp, targetTime));
      // Rebuilds the target when the requested size differs from the current one.
      if(requestedThumbWidth>0&&requestedThumbHeight>0
              &&(thumbWidth!=requestedThumbWidth||thumbHeight!=requestedThumbHeight))
        releaseThumbTarget();
      if(thumbFramebuffer[0]==0)
        initThumbTarget();

      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, thumbFramebuffer[0]);
      GlUtil.checkGlError();

      GLES20.glUseProgram(thumbProgram);
      for(GlUtil.Uniform uniform : thumbUniforms){
        switch(uniform.name){
          case "tex_sampler_0":
            uniform.setSamplerTexId(currentTexture, 0);
            break;
        }
      }

      for (GlUtil.Attribute attr : thumbAttributes){
        attr.bind();
      }
      for(GlUtil.Uniform uniform : thumbUniforms){
        uniform.bind();
      }

      GLES20.glViewport(0, 0, thumbWidth, thumbHeight);

      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4); //Render
      GlUtil.checkGlError();
      // Sized at 4 bytes per RGBA pixel, so 1138x640 needs 2,913,280 bytes. It is allocated once
      // per target size.
      if(this.thumbBuffer==null){
        Log.d(TAG, String.format("THUMB Screenshot checkpoint inputW:%d, inputH:%d, outputW;%d, outputH:%d, screenShotW:%d,screenShotH:%d",
                inputWidth, inputHeight, outputWidth, outputHeight, thumbWidth, thumbHeight));
        this.thumbBuffer = ByteBuffer.allocate(this.thumbWidth*this.thumbHeight*4);
        this.thumbBuffer.order(ByteOrder.LITTLE_ENDIAN);
      }

      GLES20.glReadPixels(0, 0, this.thumbWidth, this.thumbHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.thumbBuffer);
      GlUtil.checkGlError();
      // Rewinds so copyPixelsFromBuffer reads from the start.
      this.thumbBuffer.rewind();

      // ARGB_8888 matches the 4-byte RGBA readback. If converting to thumbConfig fails, the ARGB
      // bitmap is kept.
      Bitmap bitmap=Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
      bitmap.copyPixelsFromBuffer(thumbBuffer);
      if(thumbConfig!=Bitmap.Config.ARGB_8888){
        Bitmap converted=bitmap.copy(thumbConfig, false);
        if(converted!=null){
          bitmap.recycle();
          bitmap=converted;
        }
      }
      // In range mode the bitmap is written as a quality-100 JPEG to video/frame_<ms>.jpg under
      // the external files dir, replacing any existing file, then recycled, and the listener is
      // not called. An IOException is only logged, and saveFrame is cleared either way.
      if(rangeSet&&saveFrame){
        FileOutputStream fileOutputStream;
        try {
          File file=new File(context.getExternalFilesDir("video")+String.format("/frame_%d.jpg", startTime));
          if(file.exists()){
            file.delete();
          }
          file.createNewFile();
          fileOutputStream = new FileOutputStream(file);
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
          fileOutputStream.flush();
          fileOutputStream.close();
        } catch (IOException e) {
          Log.e(TAG, String.format("KUN-DEBUG save file failed.reason:%s", e.getMessage()));
          e.printStackTrace();
        }
        bitmap.recycle();
        saveFrame=false;
      }else{
        // The bitmap is handed to the listener and is not recycled here.
        thumbnailListener.onThumbnailGet(bitmap, targetTime);
      }
      Log.d(TAG, String.format("THUMB get t:%d", targetTime));
      // Resets the position and limit for the next glReadPixels.
      this.thumbBuffer.clear();
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);
    }
  }

  /**
   * Returns texture coordinates as 2 floats per vertex and sets the output size. With a non-empty
   * cropRect and skipCrop false, left 0.25, right 0.75, top 0, bottom 1 on 1920x1080 gives
   * (0.75-0.25)*1920=960 and (1-0)*1080=1080. Height is bottom minus top, so bottom must exceed
   * top.
   */
  private float[] computeCrop(boolean skipCrop) {
    float[] vertices = VertexData.TEX_COORDS;
    if (this.cropRect != null) {
      if (!skipCrop && !this.cropRect.isEmpty()) {
        vertices = new float[] {
                this.cropRect.left, this.cropRect.bottom,
                this.cropRect.right, this.cropRect.bottom,
                this.cropRect.left, this.cropRect.top,
                this.cropRect.right, this.cropRect.top,
        };
      }
      this.outputWidth = Math.round(this.inputWidth * (vertices[2] - vertices[0]));
      this.outputWidth =(this.outputWidth-(this.outputWidth%2));
      this.outputHeight = Math.round(this.inputHeight * (vertices[1] - vertices[5]));
      this.outputHeight =(this.outputHeight-(this.outputHeight%2));
      // Before initialization, initialize allocates at the new size anyway, so the flag is only
      // needed afterwards.
      if(initialized){
        sizeChanged.set(true);
      }
    }else{
      this.outputWidth  = this.inputWidth;
      this.outputHeight = this.inputHeight;

      Log.d(TAG, String.format("KUN-DEBUG doCrop w:%d,h:%d, w1:%d,h1:%d", this.inputWidth, this.inputHeight, this.outputWidth, this.outputHeight));
    }
    // Keeps the filter chain sized to the output, not the input.
    if(this.filterChain!=null) {
      this.filterChain.setSize(this.outputWidth, this.outputHeight);
    }
    return vertices;
  }

  /**
   * The core shares the context current on the calling thread, so textures from that context can
   * be sampled when drawing to the window surface.
   */
  private void initEgl(){
    this.eglCore= new EglCore(EGL14.eglGetCurrentContext(), EglCore.FLAG_RECORDABLE);
    if(this.eglCore!=null){
      this.eglSurface=new EglWindowSurface(this.eglCore, this.outputSurface, true);
      if(this.eglSurface!=null){
        initOverlayProgram();
      }
    }
  }

  /**
   * Releases the surface before the core, then nulls eglCore so the next setOutputSurfaceSize
   * creates EGL again.
   */
  private void releaseEgl(){
    if(this.eglCore!=null){
      if(this.eglSurface!=null){
        this.eglSurface.release();
      }
      this.eglCore.release();
      this.eglCore=null;
    }
  }
}
