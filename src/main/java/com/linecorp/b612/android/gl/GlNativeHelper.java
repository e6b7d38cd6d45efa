package com.linecorp.b612.android.gl;

/**
 * GL calls made from native code, for buffers that live outside the Java heap.
 */
public class GlNativeHelper {

    /**
     * glReadPixels into native memory at nativePtr (from MemoryUtil.alloc), which must hold the
     * w*h pixels in the given format and type.
     */
    public native void glReadPixels(int x, int y, int width, int height, int format, int type, long nativePtr);

    static {
        // Any native method called before this load succeeds fails with UnsatisfiedLinkError.
        System.loadLibrary("glnativehelper");
    }
}
