/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.UriDataSource (not served).
 */
package com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {

    /**
     * The URI being read, or null when not open.
     */
    String getUri();
}
