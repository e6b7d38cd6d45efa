/*
 * Stand-in for ExoPlayer r1's com.google.android.exoplayer.SampleSource (not served). The stand-in
 * reads no samples: a source only says which tracks it has and how long it is.
 */
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    /**
     * Reads the header. Blocks; a second call returns at once.
     */
    void prepare() throws IOException;

    int getTrackCount();

    MediaFormat getFormat(int track);

    /**
     * In microseconds, or C.UNKNOWN_TIME_US.
     */
    long getDurationUs();
}
