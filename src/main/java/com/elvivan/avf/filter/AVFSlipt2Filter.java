package com.elvivan.avf.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * "Twins": the frame twice, one copy above the other. Each half shows the middle half of the frame's
 * height at full width, so the picture keeps its proportions.
 */
public class AVFSlipt2Filter extends GPUImageFilter {
    public static final String SPLIT2_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 uv = textureCoordinate;\n" +
            "    uv.y = 0.25 + fract(uv.y * 2.0) * 0.5;\n" +
            "    gl_FragColor = texture2D(inputImageTexture, uv);\n" +
            "}\n";

    public AVFSlipt2Filter() {
        super(NO_FILTER_VERTEX_SHADER, SPLIT2_FRAGMENT_SHADER);
    }
}
