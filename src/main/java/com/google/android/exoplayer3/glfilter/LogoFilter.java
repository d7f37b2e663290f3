/*
 * Blends a bitmap over the video, anchored to one corner with a margin. setLogo stores the bitmap
 * and raises pendingUpload, and the next draw uploads it to a GL texture inside applyUniforms,
 * under the same lock as setLogo, so the upload runs on the drawing thread. scaleX maps frame
 * texture coordinates to logo coordinates, and scaleY is derived from it so that the logo keeps
 * its aspect ratio. The shader samples the logo only inside its rectangle and adds it over the
 * video, weighted by the logo's alpha.
 */
package com.google.android.exoplayer3.glfilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.google.android.exoplayer2.util.GlUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class LogoFilter extends GlFilter {
  protected final String TAG = getClass().getSimpleName();
  private Bitmap logoBitmap;
  private Anchor alignment = Anchor.LEFT_TOP;
  private int logoWidth = 0, logoHeight = 0;
  /**
   * The logo spans 1 / scaleX of the frame width and 1 / scaleY of its height. The margins are in
   * texture-coordinate units, so 0.012 is 1.2 percent of the frame.
   */
  private float scaleX = 1.0f, scaleY = 1.0f, marginX = 0.012f, marginY = 0.012f;
  private final int[] logoTextureIds = new int[1];
  private AtomicBoolean pendingUpload = new AtomicBoolean(false);

  public enum Anchor {
    LEFT_TOP,
    RIGHT_TOP,
    RIGHT_BOTTOM,
    LEFT_BOTTOM
  }

  public LogoFilter(Context context) {
    super(context);
  }

  /**
   * A null or recycled bitmap is ignored. Otherwise the filter is enabled, but scaleY and the
   * texture change only at the next upload.
   */
  public synchronized void setLogo(Bitmap logoBitmap, float scale) {
    if (logoBitmap != null && !logoBitmap.isRecycled()) {
      this.logoBitmap = logoBitmap;
      this.scaleX = scale;
      pendingUpload.set(true);
      setEnabled(true);
    }
  }

  public void setAlignment(Anchor alignment) {
    this.alignment = alignment;
  }

  @Override
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
    // scaleY is recomputed only after a logo has been uploaded, since uploadLogo sets logoWidth
    // and logoHeight. With a 1280 by 720 view, a 200 by 100 logo and scaleX = 4, scaleY = 4 * 2 /
    // 1.778 = 4.5, so the logo is 320 by 160 pixels and keeps its 2:1 shape.
    if (this.logoWidth > 0 || this.logoHeight > 0) {
      float viewAspect = this.width * 1f / this.height;
      float bitmapAspect = this.logoWidth * 1f / this.logoHeight;
      this.scaleY = this.scaleX * bitmapAspect / viewAspect;
    }
  }

  @Override
  public void setAniRatio(float aniRatio) {
    this.aniRatio = aniRatio;
  }

  @Override
  public void setViewRotation(float rotation) {
    this.viewRotation = rotation;
  }

  @Override
  protected void applyUniforms(int videoTextureId) {
    synchronized (this) {
      // compareAndSet clears the flag, so each setLogo causes exactly one upload.
      if (pendingUpload.compareAndSet(true, false)) {
        uploadLogo();
      }
    }

    // Right and bottom anchors measure the margin from the opposite edge.
    float marginX = this.marginX;
    float marginY = this.marginY;
    switch (alignment) {
      case LEFT_TOP:
        break;
      case RIGHT_TOP:
        {
          // The origin is moved so that the logo's right edge sits marginX from the frame's right
          // edge. With scaleX = 4, 1 - 0.25 - 0.012 = 0.738, and the logo spans 0.738 to 0.988.
          marginX = 1f - 1f / scaleX - marginX;
          break;
        }
      case RIGHT_BOTTOM:
        {
          marginX = 1f - 1f / scaleX - marginX;
          marginY = 1f - 1f / scaleY - marginY;
          break;
        }
      case LEFT_BOTTOM:
        {
          marginY = 1f - 1f / scaleY - marginY;
          break;
        }
    }

    for (GlUtil.Uniform uniform : uniforms) {
      switch (uniform.name) {
        case "scaleX":
          {
            uniform.setFloat(this.scaleX);
            break;
          }
        case "scaleY":
          {
            uniform.setFloat(this.scaleY);
            break;
          }
        case "marginX":
          {
            uniform.setFloat(marginX);
            break;
          }
        case "marginY":
          {
            uniform.setFloat(marginY);
            break;
          }
        case "showLogo":
          {
            // When the filter is disabled it still draws, but the shader copies the video through.
            uniform.setFloat(isEnabled() ? 1f : 0f);
            break;
          }
        case "tex_sampler_0":
          {
            uniform.setSamplerTexId(videoTextureId, 0);
            break;
          }
        case "tex_sampler_1":
          {
            // Until a logo is uploaded the texture id is 0, but showLogo and the bounds test
            // decide whether it is sampled.
            uniform.setSamplerTexId(logoTextureIds[0], 1);
            break;
          }
        default:
          {
            break;
          }
      }
    }

    for (GlUtil.Attribute attribute : attributes) {
      attribute.bind();
    }
    for (GlUtil.Uniform uniform : uniforms) {
      uniform.bind();
    }
  }

  @Override
  protected void createProgram() {
    String vertexShader =
        "attribute vec4 a_position;\n"
            + "attribute vec3 a_texcoord;\n"
            + "varying vec2 v_texcoord;\n"
            + "void main() {\n"
            + " gl_Position = vec4(a_position.x, -1.0*a_position.y, a_position.z, a_position.w);\n"
            + " v_texcoord = vec2(a_texcoord.x, a_texcoord.y);\n"
            + "}\n";

    // c_logo is in the range 0 to 1 only inside the logo rectangle; outside it, overlayColor stays
    // zero and the video color is kept.
    String fragmentShader =
        "precision mediump float;\n"
            + "// Texture containing corp output.\n"
            + "uniform sampler2D tex_sampler_0;\n"
            + "// Texture containing the overlap bitmap.\n"
            + "uniform sampler2D tex_sampler_1;\n"
            + "// Horizontal scaling factor for the overlap bitmap.\n"
            + "uniform float scaleX;\n"
            + "// Vertical scaling factory for the overlap bitmap.\n"
            + "uniform float scaleY;\n"
            + "uniform float marginX;\n"
            + "uniform float marginY;\n"
            + "uniform float showLogo;\n"
            + "varying vec2 v_texcoord;\n"
            + "\n"
            + "void main() {\n"
            + "   vec4 videoColor = texture2D(tex_sampler_0, v_texcoord);\n"
            + "   if(showLogo > 0.0){\n"
            + "      vec2 offset = vec2(marginX,marginY);\n"
            + "      vec2 c_logo = vec2(v_texcoord - offset) * vec2(scaleX,scaleY);\n"
            + "      vec4 overlayColor = vec4(0.0);\n"
            + "      if(c_logo.x >= 0.0 && c_logo.y >= 0.0 && c_logo.x < 1.0 && c_logo.y < 1.0){\n"
            + "        overlayColor = texture2D(tex_sampler_1, c_logo);\n"
            + "      }\n"
            + "      gl_FragColor = vec4(videoColor.rgb*(1.0 - overlayColor.a) + overlayColor.rgb, videoColor.a);\n"
            + "   } else {\n"
            + "      gl_FragColor = videoColor;\n"
            + "   }\n"
            + "}\n";

    initProgram(vertexShader, fragmentShader);
  }

  private void uploadLogo() {
    // Any earlier logo texture is deleted first, so replacing the logo does not keep two textures.
    deleteTexture();
    if (logoBitmap != null) {
      this.logoWidth = toEven(logoBitmap.getWidth());
      this.logoHeight = toEven(logoBitmap.getHeight());
      if (this.width != 0 || this.height != 0) {
        float viewAspect = this.width * 1f / this.height;
        float bitmapAspect = this.logoWidth * 1f / this.logoHeight;
        this.scaleY = this.scaleX * bitmapAspect / viewAspect;
      }
      logoTextureIds[0] = GlTextures.createTexture();
      // GLUtils.texImage2D uploads into whichever texture is bound to GL_TEXTURE_2D.
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, logoBitmap, 0);
      GlUtil.checkGlError();
      GLUtils.texSubImage2D(
          GLES20.GL_TEXTURE_2D,
          0,
          0,
          0,
          logoBitmap);
      GlUtil.checkGlError();
      // The bitmap is recycled after the upload, so a caller must not use it again.
      logoBitmap.recycle();
    }
  }

  @Override
  public void release() {
    super.release();
    deleteTexture();
  }

  private void deleteTexture() {
    if (logoTextureIds[0] != 0) {
      GLES20.glDeleteTextures(1, logoTextureIds, 0);
      logoTextureIds[0] = 0;
    }
  }

  /**
   * Rounds down to even, for example 201 becomes 200; these values are used only for the aspect
   * ratio.
   */
  private int toEven(int value) {
    return value - value % 2;
  }
}
