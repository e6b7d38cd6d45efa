package com.elvivan.avf.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImage3x3TextureSamplingFilter;

/**
 * Sketch (comic) look: dark pencil lines where the luminance changes (Sobel edges) on white paper,
 * shaded lightly by the source's tone, mixed over the source by mix (0 = source, 1 = sketch only).
 */
public class AVFComicFilter extends GPUImage3x3TextureSamplingFilter {
    public static final String COMIC_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 leftTextureCoordinate;\n" +
            "varying vec2 rightTextureCoordinate;\n" +
            "\n" +
            "varying vec2 topTextureCoordinate;\n" +
            "varying vec2 topLeftTextureCoordinate;\n" +
            "varying vec2 topRightTextureCoordinate;\n" +
            "\n" +
            "varying vec2 bottomTextureCoordinate;\n" +
            "varying vec2 bottomLeftTextureCoordinate;\n" +
            "varying vec2 bottomRightTextureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float mixturePercent;\n" +
            "\n" +
            "const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
            "\n" +
            "float lum(vec2 coordinate)\n" +
            "{\n" +
            "    return dot(texture2D(inputImageTexture, coordinate).rgb, W);\n" +
            "}\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "\n" +
            "    float bottomLeftIntensity = lum(bottomLeftTextureCoordinate);\n" +
            "    float topRightIntensity = lum(topRightTextureCoordinate);\n" +
            "    float topLeftIntensity = lum(topLeftTextureCoordinate);\n" +
            "    float bottomRightIntensity = lum(bottomRightTextureCoordinate);\n" +
            "    float leftIntensity = lum(leftTextureCoordinate);\n" +
            "    float rightIntensity = lum(rightTextureCoordinate);\n" +
            "    float bottomIntensity = lum(bottomTextureCoordinate);\n" +
            "    float topIntensity = lum(topTextureCoordinate);\n" +
            "    float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
            "    float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
            "\n" +
            "    float line = 1.0 - smoothstep(0.1, 0.5, length(vec2(h, v)));\n" +
            "    // paper white with a light wash of the source's tone\n" +
            "    float shade = 0.85 + 0.15 * dot(textureColor.rgb, W);\n" +
            "    vec3 sketch = vec3(line * shade);\n" +
            "\n" +
            "    gl_FragColor = vec4(mix(textureColor.rgb, sketch, mixturePercent), textureColor.a);\n" +
            "}\n";

    private float fMix;
    private int fMixLocation;

    public AVFComicFilter() {
        this(1.0f);
    }

    public AVFComicFilter(float mix) {
        super(COMIC_FRAGMENT_SHADER);
        fMix = mix;
    }

    @Override
    public void onInit() {
        super.onInit();
        fMixLocation = GLES20.glGetUniformLocation(getProgram(), "mixturePercent");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setFloat(fMixLocation, fMix);
    }
}
