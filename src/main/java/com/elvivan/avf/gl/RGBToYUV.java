package com.elvivan.avf.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * Converts an RGB texture of w x h into planar YUV420 (I420: the Y plane, then U, then V, BT.601
 * limited range) drawn into its own framebuffer. Each RGBA pixel there packs four consecutive bytes,
 * so the bitmap is w/4 x h*3/2 pixels, w*h*3/2 bytes in all; read back with glReadPixels it is the
 * I420 frame with the image's top row first. w must be a multiple of 8 and h of 4.
 */
public class RGBToYUV {
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "}";

    private static final String FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 size;\n" +
            "\n" +
            "vec3 rgbAt(float x, float y)\n" +
            "{\n" +
            "    // y counts rows from the top; the texture's top row is at t = 1\n" +
            "    return texture2D(inputImageTexture, vec2(x / size.x, 1.0 - y / size.y)).rgb;\n" +
            "}\n" +
            "\n" +
            "float luma(float x, float y)\n" +
            "{\n" +
            "    return dot(rgbAt(x + 0.5, y + 0.5), vec3(0.257, 0.504, 0.098)) + 0.0625;\n" +
            "}\n" +
            "\n" +
            "float chroma(float x, float y, vec3 weights)\n" +
            "{\n" +
            "    // the centre of the 2x2 block the sample covers\n" +
            "    return dot(rgbAt(2.0 * x + 1.0, 2.0 * y + 1.0), weights) + 0.5;\n" +
            "}\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    float w = size.x;\n" +
            "    float h = size.y;\n" +
            "    float row = floor(gl_FragCoord.y);\n" +
            "    float x = floor(gl_FragCoord.x) * 4.0;\n" +
            "    if (row < h) {\n" +
            "        gl_FragColor = vec4(luma(x, row), luma(x + 1.0, row), luma(x + 2.0, row), luma(x + 3.0, row));\n" +
            "    } else {\n" +
            "        float r = row - h;\n" +
            "        vec3 weights = vec3(-0.148, -0.291, 0.439);\n" +
            "        if (r >= h / 4.0) {\n" +
            "            r -= h / 4.0;\n" +
            "            weights = vec3(0.439, -0.368, -0.071);\n" +
            "        }\n" +
            "        // the byte index in the chroma plane, whose rows are w/2 long\n" +
            "        float index = r * w + x;\n" +
            "        float cy = floor(index / (w / 2.0));\n" +
            "        float cx = index - cy * (w / 2.0);\n" +
            "        gl_FragColor = vec4(chroma(cx, cy, weights), chroma(cx + 1.0, cy, weights),\n" +
            "                chroma(cx + 2.0, cy, weights), chroma(cx + 3.0, cy, weights));\n" +
            "    }\n" +
            "}";

    private final int fWidth;
    private final int fHeight;
    private final GLFrameBuffer fFrameBuffer;
    private final FloatBuffer fCubeBuffer;
    private int fProgram;
    private int fPositionLocation;
    private int fTextureLocation;
    private int fSizeLocation;

    /**
     * Needs a current GL context.
     */
    public RGBToYUV(int width, int height) {
        fWidth = width;
        fHeight = height;
        fFrameBuffer = new GLFrameBuffer(getBitmapWidth(), getBitmapHeight());
        fFrameBuffer.init();
        fCubeBuffer = ByteBuffer.allocateDirect(GPUImageRenderer.CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        fCubeBuffer.put(GPUImageRenderer.CUBE).position(0);
        fProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        fPositionLocation = GLES20.glGetAttribLocation(fProgram, "position");
        fTextureLocation = GLES20.glGetUniformLocation(fProgram, "inputImageTexture");
        fSizeLocation = GLES20.glGetUniformLocation(fProgram, "size");
    }

    /**
     * Leaves the default framebuffer bound.
     */
    public void draw(int rgbTextureId) {
        fFrameBuffer.bind();
        GLES20.glViewport(0, 0, getBitmapWidth(), getBitmapHeight());
        GLES20.glUseProgram(fProgram);
        GLES20.glUniform2f(fSizeLocation, fWidth, fHeight);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rgbTextureId);
        GLES20.glUniform1i(fTextureLocation, 0);
        fCubeBuffer.position(0);
        GLES20.glVertexAttribPointer(fPositionLocation, 2, GLES20.GL_FLOAT, false, 0, fCubeBuffer);
        GLES20.glEnableVertexAttribArray(fPositionLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(fPositionLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        fFrameBuffer.unbind();
    }

    public int getFrameBufferId() {
        return fFrameBuffer.getFrameBufferId();
    }

    public int getBitmapWidth() {
        return fWidth / 4;
    }

    public int getBitmapHeight() {
        return fHeight * 3 / 2;
    }

    public void release() {
        fFrameBuffer.release();
        if (fProgram != 0) {
            GLES20.glDeleteProgram(fProgram);
            fProgram = 0;
        }
    }
}
