/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DataSpec (not served): where to
 * read, from which byte, and how many.
 */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import com.google.android.exoplayer.C;

public final class DataSpec {

    public final Uri uri;
    public final long absoluteStreamPosition;
    /** The bytes to read, or C.LENGTH_UNBOUNDED. */
    public final long length;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNBOUNDED);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length) {
        this.uri = uri;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.length = length;
    }
}
