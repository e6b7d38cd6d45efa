package com.elvivan.avf.gl;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.view.Surface;

/**
 * An EGL14 window surface on a MediaCodec encoder's input Surface (EGL_RECORDABLE_ANDROID), with its
 * own GLES 2 context. Frames drawn after makeCurrent are sent to the encoder by swapBuffers, stamped
 * with setPresentationTime.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class InputSurface {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay fEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext fEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface fEGLSurface = EGL14.EGL_NO_SURFACE;
    private Surface fSurface;

    public InputSurface(Surface surface) {
        if (surface == null) {
            throw new NullPointerException();
        }
        fSurface = surface;
        eglSetup();
    }

    private void eglSetup() {
        fEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (fEGLDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(fEGLDisplay, version, 0, version, 1)) {
            fEGLDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(fEGLDisplay, attribList, 0, configs, 0, configs.length,
                numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        fEGLContext = EGL14.eglCreateContext(fEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        checkEglError("eglCreateContext");
        if (fEGLContext == null) {
            throw new RuntimeException("null context");
        }

        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        fEGLSurface = EGL14.eglCreateWindowSurface(fEGLDisplay, configs[0], fSurface, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (fEGLSurface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    /**
     * Destroys the EGL objects and releases the Surface.
     */
    public void release() {
        if (fEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(fEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(fEGLDisplay, fEGLSurface);
            EGL14.eglDestroyContext(fEGLDisplay, fEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(fEGLDisplay);
        }
        fSurface.release();

        fEGLDisplay = EGL14.EGL_NO_DISPLAY;
        fEGLContext = EGL14.EGL_NO_CONTEXT;
        fEGLSurface = EGL14.EGL_NO_SURFACE;
        fSurface = null;
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(fEGLDisplay, fEGLSurface, fEGLSurface, fEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(fEGLDisplay, fEGLSurface);
    }

    /**
     * Sends the presentation time stamp to EGL, in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(fEGLDisplay, fEGLSurface, nsecs);
    }

    private void checkEglError(String msg) {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
