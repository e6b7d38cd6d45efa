/*
 * Recolours each pixel through a 256x256 RGB table texture, loaded from a raw resource path and
 * bound as the second input of a two-input filter.
 */
package com.elvivan.avf.filter;

import android.opengl.GLES20;

import com.elvivan.avf.gl.GLHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class AVFColorTableFilter extends GPUImageTwoInputFilter {
    /**
     * Red and green come from one table lookup at (r, g), and blue from a lookup at (b, 0) on the
     * table's first row; alpha passes through. For a source of (0.5, 0.25, 0.75), rg is read at
     * (0.5, 0.25) and b at (0.75, 0.0).
     */
    public final static String SOURCE_OVER_BLEND_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "   lowp vec4  sourceColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   lowp vec2  rg = texture2D(inputImageTexture2, vec2(sourceColor.r, sourceColor.g)).rg;\n" +
            "   lowp float b = texture2D(inputImageTexture2, vec2(sourceColor.b, 0.0)).b;\n" +
            "   gl_FragColor = vec4(rg.x, rg.y, b, sourceColor.a);\n" +
            " }";

    private final String fResourcePath;

    public AVFColorTableFilter(String resPath) {
        super(SOURCE_OVER_BLEND_FRAGMENT_SHADER);
        fResourcePath = resPath;
    }

    /**
     * super.onInit must run first so the program and second-texture handle exist. The table is
     * loaded only while no second texture is set, so a texture already supplied to the parent is
     * kept. Loading uses texture unit 3 with fixed 256x256 GL_RGB dimensions, so the resource must
     * hold that many RGB texels.
     */
    @Override
    public void onInit() {
        super.onInit();
        if (mFilterSourceTexture2 == OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            mFilterSourceTexture2 = GLHelper.loadTexture(GLHelper.rawTextureToByteBuffer(fResourcePath), 256, 256,  GLES20.GL_RGB, OpenGlUtils.NO_TEXTURE);
        }
    }
}
