/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DefaultAllocator (not served). The
 * stand-in player buffers no samples, so nothing is allocated.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
