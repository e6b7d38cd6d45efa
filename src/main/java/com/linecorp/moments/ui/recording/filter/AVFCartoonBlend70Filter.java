/*
 * Draws a cartoon effect over the source at 70 percent strength. Each frame draws the cartoon
 * filter into an off-screen framebuffer, then passes that texture to an alpha-blend filter as its
 * second input, and the blend of source and effect goes to the current target. onDraw binds the
 * framebuffer that onOutputSizeChanged creates, so a size has to be set before the first draw.
 */
package com.linecorp.moments.ui.recording.filter;

import com.elvivan.avf.filter.AVFCartoonFilter;
import com.elvivan.avf.gl.GLFrameBuffer;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class AVFCartoonBlend70Filter extends GPUImageFilter {
    private final AVFCartoonFilter fCartoonFilter = new AVFCartoonFilter();
    /**
     * The mix value 0.7 weights the second input, the cartoon frame, against the source.
     */
    private final GPUImageAlphaBlendFilter fAlphaBlendFilter = new GPUImageAlphaBlendFilter(0.7f);

    private GLFrameBuffer fGLFrameBuffer;

    public AVFCartoonBlend70Filter() {
        // Flips the second input's texture coordinates vertically so the framebuffer texture lines
        // up with the source.
        fAlphaBlendFilter.setRotation(Rotation.NORMAL, false, true);
    }

    @Override
    public void onInit() {
        fCartoonFilter.init();
        fAlphaBlendFilter.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fCartoonFilter.destroy();
        fAlphaBlendFilter.destroy();
        if (fGLFrameBuffer != null) {
            fGLFrameBuffer.release();
            fGLFrameBuffer = null;
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        fCartoonFilter.onOutputSizeChanged(width, height);
        fAlphaBlendFilter.onOutputSizeChanged(width, height);
        // The framebuffer of the old size is released before one matching the new output is
        // created.
        if (fGLFrameBuffer != null) {
            fGLFrameBuffer.release();
            fGLFrameBuffer = null;
        }
        fGLFrameBuffer = new GLFrameBuffer(width, height);
        fGLFrameBuffer.init();
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Render the cartoon effect off-screen, then blend it over the source texture
        fGLFrameBuffer.bind();
        fCartoonFilter.onDraw(textureId, cubeBuffer, textureBuffer);
        fGLFrameBuffer.unbind();

        // Set on every frame so the blend samples the texture just drawn.
        fAlphaBlendFilter.mFilterSourceTexture2 = fGLFrameBuffer.getTextureId();
        fAlphaBlendFilter.onDraw(textureId, cubeBuffer, textureBuffer);
    }
}
