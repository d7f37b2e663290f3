/*
 * Sharpens a video texture with a five-tap cross kernel in one shader pass. The center weight f
 * and the neighbour weight f3 = (1 - f) / 4 always sum to 1, so flat areas keep their color. The
 * strength grows with intensity and with the larger image side. As in ColorAdjustFilter, only
 * pixels left of the aniRatio split are processed. When aniRatio is above 0, a white line three
 * texels wide marks the split.
 */
package com.google.android.exoplayer3.glfilter;

import android.content.Context;

import com.google.android.exoplayer2.util.GlUtil;

public class SharpenFilter extends GlFilter {
  /**
   * An intensity of 0 or below makes the shader return the input color unchanged.
   */
  public float intensity = 1.0f;

  public SharpenFilter(Context context) {
    super(context);
  }

  @Override
  protected void createProgram() {
    String vertexShader =
        "attribute vec4 a_position;\n"
            + "attribute vec3 a_texcoord;\n"
            + "varying vec2 uv0;\n"
            + "void main() {\n"
            + " gl_Position = vec4(a_position.x, -1.0*a_position.y, a_position.z, a_position.w);;\n"
            + " uv0 = a_texcoord.xy;\n"
            + "}\n";
    // For intensity 1 and a larger side of 1920: f2 = 920 / 2000 = 0.46, f = 4 * (0.54 * 0.65 +
    // 0.46 * 1.2) + 1 = 4.612, and f3 = -0.903. f2 is clamped to the range 0 to 1, so sides of
    // 1000 or less give f = 3.6 and sides of 3000 or more give f = 5.8. Neighbour coordinates are
    // clamped, so edge pixels reuse the edge texels.
    String fragmentShader =
        "precision highp float;\n"
            + "uniform sampler2D tex_sampler_0;\n"
            + "\n"
            + "varying vec2 uv0;\n"
            + "uniform float intensity;\n"
            + "uniform float inputWidth;\n"
            + "uniform float inputHeight;\n"
            + "uniform float aniratio;\n"
            + "uniform float view_rot;\n"
            + "#define VIDEO tex_sampler_0\n"
            + "\n"
            + "void main() {\n"
            + "\n"
            + "  float surfaceWidth=inputWidth;\n"
            + "  float surfaceHeight=inputHeight;\n"
            + "\n"
            + "  vec4 color = texture2D(VIDEO, uv0);\n"
            + "  if(intensity <= 0.0){\n"
            + "      gl_FragColor = color;\n"
            + "  }else{\n"
            + "      vec4 result_color = color;\n"
            + "      float bitmapMaxLength = max(surfaceHeight, surfaceWidth);\n"
            + "      float f = abs(intensity);\n"
            + "      float f2 = (bitmapMaxLength - 1000.0) / 2000.0;\n"
            + "      f2 = max(0.0, min(f2, 1.0));\n"
            + "      f = ((f * 4.0) * (((1.0 - f2) * 0.65) + (f2 * 1.2))) + 1.0;\n"
            + "      float f3 = (1.0 - f) * 0.25;\n"
            + "      vec4 color_left = texture2D(VIDEO, clamp(uv0+vec2(-1.0/surfaceWidth, 0.0), 0.0, 1.0));\n"
            + "      vec4 color_right = texture2D(VIDEO,  clamp(uv0+vec2(1.0/surfaceWidth, 0.0), 0.0, 1.0));\n"
            + "      vec4 color_bottom = texture2D(VIDEO,  clamp(uv0+vec2(0.0, 1.0/surfaceHeight), 0.0, 1.0));\n"
            + "      vec4 color_top = texture2D(VIDEO,  clamp(uv0+vec2(0.0, -1.0/surfaceHeight), 0.0, 1.0));\n"
            + "      result_color.rgb = f*result_color.rgb + f3*color_left.rgb + f3*color_right.rgb + f3*color_top.rgb + f3*color_bottom.rgb;\n"
            + "      float tcn = uv0.x;\n"
            + "      if(view_rot>0.0){tcn = uv0.x;}\n"
            + "      if(tcn > aniratio){\n"
            + "          if(tcn < (aniratio + 3.0/inputWidth) && (aniratio > 0.0)){"
            + "              gl_FragColor = vec4(1.0);\n"
            + "          }else{\n"
            + "              gl_FragColor = color;\n"
            + "          }\n"
            + "      }else{\n"
            + "          gl_FragColor = vec4(result_color.rgb, color.a);\n"
            + "      }\n"
            + "  }\n"
            + "}\n";

    initProgram(vertexShader, fragmentShader);
  }

  @Override
  protected void applyUniforms(int videoTextureId) {
    for (GlUtil.Uniform uniform : uniforms) {
      switch (uniform.name) {
        case "tex_sampler_0":
          {
            uniform.setSamplerTexId(videoTextureId, 0);
            break;
          }
        case "intensity":
          {
            uniform.setFloat(intensity);
            break;
          }
        case "inputWidth":
          {
            // inputWidth and inputHeight set the size of one texel for the neighbour samples and
            // the divider width. FilterChain.setSize sets them to the view size.
            uniform.setFloat(width);
            break;
          }
        case "inputHeight":
          {
            uniform.setFloat(height);
            break;
          }
        case "aniratio":
          {
            // For example, with aniRatio 0.5 and width 1280, pixels from 0.5 to about 0.5023 are
            // drawn white. Pixels to the right of that show the original color, and pixels to the
            // left are sharpened.
            uniform.setFloat(aniRatio);
            break;
          }
        case "view_rot":
          {
            uniform.setFloat(viewRotation);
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
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public void setViewRotation(float rotation) {
    this.viewRotation = rotation;
  }

  @Override
  public void setAniRatio(float aniRatio) {
    this.aniRatio = aniRatio;
  }

  public void setIntensity(float intensity) {
    this.intensity = intensity;
  }

  @Override
  public void release() {
    super.release();
  }
}
