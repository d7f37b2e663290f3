/*
 * Adjusts the brightness, contrast and saturation of a video texture in one shader pass per draw.
 * GlFilter.draw compiles the shaders from createProgram on first use, then calls applyUniforms
 * every frame to copy the current field values into the program. Only pixels whose horizontal
 * texture coordinate is at most aniRatio are adjusted; the rest keep the input color, so aniRatio
 * moves a left-to-right split between adjusted and original video.
 */
package com.google.android.exoplayer3.glfilter;

import android.content.Context;

import com.google.android.exoplayer2.util.GlUtil;

public class ColorAdjustFilter extends GlFilter {
  /**
   * These values are read at every draw, so a setter takes effect on the next frame. Unset fields
   * stay 0, which is not neutral: the shader skips all work only when all three equal exactly 1.0.
   */
  public float brightness;
  public float contrast;
  public float saturation;

  public ColorAdjustFilter(Context context) {
    super(context);
  }

  @Override
  protected void createProgram() {
    // Negates y, which flips the output vertically; texture coordinates pass through unchanged.
    String vertexShader =
        "attribute vec4 a_position;\n"
            + "attribute vec3 a_texcoord;\n"
            + "varying vec2 uv0;\n"
            + "void main() {\n"
            + " gl_Position = vec4(a_position.x, -1.0*a_position.y, a_position.z, a_position.w);;\n"
            + " uv0 = a_texcoord.xy;\n"
            + "}\n";
    // Per channel, brightness b maps c to 1 - (1 - c)^b, contrast k then maps x to (x - 0.5) * k +
    // 0.5, and saturation s mixes from the weighted luminance (s = 0) to the color (s = 1). For
    // example, c = 0.5, b = 2 and k = 1.5 give 1 - 0.25 = 0.75, then 0.25 * 1.5 + 0.5 = 0.875.
    // Alpha is always taken from the input.
    String fragmentShader =
        "precision highp float;\n"
            + "uniform sampler2D tex_sampler_0;\n"
            + "varying vec2 uv0;\n"
            + "uniform float brightness;\n"
            + "uniform float contrast;\n"
            + "uniform float saturation;\n"
            + "uniform float aniratio;\n"
            + "uniform float inputWidth;\n"
            + "uniform float inputHeight;\n"
            + "uniform float view_rot;\n"
            + "void main() {\n"
            + "  vec4 videoColor = texture2D(tex_sampler_0, uv0);\n"
            + "  if(brightness == 1.0 && contrast == 1.0 && saturation == 1.0){\n"
            + "      gl_FragColor = videoColor;\n"
            + "  }else{\n"
            + "      vec3 x = clamp(1. - pow(1.- videoColor.rgb, vec3(brightness)), 0.0, 1.);\n"
            + "      x = clamp((x -.5) * contrast + .5, 0.0, 1.);\n"
            + "      float luminance = dot(x.rgb, vec3(0.2126, 0.7152, 0.0722));\n"
            + "      x.rgb = mix(vec3(luminance), x.rgb, saturation);\n"
            + "      float tcn = uv0.x;\n"
            + "      if(view_rot>0.0){tcn = uv0.x;}\n"
            + "      if(tcn > aniratio){\n"
            + "          gl_FragColor = videoColor;\n"
            + "      }else{\n"
            + "          gl_FragColor = vec4(x, videoColor.a);\n"
            + "      }\n"
            + "  }\n"
            + "}\n";

    initProgram(vertexShader, fragmentShader);
  }

  @Override
  protected void applyUniforms(int videoTextureId) {
    // Uniforms are matched by name, and any other name is left untouched. The sampler reads the
    // input texture on unit 0.
    for (GlUtil.Uniform uniform : uniforms) {
      switch (uniform.name) {
        case "tex_sampler_0":
          {
            uniform.setSamplerTexId(videoTextureId, 0);
            break;
          }
        case "brightness":
          {
            uniform.setFloat(brightness);
            break;
          }
        case "contrast":
          {
            uniform.setFloat(contrast);
            break;
          }
        case "saturation":
          {
            uniform.setFloat(saturation);
            break;
          }
        case "aniratio":
          {
            uniform.setFloat(aniRatio);
            break;
          }
        case "inputWidth":
          {
            uniform.setFloat(width);
            break;
          }
        case "inputHeight":
          {
            uniform.setFloat(height);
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

    // The values above are only staged here. Binding the attributes and then the uniforms pushes
    // them to the program that draw made current.
    for (GlUtil.Attribute attribute : attributes) {
      attribute.bind();
    }
    for (GlUtil.Uniform uniform : uniforms) {
      uniform.bind();
    }
  }

  public void setBrightness(float value) {
    this.brightness = value;
  }

  public void setContrast(float value) {
    this.contrast = value;
  }

  public void setSaturation(float value) {
    this.saturation = value;
  }

  @Override
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public void setAniRatio(float aniRatio) {
    this.aniRatio = aniRatio;
  }

  @Override
  public void setViewRotation(float rotation) {
    this.viewRotation = rotation;
  }
}
