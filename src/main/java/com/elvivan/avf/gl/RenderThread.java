package com.elvivan.avf.gl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Drives a GLSurfaceView.Renderer on a TextureView's SurfaceTexture, the way GLSurfaceView drives
 * one on its own surface: an EGL14 context and window surface on this thread, onSurfaceCreated and
 * onSurfaceChanged once, then onDrawFrame and a buffer swap for each frame. In play mode frames are
 * drawn continuously; otherwise only on requestRender. If EGL cannot be set up the thread ends
 * without drawing.
 */
public class RenderThread extends Thread {
    private static final String TAG = "AVF_RenderThread";
    /** The shortest time between frames in play mode, about 60 fps. */
    private static final long MIN_FRAME_INTERVAL_MS = 16;
    private static final long FINISH_TIMEOUT_MS = 1000;

    private final SurfaceTexture fSurfaceTexture;
    private final GLSurfaceView.Renderer fRenderer;
    private final int fWidth;
    private final int fHeight;

    private final Object fLock = new Object();
    private final Queue<Runnable> fEventQueue = new LinkedList<Runnable>();
    private boolean fRunning = true;
    private boolean fContinuous;
    private boolean fRenderRequested = true;

    private EGLDisplay fEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext fEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface fEGLSurface = EGL14.EGL_NO_SURFACE;

    public RenderThread(SurfaceTexture surface, GLSurfaceView.Renderer renderer, int width, int height) {
        super("AVFRenderThread");
        fSurfaceTexture = surface;
        fRenderer = renderer;
        fWidth = width;
        fHeight = height;
    }

    /**
     * @param continuous true draws frame after frame; false draws only on request.
     */
    public void setPlayMode(boolean continuous) {
        synchronized (fLock) {
            fContinuous = continuous;
            fRenderRequested = true;
            fLock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (fLock) {
            fRenderRequested = true;
            fLock.notifyAll();
        }
    }

    /**
     * Runs the task on this thread with the context current, then draws a frame.
     */
    public void requestRender(Runnable runOnGlThreadFirst) {
        synchronized (fLock) {
            if (runOnGlThreadFirst != null)
                fEventQueue.add(runOnGlThreadFirst);
            fRenderRequested = true;
            fLock.notifyAll();
        }
    }

    /**
     * Stops the loop and waits (up to a second, as a swap may wait on the caller's thread) until the
     * thread has released EGL, so the SurfaceTexture can be released after this returns.
     */
    public void finish() {
        synchronized (fLock) {
            fRunning = false;
            fLock.notifyAll();
        }
        if (Thread.currentThread() != this) {
            try {
                join(FINISH_TIMEOUT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        try {
            if (!initEGL()) {
                Log.w(TAG, "EGL is not available; nothing is drawn");
                return;
            }
            fRenderer.onSurfaceCreated(null, null);
            fRenderer.onSurfaceChanged(null, fWidth, fHeight);
            long lastFrame = 0;
            while (true) {
                Runnable event;
                synchronized (fLock) {
                    while (fRunning && !fContinuous && !fRenderRequested && fEventQueue.isEmpty())
                        fLock.wait();
                    if (!fRunning)
                        break;
                    event = fEventQueue.poll();
                    if (event == null)
                        fRenderRequested = false;
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                long wait = lastFrame + MIN_FRAME_INTERVAL_MS - System.currentTimeMillis();
                if (wait > 0)
                    Thread.sleep(wait);
                lastFrame = System.currentTimeMillis();
                fRenderer.onDrawFrame(null);
                if (!EGL14.eglSwapBuffers(fEGLDisplay, fEGLSurface))
                    Log.w(TAG, "eglSwapBuffers: 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        } catch (InterruptedException e) {
            // ends the thread
        } finally {
            releaseEGL();
        }
    }

    private boolean initEGL() {
        fEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (fEGLDisplay == null || fEGLDisplay == EGL14.EGL_NO_DISPLAY)
            return false;
        int[] version = new int[2];
        if (!EGL14.eglInitialize(fEGLDisplay, version, 0, version, 1))
            return false;
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(fEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] == 0 || configs[0] == null)
            return false;
        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        fEGLContext = EGL14.eglCreateContext(fEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (fEGLContext == null || fEGLContext == EGL14.EGL_NO_CONTEXT)
            return false;
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        fEGLSurface = EGL14.eglCreateWindowSurface(fEGLDisplay, configs[0], fSurfaceTexture, surfaceAttribs, 0);
        if (fEGLSurface == null || fEGLSurface == EGL14.EGL_NO_SURFACE)
            return false;
        return EGL14.eglMakeCurrent(fEGLDisplay, fEGLSurface, fEGLSurface, fEGLContext);
    }

    private void releaseEGL() {
        if (fEGLDisplay == null || fEGLDisplay == EGL14.EGL_NO_DISPLAY)
            return;
        EGL14.eglMakeCurrent(fEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (fEGLSurface != null && fEGLSurface != EGL14.EGL_NO_SURFACE)
            EGL14.eglDestroySurface(fEGLDisplay, fEGLSurface);
        if (fEGLContext != null && fEGLContext != EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroyContext(fEGLDisplay, fEGLContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(fEGLDisplay);
        fEGLDisplay = EGL14.EGL_NO_DISPLAY;
        fEGLContext = EGL14.EGL_NO_CONTEXT;
        fEGLSurface = EGL14.EGL_NO_SURFACE;
    }
}
