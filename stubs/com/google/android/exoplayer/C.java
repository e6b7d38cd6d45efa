/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.C (not served): the constants the stand-in
 * and OkHttpDataSource use.
 */
package com.google.android.exoplayer;

public final class C {

    /** A length that is not known. */
    public static final int LENGTH_UNBOUNDED = -1;

    /** What a read returns at the end of the input. */
    public static final int RESULT_END_OF_INPUT = -1;

    /** A time in microseconds that is not known. */
    public static final long UNKNOWN_TIME_US = -1L;

    private C() {
    }
}
