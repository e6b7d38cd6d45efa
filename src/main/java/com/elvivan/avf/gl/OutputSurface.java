package com.elvivan.avf.gl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Draws frames through a GPUImageRenderer into the current context's framebuffer (the default one,
 * or the given framebuffer object) at a fixed size. Needs a current GL context from construction to
 * release.
 */
public class OutputSurface {
    private final GPUImageRenderer fRenderer;
    private final int fWidth;
    private final int fHeight;
    private final int fFrameBufferId;
    private ByteBuffer fPixelBuffer;

    /**
     * @param frameBufferId the framebuffer to draw into, 0 for the default one.
     */
    public OutputSurface(GPUImageRenderer renderer, int width, int height, int frameBufferId) {
        fRenderer = renderer;
        fWidth = width;
        fHeight = height;
        fFrameBufferId = frameBufferId;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fFrameBufferId);
        fRenderer.onSurfaceCreated(null, null);
        fRenderer.onSurfaceChanged(null, width, height);
    }

    /**
     * @param isBitmapData true for RGBA bytes, false for NV21.
     */
    public void offerImage(ByteBuffer data, int width, int height, boolean isBitmapData) {
        fRenderer.onPreviewFrame(data, width, height, isBitmapData);
    }

    /**
     * Leaves the framebuffer bound.
     */
    public void drawImage() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fFrameBufferId);
        GLES20.glViewport(0, 0, fWidth, fHeight);
        fRenderer.onDrawFrame(null);
        GLES20.glFinish();
    }

    /**
     * The drawn frame as RGBA bytes, bottom row first (as glReadPixels gives them). The same buffer
     * is reused by the next call.
     */
    public ByteBuffer readBuffer() {
        if (fPixelBuffer == null)
            fPixelBuffer = ByteBuffer.allocateDirect(fWidth * fHeight * 4);
        fPixelBuffer.clear();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fFrameBufferId);
        GLES20.glReadPixels(0, 0, fWidth, fHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, fPixelBuffer);
        fPixelBuffer.position(0);
        return fPixelBuffer;
    }

    public void release() {
        fRenderer.destory();
        fPixelBuffer = null;
    }
}
