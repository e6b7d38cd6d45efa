/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.util.Predicate (not served).
 */
package com.google.android.exoplayer.util;

public interface Predicate<T> {
    boolean evaluate(T input);
}
