/*
 * Splits the colour channels by sampling red and blue from horizontally shifted positions,
 * producing an opaque RGB-offset image.
 */
package com.elvivan.avf.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class AVFBrokenFilter extends GPUImageFilter {

    /**
     * Red is read 0.025 to the right (value / 10.0) and blue 0.025 to the left, while green stays
     * at the pixel; at uv.x = 0.5 red comes from 0.525 and blue from 0.475. Near the right edge,
     * at uv.x = 0.99, red's shifted x of 1.015 is past 1.0, so it falls back to the unshifted
     * sample. Blue's x is clamped at 0.0 by max. Alpha is forced to 1.0.
     */
    public static final String RGB_SCATTER_FRAGMENT_SHADER = "" +
            "   precision highp float; \n \n" +
            "\tuniform sampler2D inputImageTexture;\n" +
            "\tvarying vec2 textureCoordinate; \n" +
            " \n" +
            "   float chroma( vec3 color ){\n" +
            "       return color.r * 0.3 + color.b * 0.3 + color.b * 0.0;\n" +
            "   }\n" +
            " \n" +
            "\tvoid main() \n" +
            "\t{ \n" +
            "\t\tvec2 uv = textureCoordinate; \n" +
            "\t\tfloat value = 0.25; \n" +
            "\t\tvec2 uv2 = uv; \n" +
            "\t\tvec4 color = texture2D(inputImageTexture, mod(uv,1.0)); \n" +
            "\t\tuv2.x = uv.x + value / 10.0; \n" +
            "\t\tcolor.x = texture2D( inputImageTexture, mod(uv2,1.0) ).x; \n" +
            "\t\tif(uv2.x > 1.0) { \n" +
            "\t\t    color.x = texture2D( inputImageTexture, uv ).x; \n" +
            "\t    } \n" +
            "\t\tuv2.x = max(uv.x - value / 10.0,0.0); \n" +
            "\t\tcolor.z = texture2D( inputImageTexture, mod(uv2,1.0) ).z; \n" +
            "\t\tif(uv2.x > 1.0) { \n" +
            "\t\t    color.z = texture2D( inputImageTexture, uv ).z; \n" +
            "\t    } \n" +
            "\t\tfloat chroma = chroma(color.rgb); \n" +
            "\t\tgl_FragColor = vec4(color.rgb, 1.0); \n" +
            "\t} \n";

    public AVFBrokenFilter() {
        super(NO_FILTER_VERTEX_SHADER, RGB_SCATTER_FRAGMENT_SHADER);
    }
}
