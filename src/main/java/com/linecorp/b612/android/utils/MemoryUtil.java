package com.linecorp.b612.android.utils;

/**
 * malloc and free of native memory, handed to native code as a long address.
 */
public class MemoryUtil {

    /**
     * @return the address of size bytes, or 0 if they cannot be had.
     */
    public static native long alloc(int size);

    /**
     * Frees an address from alloc; 0 is ignored.
     */
    public static native void free(long ptr);

    static {
        // Any native method called before this load succeeds fails with UnsatisfiedLinkError.
        System.loadLibrary("memoryutil");
    }
}
