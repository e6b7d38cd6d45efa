package com.elvivan.avf.gl;

import android.opengl.GLES20;

/**
 * An offscreen framebuffer with an RGBA texture as its colour attachment. init, bind, unbind and
 * release run on the GL thread.
 */
public class GLFrameBuffer {
    private final int fWidth;
    private final int fHeight;
    private int fFrameBufferId;
    private int fTextureId;

    public GLFrameBuffer(int width, int height) {
        fWidth = width;
        fHeight = height;
    }

    public void init() {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        fFrameBufferId = ids[0];
        GLES20.glGenTextures(1, ids, 0);
        fTextureId = ids[0];

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fTextureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, fWidth, fHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fFrameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, fTextureId, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fFrameBufferId);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTextureId() {
        return fTextureId;
    }

    public int getFrameBufferId() {
        return fFrameBufferId;
    }

    public void release() {
        if (fTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{fTextureId}, 0);
            fTextureId = 0;
        }
        if (fFrameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{fFrameBufferId}, 0);
            fFrameBufferId = 0;
        }
    }
}
