/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DataSource (not served).
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {

    /**
     * Opens the source at the spec's position.
     *
     * @return the number of bytes that can be read, or C.LENGTH_UNBOUNDED.
     */
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;

    /**
     * @return the bytes read, or C.RESULT_END_OF_INPUT (-1) at the end.
     */
    int read(byte[] buffer, int offset, int readLength) throws IOException;
}
