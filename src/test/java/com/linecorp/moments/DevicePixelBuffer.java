package com.linecorp.moments;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's offscreen GL buffer behind GPUImage's PixelBuffer (EGL10 pbuffer surface; Robolectric
 * can't load javax.microedition.khronos' native EGL). The buffer is the frame's size and its renderer is set up on it
 * as on a device; GL draws nothing here, so what the app reads back from it is plain pixels of that size.
 */
@Implements(className = "jp.co.cyberagent.android.gpuimage.PixelBuffer")
public class DevicePixelBuffer {
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    @Implementation
    protected void destroy() {
    }
}
