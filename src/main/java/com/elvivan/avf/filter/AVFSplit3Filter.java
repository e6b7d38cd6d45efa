package com.elvivan.avf.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * "Quad": four copies of the whole frame, each at half size, in a 2x2 grid.
 */
public class AVFSplit3Filter extends GPUImageFilter {
    public static final String SPLIT4_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, fract(textureCoordinate * 2.0));\n" +
            "}\n";

    public AVFSplit3Filter() {
        super(NO_FILTER_VERTEX_SHADER, SPLIT4_FRAGMENT_SHADER);
    }
}
